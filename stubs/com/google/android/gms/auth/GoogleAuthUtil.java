// Stand-in for Google Play services' token call that google-api-client-android's
// GoogleAccountCredential makes: no real auth, the token just names the account. With no account
// selected it asks for a sign-in through the stand-in sign-in screen.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new UserRecoverableAuthException("No account selected",
                    new Intent(context, SignInStandInActivity.class));
        }
        return "standin-token-" + accountName;
    }

    public static void clearToken(Context context, String token) {
        Log.i("GoogleAuthUtil", "clearToken " + token);
    }
}
