/*
 * Mutable holder for the viewer id, token and country that requests share and update. Its fields
 * change only through Editor.
 */
package jp.zenvanex.omotenashi.core;

class ApiContext {
    private String appViewerId;
    private String token;
    private String country;

    public String getAppViewerId() {
        return appViewerId;
    }
    public String getCountry() {
        return country;
    }
    public String getToken() {
        return token;
    }

    /**
     * Writes straight into the wrapped instance, not a copy, so build() returns the same object
     * and every holder of it sees the edits.
     */
    static class Editor {
        private final ApiContext apiContext;

        Editor(final ApiContext apiContext) {
            this.apiContext = apiContext;
        }

        ApiContext build() {
            return apiContext;
        }

        Editor clear() {
            apiContext.appViewerId = null;
            apiContext.token = null;
            apiContext.country = null;
            return this;
        }

        Editor setAppViewerId(String appViewerId) {
            apiContext.appViewerId = appViewerId;
            return this;
        }

        Editor setCountry(String country) {
            apiContext.country = country;
            return this;
        }

        Editor setToken(String token) {
            apiContext.token = token;
            return this;
        }
    }
}
