/*
 * Stand-in for Credentials of play-services-auth (Smart Lock for Passwords).
 */
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;

public class Credentials {
    public static CredentialsClient getClient(Activity activity) {
        return new CredentialsClient();
    }
}
