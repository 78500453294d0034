/*
 * Carries an error's title and text plus two flags that the app sets itself before posting the
 * message locally. An error received from Sarah leaves both flags false unless its JSON sets them.
 * All fields are plain Gson-mapped properties with getters and setters that do no checks, and the
 * flags are primitives, so they are always written when serialised.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * Data of an "error" message, sent by Sarah or posted locally when the connection fails.
 */
public class ErrorMessage extends Data {

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    /**
     * Set locally: the error is a lost or missing connection.
     */
    @SerializedName("no_connection")
    private boolean noConnection;

    /**
     * Set locally: the user may switch to another Sarah or retry.
     */
    @SerializedName("allow_switch_retry")
    private boolean allowSwitchRetry;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isNoConnection() {
        return noConnection;
    }

    public void setNoConnection(boolean noConnection) {
        this.noConnection = noConnection;
    }

    public boolean isAllowSwitchRetry() {
        return allowSwitchRetry;
    }

    public void setAllowSwitchRetry(boolean allowSwitchRetry) {
        this.allowSwitchRetry = allowSwitchRetry;
    }
}
