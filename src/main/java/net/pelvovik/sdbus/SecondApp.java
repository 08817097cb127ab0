/*
 * Runs a second Cordova web view whose start page is chosen from the launching intent, covered by
 * a native toolbar with a back button and a loading spinner. onCreate builds the URL from the
 * "mode", "url" and extras values, builds the overlay views, schedules their removal three seconds
 * later and only then loads the page. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy; while it is registered, a matching broadcast reloads index.html with
 * a new contentid. The static isForeground flag is the only state shared with other classes and
 * follows onResume and onPause.
 */
package net.pelvovik.sdbus;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.victor.loading.rotate.RotateLoading;

import java.io.File;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondApp extends CordovaActivity {
    /**
     * Kept as a field so onDestroy unregisters the same instance that registerMessageReceiver
     * created.
     */
    private MessageReceiver mMessageReceiver;
    /**
     * Broadcasts must use exactly this action string for MessageReceiver to reload the page.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "cn.vallatro.vote.SecondApp";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    /**
     * Static, so every instance and other classes share it: 0 before the first resume, 1 while
     * resumed, -1 after a pause.
     */
    public static Integer isForeground = 0;
    /**
     * Root frame that holds Cordova's root view plus the toolbar and spinner overlays; the delayed
     * runnables below remove views from it.
     */
    public FrameLayout rl;
    RelativeLayout toolbar;
    RotateLoading rotateLoading;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init() has to run before appView and root are used further down.
        super.init();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0版本及以上
            CookieManager.getInstance().setAcceptThirdPartyCookies(appView, true);
        }

        // Registered before the page loads, so a broadcast that arrives during loading can already
        // trigger a reload.
        registerMessageReceiver();

        Intent intent = getIntent();
        String extras = intent.getStringExtra(KEY_EXTRAS);
        // Start page used when the intent carries no "mode" extra.
        String url = "file:///android_asset/www/index.html";
        if (intent.hasExtra("mode")) {
            Bundle b=intent.getExtras();
            if (b.getString("mode").equals("1")){
                url = "file:///android_asset/www" +b.getString("url");
            }else if (b.getString("mode").equals("2")){
                url ="file://" +b.getString("url");
            }else{
                url =b.getString("url");
            }
        }
        // The contentid query is added only when the extras string is not blank, whatever mode
        // chose the base URL.
        if (!isEmpty(extras)) {
            JSONObject extraJson;
            try {
                extraJson = new JSONObject(extras);


                // Without a mode, the url extra is appended straight onto the default index.html
                // path.
                if (intent.hasExtra("url") && !intent.hasExtra("mode")) {
                    Bundle b=intent.getExtras();
                    url = url+ b.getString("url");
                }
                // Example: extras {"contentid":7} appends "?contentid=7". If the key is missing,
                // get throws JSONException, which is caught, and url keeps any change made above
                // but gets no query.
                url = url + "?contentid=" + extraJson.get("contentid");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // The existence check only logs. It never changes url or stops the load.
        File pageFile = new File(url);
        System.out.println("---------------url start"+ url);
        if (!pageFile.exists()) {
            System.out.println("---------------url not extea"+ url);
        }
        rl = new FrameLayout(this);
        rl.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rl);
        // root is added before the toolbar and spinner, so those two draw on top of the web view.
        rl.addView(root);

        toolbar = new RelativeLayout(this);
        toolbar.setBackgroundColor(Color.rgb(30, 29, 29));
        RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpToPixels(46));
        toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setLayoutParams(toolbarLayoutParams);

        Button close = new Button(this);
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
                dpToPixels(34),
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeLayoutParams.leftMargin = dpToPixels(2);
        close.setLayoutParams(closeLayoutParams);
        // Fixed view id 5 for the back button.
        close.setId(5);

        Resources resources = this.getResources();
        // The icon is looked up by name at runtime, so a drawable called icon_back_white must
        // exist in this package for getDrawable to return it.
        int closeResId = resources.getIdentifier("icon_back_white", "drawable", this.getPackageName());
        Drawable closeIcon = resources.getDrawable(closeResId);
        // Below API 16, setBackground is unavailable, so the older setBackgroundDrawable is used.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            close.setBackgroundDrawable(closeIcon);
        } else {
            close.setBackground(closeIcon);
        }
        close.setLayoutParams(closeLayoutParams);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // finish is overridden further down, so this button sends the task to the back
                // instead of destroying the activity.
                finish();
            }
        });

        TextView text = new TextView(this);
        text.setTextSize(16.8F);
        text.getPaint().setFakeBoldText(true); // 设置加粗
        text.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams textLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        text.setLayoutParams(textLayoutParams);
        toolbar.addView(close);
        toolbar.addView(text);
        rl.addView(toolbar);

        rotateLoading = new RotateLoading(this);
        FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(
                dpToPixels(30),
                dpToPixels(30));

        WindowManager wm = this.getWindowManager();
        // Subtracting 15dp, half the spinner's 30dp width, centers it horizontally. Example: a
        // 1080px-wide screen at density 3 gives 540 - 45 = 495px.
        loadingLayoutParams.leftMargin = wm.getDefaultDisplay().getWidth() / 2 - dpToPixels(15);
        // Only the top edge sits at mid-height, so the spinner is slightly below vertical center.
        loadingLayoutParams.topMargin = wm.getDefaultDisplay().getHeight() / 2;
        rotateLoading.setLayoutParams(loadingLayoutParams);
        rl.addView(rotateLoading);
        rotateLoading.start();

        // onCreate already runs on the UI thread, so this runs at once, and new Handler() binds to
        // the main looper.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // update UI
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    @SuppressLint("NewApi")
                    public void run() {
                        // After three seconds the overlays are removed, whether or not the page
                        // has finished loading.
                        rotateLoading.stop();
                        rl.removeView(toolbar);
                        rl.removeView(rotateLoading);
                    }
                }, 3000);

            }
        };
        runOnUiThread(runnable);

        // The load starts last, so the overlays already exist when the page begins to render.
        super.loadUrl(url, false);
    }

    @Override
    @SuppressLint("NewApi")
    public void stopLoading() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // update UI
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    @SuppressLint("NewApi")
                    public void run() {

                        rotateLoading.stop();
                        YoYo.with(Techniques.FadeOut).duration(500).playOn(toolbar);
                    }
                }, 500);

            }
        };
        runOnUiThread(runnable);

    }

    /**
     * Converts dp to pixels for the current display and truncates, e.g. 46dp at density 2.75 gives
     * 126.5, stored as 126.
     */
    private int dpToPixels(int dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, getResources().getDisplayMetrics());
    }

    /**
     * Whitespace-only input also counts as empty, e.g. "  " returns true because of the trim
     * check.
     */
    public static boolean isEmpty(final String s) {
        // Null-safe, short-circuit evaluation.
        return s == null || s.length() == 0 || s.trim().length() == 0;
    }


    /**
     * Moves the whole task to the back instead of finishing. The activity stays alive, so
     * onDestroy and the receiver's unregistration do not run on this path.
     */
    @Override
    public void finish() {
        System.out.println("---------------moveTaskToBack");
        moveTaskToBack(true);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, since a receiver registered on an activity must
        // be removed before it is destroyed.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = 1;
    }

    @Override
    public void onPause() {
        // Set before super.onPause, so the flag already reads -1 while the pause is handled.
        isForeground = -1;
        super.onPause();
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // The priority only affects ordered broadcasts; it decides where this receiver falls in
        // their order.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Inner, non-static class, so it can reach SecondApp.super.loadUrl on the enclosing activity.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SecondApp.MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {

                String extras = intent.getStringExtra(KEY_EXTRAS);
                if (!isEmpty(extras)) {
                    JSONObject extraJson;
                    try {
                        extraJson = new JSONObject(extras);
                        String url = "file:///android_asset/www/index.html";
                        // Always reloads index.html, whatever mode or page the activity was opened
                        // with. A missing contentid throws JSONException and the page stays as it
                        // is.
                        url = url + "?contentid=" + extraJson.get("contentid");
                        SecondApp.super.loadUrl(url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
