/*
 * Stand-in for the Cordova framework (stubs/): Central serves only Cordova 10 and
 * later, which needs androidx and has another API. Only the members this app calls.
 */
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    Activity getActivity();

    ExecutorService getThreadPool();
}
