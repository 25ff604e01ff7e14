// Stand-in for Google sign-in (needs Google Play services, absent here): signs in the account
// named by the stand-in sign-in screen's result and remembers it in the stand-in's own
// SharedPreferences file, so getLastSignedInAccount returns it afterwards. Test code can build a
// sign-in result as new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, email).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The sign-in result's extra holding the account e-mail. */
    public static final String EXTRA_ACCOUNT_EMAIL = "com.google.android.gms.auth.api.signin.standin.EMAIL";

    private static final String PREFS = "google_signin_standin";
    private static final String KEY_EMAIL = "email";

    /**
     * The application context of the last call that had one; getSignedInAccountFromIntent has
     * none of its own and stores the account through it.
     */
    private static volatile Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        remember(context);
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        remember(context);
        return new GoogleSignInClient(context);
    }

    /** A completed Task of the signed-in account, or a failed one when data names none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new Exception("The sign-in result names no account"));
        }
        if (appContext == null) {
            return Tasks.forException(new IllegalStateException("No context to remember the account in"));
        }
        prefs(appContext).edit().putString(KEY_EMAIL, email).apply();
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static void remember(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
