/*
 * Stand-in for FirebaseUI's sign-in screens: an e-mail field (android.R.id.input) and an OK
 * button (android.R.id.button1). OK with an e-mail signs that user in through the FirebaseAuth
 * stand-in and returns RESULT_OK; back returns RESULT_CANCELED.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {
    static final String EXTRA_THEME = "theme";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        final EditText email = new EditText(this);
        email.setId(android.R.id.input);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String text = email.getText().toString().trim();
            if (!text.contains("@")) {
                email.setError("E-mail?");
                return;
            }
            FirebaseAuth.getInstance().signIn(text);
            setResult(RESULT_OK);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(ok);
        setContentView(layout);
    }
}
