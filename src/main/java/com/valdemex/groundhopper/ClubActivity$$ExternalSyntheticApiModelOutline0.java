/*
 * Static helpers that build a Notification.Builder for a channel id and a NotificationChannel from
 * id, name and importance, passing the arguments straight to the constructors.
 */
package com.valdemex.groundhopper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final /* synthetic */ class ClubActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder m(Context context, String CHANNEL_ID) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static /* synthetic */ NotificationChannel m(String CHANNEL_ID, CharSequence name, int importance) {
        return new NotificationChannel(CHANNEL_ID, name, importance);
    }
}
