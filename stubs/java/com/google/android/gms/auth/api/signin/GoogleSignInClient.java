// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth, which
// needs Google Play services): its sign-in intent opens the stand-in account picker. The options
// are the real GoogleSignInOptions that play-services-base serves.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        // Only the email scope is passed on to the picker; a requested id token, server auth code
        // or any other scope is ignored.
        boolean email = false;
        for (Scope scope : options.getScopes()) {
            if ("email".equals(scope.getScopeUri())) email = true;
        }
        return new Intent(context, SignInPickerActivity.class)
                .putExtra(SignInPickerActivity.EXTRA_REQUEST_EMAIL, email);
    }
}
