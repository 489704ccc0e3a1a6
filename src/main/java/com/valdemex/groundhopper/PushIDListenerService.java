/*
 * Receives each new Firebase Cloud Messaging registration token and stores it as pushToken in the
 * GroundhopperPrefsFile shared preferences, logging each step through the application object.
 */
package com.valdemex.groundhopper;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

/*
 Service to obtain Firebase registration ID 
 */

public class PushIDListenerService extends FirebaseMessagingService {
	public GroundhopperApplication delegate;
	
	@Override
    public void onNewToken(@NonNull String s) {
		super.onNewToken(s);
	    delegate = (GroundhopperApplication)getApplication();

	    this.delegate.out2("onNewToken");
	    this.delegate.out2("token received");
	    
	    SharedPreferences prefs = getSharedPreferences("GroundhopperPrefsFile", 0);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putString("pushToken", s);
	    	// commit writes synchronously, so the token is stored before the method returns.
	    	editor.commit();
	    	
	    	this.delegate.out2("Token stored in prefs!");
	    }
	}
}
