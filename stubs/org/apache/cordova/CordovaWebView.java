/*
 * Stand-in for the Cordova framework (stubs/): the web view a Cordova activity shows
 * its pages in. No JavaScript bridge.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
    public CordovaWebView(Context context) {
        super(context);
    }
}
