/*
 * Stand-in for the Cordova framework (stubs/): an activity that holds a CordovaWebView
 * in `root`, loads pages into it and calls stopLoading() when a page has finished.
 */
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaActivity extends Activity implements CordovaInterface {
    public CordovaWebView appView;
    public LinearLayout root;
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public void init() {
        appView = new CordovaWebView(this);
        appView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                stopLoading();
            }
        });
        root = new LinearLayout(this);
        root.addView(appView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(String url) {
        // Cordova calls init() first when appView is null; this stub needs init() to have run
        // already.
        appView.loadUrl(url);
    }

    /** showSplash: this stand-in has no splash screen, so the page is loaded either way. */
    public void loadUrl(String url, boolean showSplash) {
        loadUrl(url);
    }

    /** Called when the page has finished loading. */
    public void stopLoading() {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void onDestroy() {
        if (appView != null) {
            appView.destroy();
        }
        super.onDestroy();
    }
}
