/*
 * Stand-in for CredentialsClient of play-services-auth. The sign-in service is not rebuilt: a
 * request finds no saved credential, and save and delete complete.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.tasks.Task;

public class CredentialsClient {
    CredentialsClient() {
    }

    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        return Task.forException(new Exception("No saved credential"));
    }

    public Task<Void> save(Credential credential) {
        return Task.forResult(null);
    }

    public Task<Void> delete(Credential credential) {
        return Task.forResult(null);
    }
}
