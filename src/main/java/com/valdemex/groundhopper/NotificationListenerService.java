/*
 * Handles incoming push messages. The "data" entry may carry a chat part before "@@@", which goes
 * to the application's processChatNotification, and the rest becomes the notification text.
 * sendNotification then picks one of four builders, depending on whether an image was downloaded
 * and whether the device runs Android O or later. All four share a tap intent that restarts
 * UserDrawerActivity in a new task, and each notification is keyed by the first character of its
 * text.
 */
package com.valdemex.groundhopper;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Turns push messages into system notifications that open UserDrawerActivity; new tokens are kept
 * by PushIDListenerService's onNewToken.
 */
public class NotificationListenerService extends PushIDListenerService {

    /**
     * Fetched on the first message and kept for later ones.
     */
    private GroundhopperApplication delegate = null;

    /**
     * Downloads and decodes on the calling thread. It returns null on any exception, and also when
     * decoding yields no bitmap.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if (delegate == null) {
            delegate = (GroundhopperApplication) getApplicationContext();
        }
        if (delegate != null) {
            delegate.out2(remoteMessage.getData().toString());
        }
        String notiText = remoteMessage.getData().get("data");
        // Splitting with limit -1 keeps empty parts, so "x@@@" gives chat part "x" and empty text,
        // which sendNotification then drops without posting. Anything after a second "@@@" is
        // ignored.
        if (notiText != null && notiText.contains("@@@")) {
            String chatParts[] = notiText.split("@@@", -1);
            notiText = chatParts[1];
            if (delegate != null) {
                // Errors in chat processing are swallowed so that the visible notification is
                // still sent.
                try {
                    delegate.processChatNotification(chatParts[0]);
                } catch (Exception e) { }
            }
        }
        // notiText is null when the message has no "data" entry; sendNotification returns early
        // for null or empty text.
        sendNotification(notiText);
    }

    /**
     * A body of the form "<text>%%%<image URL>%%%<summary>" produces an image notification. If the
     * image download fails, no notification is posted at all.
     */
    private void sendNotification(String messageBody) {
        if (messageBody == null || messageBody.isEmpty()) {
            return;
        }
        Bitmap bmImg = null;
        String bigImageText = "";
        if (messageBody.contains("%%%")) {
            // For "Goal%%%<url>%%%Summary", the body becomes "Goal", the picture comes from the
            // URL and the summary is "Summary". With only two parts, the summary stays empty.
            String compParts[] = messageBody.split("%%%");
            messageBody = compParts[0];
            // The download runs synchronously here, before any notification is built.
            bmImg = getBitmapFromURL(compParts[1]);
            if (bmImg == null) {
                return;
            }
            bigImageText = compParts.length > 2 ? compParts[2] : "";
        }
        Intent intent = new Intent(this, UserDrawerActivity.class);
        // NEW_TASK together with CLEAR_TASK makes a tap discard the app's existing task and start
        // UserDrawerActivity fresh. Request code 0 with an equal intent means every notification
        // shares one PendingIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE);

        if (bmImg == null) {
            // Android O and later use the platform builder with channel "Groundhopper_1"; older
            // versions use NotificationCompat with high priority instead of a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder notificationBuilder =
                        new Notification.Builder(this, "Groundhopper_1")
                                .setSmallIcon(R.drawable.ic_skylight_notification)
                                .setContentTitle("Futbology")
                                .setContentText(messageBody)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                android.app.Notification.BigTextStyle bigTextStyle = new android.app.Notification.BigTextStyle();
                bigTextStyle.setBuilder(notificationBuilder);
                bigTextStyle.setBigContentTitle("Futbology");
                bigTextStyle.bigText(messageBody);
                notificationBuilder.setStyle(bigTextStyle);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification ID is the code of the first character; a body starting with 'G'
                // uses 71. A later message starting with the same character therefore replaces
                // this one.
                char[] nChar = messageBody.toCharArray();
                notificationManager.notify(nChar[0], notificationBuilder.build());
            }
            else {
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_skylight_notification)
                                .setContentTitle("Futbology")
                                .setContentText(messageBody)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBuilder(notificationBuilder);
                bigTextStyle.setBigContentTitle("Futbology");
                bigTextStyle.bigText(messageBody);
                notificationBuilder.setStyle(bigTextStyle);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                char[] nChar = messageBody.toCharArray();
                // Only the compat branches check POST_NOTIFICATIONS, and they skip posting when it
                // is not granted. The O-and-later branches notify without this check.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                notificationManager.notify(nChar[0], notificationBuilder.build());
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder notificationBuilder =
                    new Notification.Builder(this, "Groundhopper_1")
                        .setSmallIcon(R.drawable.ic_skylight_notification)
                        .setContentTitle("Futbology")
                        .setContentText(messageBody)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                // When expanded, the picture fills the view, with the launch icon as the large
                // icon, the body as the title and the %%% summary below.
                android.app.Notification.BigPictureStyle bigPictureStyle = new android.app.Notification.BigPictureStyle();
                bigPictureStyle.setBuilder(notificationBuilder);
                bigPictureStyle.bigPicture(bmImg);
                Resources res = this.getResources();
                Bitmap largeIcon = BitmapFactory.decodeResource(res,R.drawable.launch_icon);
                bigPictureStyle.bigLargeIcon(largeIcon);
                bigPictureStyle.setBigContentTitle(messageBody);
                bigPictureStyle.setSummaryText(bigImageText);
                notificationBuilder.setStyle(bigPictureStyle);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                char[] nChar = messageBody.toCharArray();
                notificationManager.notify(nChar[0], notificationBuilder.build());
            }
            else {
                // Before O, the downloaded image serves only as the large icon, and the body is
                // shown in big-text style, as in the plain case.
                NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_skylight_notification)
                        .setContentTitle("Futbology")
                        .setContentText(messageBody)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(bmImg)
                        .setAutoCancel(true);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBuilder(notificationBuilder);
                bigTextStyle.setBigContentTitle("Futbology");
                bigTextStyle.bigText(messageBody);
                notificationBuilder.setStyle(bigTextStyle);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                char[] nChar = messageBody.toCharArray();
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                notificationManager.notify(nChar[0], notificationBuilder.build());
            }
        }
    }
}
