/*
 * Stand-in for CredentialRequest of play-services-auth.
 */
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
    /**
     * Nothing here reads this flag; the library class exposes it through isPasswordLoginSupported.
     */
    private final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;

        public Builder setPasswordLoginSupported(boolean supported) {
            passwordLoginSupported = supported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
