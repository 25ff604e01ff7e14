// Stand-in for Google sign-in's account picker screen (needs Google Play services, absent here):
// asks for an account e-mail and returns it as RESULT_OK under GoogleSignIn.EXTRA_ACCOUNT_EMAIL.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garvatro.android.pdfreader.R;

/**
 * Any non-blank text is accepted as the account e-mail, with no sign-in behind it, unlike Google
 * sign-in, which returns only an account the user has authenticated.
 */
public class SignInStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.remember(this);
        setTitle(R.string.stub_signin_title);

        final EditText email = new EditText(this);
        email.setHint(R.string.stub_signin_hint);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button ok = new Button(this);
        ok.setText(R.string.stub_signin_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = email.getText().toString().trim();
                if (name.isEmpty()) {
                    email.setError(getString(R.string.stub_signin_hint));
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, name));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(ok);
        setContentView(layout);
    }
}
