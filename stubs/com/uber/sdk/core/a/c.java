// Stand-in for the Uber rides SDK's session configuration (not served in a form with these
// obfuscated names, which the code uses): it carries the app's Uber client id.
package com.uber.sdk.core.a;

public class c {

    private final String clientId;

    c(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Builds the configuration.
     */
    public static class a {

        private String clientId;

        /**
         * The client id.
         */
        public a a(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public c a() {
            return new c(clientId);
        }
    }

    public String getClientId() {
        return clientId;
    }
}
