/*
 * Stand-in for Credential of play-services-auth: an id with a name and a password.
 */
package com.google.android.gms.auth.api.credentials;

public class Credential {
    private final String id;
    private final String name;
    private final String password;

    private Credential(String id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    /** Password credentials have no account type; only federated sign-ins have one. */
    public String getAccountType() {
        return null;
    }

    public static class Builder {
        private final String id;
        private String name;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, name, password);
        }
    }
}
