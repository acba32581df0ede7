/*
 * Stand-in for CredentialRequestResponse of play-services-auth: the credential a request found.
 * The CredentialsClient stand-in finds none, so it makes no response.
 */
package com.google.android.gms.auth.api.credentials;

public class CredentialRequestResponse {
    private final Credential credential;

    CredentialRequestResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
