/*
 * Stand-in for the Cordova framework (stubs/): there is no JavaScript side, so the
 * context keeps the plugin's result for whoever made the call.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    private volatile PluginResult result;

    /**
     * Only stores the result, overwriting any earlier one; Cordova sends it to JavaScript and
     * ignores a second one.
     */
    public void sendPluginResult(PluginResult pluginResult) {
        result = pluginResult;
    }

    public PluginResult getResult() {
        return result;
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
