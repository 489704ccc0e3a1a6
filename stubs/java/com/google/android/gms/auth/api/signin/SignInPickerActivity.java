// Stand-in for the Google account picker that play-services-auth shows (it needs Google Play
// services). Whoever answers gives the account: a person in a run types it in here, a test hands
// the app answer(...) as this activity's result. Leaving without an answer cancels the sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInPickerActivity extends Activity {

    static final String EXTRA_REQUEST_EMAIL = "signin.requestEmail";
    static final String EXTRA_ID = "signin.id";
    static final String EXTRA_EMAIL = "signin.email";
    static final String EXTRA_DISPLAY_NAME = "signin.displayName";
    static final String EXTRA_GIVEN_NAME = "signin.givenName";
    static final String EXTRA_FAMILY_NAME = "signin.familyName";

    /** The picker's result for the account with these details (test access). */
    public static Intent answer(String id, String email, String displayName, String givenName, String familyName) {
        return new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_GIVEN_NAME, givenName)
                .putExtra(EXTRA_FAMILY_NAME, familyName);
    }

    private EditText idField, emailField, givenField, familyField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        boolean askEmail = getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        idField = field(layout, "Google account id", InputType.TYPE_CLASS_TEXT);
        emailField = askEmail ? field(layout, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT) : null;
        givenField = field(layout, "Given name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);
        familyField = field(layout, "Family name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        layout.addView(signIn);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    private void signIn() {
        String id = idField.getText().toString().trim();
        if (id.isEmpty()) {
            idField.setError("Enter the account id");
            return;
        }
        String given = givenField.getText().toString().trim();
        String family = familyField.getText().toString().trim();
        String email = emailField == null ? null : emailField.getText().toString().trim();
        // The display name is joined from the given and family names typed in, with the space
        // trimmed when one is empty, where a real account carries its own profile name.
        setResult(RESULT_OK, answer(id, email, (given + " " + family).trim(), given, family));
        finish();
    }
}
