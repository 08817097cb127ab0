/*
 * A hand-run driver that prints instead of asserting. It starts SecondApp from the launcher intent
 * and reports its startup state. If an action property is set, it calls that Device action as
 * Cordova would, pumps the main looper until the callback holds a result, then follows whatever
 * the call started. A started SecondApp is described the same way, and any other started activity
 * is built as PreviewImage. A started service is run in place as DownloadService, and any
 * installer intent it opened is printed.
 */
package net.pelvovik.sdbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.vallatro.dwcorephoto.PreviewImage;
import cn.vallatro.model.ImageInfo;

import com.loveplusplus.update.DownloadService;

import java.time.Duration;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.device.Device;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not a test: launches SecondApp from the launcher intent and, given
 * -Daction=... -Dargs='[...]', does Cordova's part for the Device plugin and brings up
 * what the call started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SecondApp screen = Robolectric.buildActivity(SecondApp.class, launch).setup().get();
        describe(screen);

        // Without -Daction the run stops after the startup report.
        String action = System.getProperty("action", "");
        if (action.isEmpty()) {
            return;
        }
        Device device = new Device();
        device.initialize(screen, screen.appView);
        CallbackContext callback = new CallbackContext();
        // args must be a JSON array; a malformed value throws here and ends the run. known is
        // execute's answer, which is false for an action the plugin does not handle.
        boolean known = device.execute(action, new JSONArray(System.getProperty("args", "[]")), callback);
        System.out.println("execute " + action + ": " + known);
        // Waits at most 100 × 50 ms = 5 s. Each idle runs the tasks queued on the main looper, so
        // results posted there get delivered.
        for (int i = 0; i < 100 && callback.getResult() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("callback: " + callback.getResult());

        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is handled once. Any component other than SecondApp is assumed to be
        // PreviewImage.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null && SecondApp.class.getName().equals(started.getComponent().getClassName())) {
            describe(Robolectric.buildActivity(SecondApp.class, started).setup().get());
        } else if (started != null) {
            showPreview(Robolectric.buildActivity(PreviewImage.class, started).setup().get());
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            System.out.println("service " + service.getComponent().getClassName() + " " + service.getExtras());
            // handleIntent runs onHandleIntent on this thread, so the download and the md5 check
            // finish before the next line.
            Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
            // Null here means no installer was opened, either because the digest did not match or
            // because the download failed.
            Intent installer = shadowOf(app).getNextStartedActivity();
            System.out.println(installer == null ? "nothing installed"
                    : "installer: " + installer.getAction() + " " + installer.getData() + " " + installer.getType());
        }
    }

    private static void describe(SecondApp screen) {
        String url = shadowOf(screen.appView).getLastLoadedUrl();
        System.out.println("SecondApp loaded " + url);
        System.out.println("toolbar on screen: " + (screen.toolbar.getParent() != null)
                + ", back button: " + (screen.toolbar.findViewById(5) != null)
                + ", spinner turning: " + screen.rotateLoading.isStart());
        // The WebView shadow never finishes loading, so page-finished is fired by hand before the
        // one-second idle.
        shadowOf(screen.appView).getWebViewClient().onPageFinished(screen.appView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("page finished: spinner turning: " + screen.rotateLoading.isStart()
                + ", toolbar alpha: " + screen.toolbar.getAlpha());
    }

    @SuppressWarnings("unchecked")
    private static void showPreview(Activity preview) throws InterruptedException {
        ArrayList<ImageInfo> data = (ArrayList<ImageInfo>) preview.getIntent().getSerializableExtra("data");
        int index = preview.getIntent().getIntExtra("index", 0);
        System.out.println("PreviewImage shows " + data.get(index).url + " (" + (index + 1) + " of " + data.size()
                + "), opening from " + preview.getIntent().getSerializableExtra("bdinfo"));
        ViewGroup content = preview.findViewById(android.R.id.content);
        // Relies on PreviewImage's view tree: the content frame holds its FrameLayout, whose first
        // child is the ImageView.
        ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cast assumes the image loader set a BitmapDrawable.
        System.out.println(image.getDrawable() == null ? "image not loaded"
                : "image loaded: " + ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() + "x"
                        + ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }
}
