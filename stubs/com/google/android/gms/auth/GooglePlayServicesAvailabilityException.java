// Stand-in for Google Play services' "services unavailable" auth error; only referenced (by
// google-api-client-android's GoogleAccountCredential and GooglePlayServicesAvailabilityIOException),
// never thrown by the stand-ins.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
