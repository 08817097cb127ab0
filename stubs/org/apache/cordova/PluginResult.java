/*
 * Stand-in for the Cordova framework (stubs/): the result a plugin sends back.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {
    /**
     * Cordova's Status has more values, such as NO_RESULT, alongside OK and ERROR.
     */
    public enum Status { OK, ERROR }

    private final Status status;
    private final String message;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public PluginResult(Status status, int i) {
        this(status, String.valueOf(i));
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + " " + message;
    }
}
