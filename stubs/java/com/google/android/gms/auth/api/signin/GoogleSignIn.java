// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, which needs
// Google Play services). The account comes from whatever answered the stand-in picker
// (SignInPickerActivity); a cancelled pick becomes an ApiException with SIGN_IN_CANCELLED (12501).
// GoogleSignInAccount itself is the real class that play-services-base serves.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public final class GoogleSignIn {

    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    /**
     * The library also offers getLastSignedInAccount; this stub keeps no signed-in account between
     * calls.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** Turns the picker's result into the chosen account; no result or no account is a cancelled sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(SignInPickerActivity.EXTRA_ID);
        if (id == null || id.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        }
        // The served class offers no public constructor; zaa is its factory from the account's
        // fields: id, id token, e-mail, display name, given name, family name, photo, expiry
        // (seconds), obfuscated id, granted scopes.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, null,
                data.getStringExtra(SignInPickerActivity.EXTRA_EMAIL),
                data.getStringExtra(SignInPickerActivity.EXTRA_DISPLAY_NAME),
                data.getStringExtra(SignInPickerActivity.EXTRA_GIVEN_NAME),
                data.getStringExtra(SignInPickerActivity.EXTRA_FAMILY_NAME),
                null, System.currentTimeMillis() / 1000 + 3600, id, Collections.emptySet());
        // The id token and photo are always null here, even when the options ask for an id token,
        // which the library would then supply.
        return Tasks.forResult(account);
    }
}
