/*
 * Robolectric tests of SecondApp: which URL it loads for each mix of intent extras, how the
 * startup toolbar and spinner leave after the page finishes, and how the message broadcast reloads
 * the page while the activity lives. open builds the intent and runs the activity through setup.
 * loaded reads the last URL handed to the WebView's shadow.
 */
package net.pelvovik.sdbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SecondAppTest {
    /**
     * The default page, loaded whenever no mode is given.
     */
    private static final String INDEX = "file:///android_asset/www/index.html";

    private static String loaded(SecondApp screen) {
        return shadowOf(screen.appView).getLastLoadedUrl();
    }

    private static SecondApp open(String mode, String url, String extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondApp.class);
        // Mode and url travel together, so a null mode leaves both out; this is how the
        // default-page cases are built.
        if (mode != null) {
            intent.putExtra("mode", mode).putExtra("url", url);
        }
        intent.putExtra(SecondApp.KEY_EXTRAS, extras);
        return Robolectric.buildActivity(SecondApp.class, intent).setup().get();
    }

    @Test
    public void startShowsIndexUnderToolbarWithSpinnerAndBackButton() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SecondApp screen = Robolectric.buildActivity(SecondApp.class, launch).setup().get();
        assertEquals(INDEX, loaded(screen));
        View back = screen.toolbar.findViewById(5);
        assertNotNull(back);
        assertNotNull(back.getBackground());
        assertTrue(screen.rotateLoading.isStart());

        // Robolectric's WebView never finishes a page by itself, so the callback is fired by hand.
        // One second later the spinner has stopped and the toolbar has faded to alpha 0.
        shadowOf(screen.appView).getWebViewClient().onPageFinished(screen.appView, INDEX);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.rotateLoading.isStart());
        assertEquals(0f, screen.toolbar.getAlpha(), 0.01f);

        // At four seconds in all, both overlays have been taken out of the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen.toolbar.getParent());
        assertNull(screen.rotateLoading.getParent());

        // The back view still exists but is detached, and clicking it does not finish the
        // activity.
        back.performClick();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void intentPicksThePage() {
        assertEquals("file:///android_asset/www/a.html", loaded(open("1", "/a.html", null)));
        assertEquals("file:///data/x/b.html", loaded(open("2", "/data/x/b.html", null)));
        assertEquals("http://127.0.0.1/c", loaded(open("3", "http://127.0.0.1/c", null)));
        assertEquals(INDEX + "?contentid=7", loaded(open(null, null, "{\"contentid\":7}")));
        assertEquals("file:///android_asset/www/a.html?contentid=7", loaded(open("1", "/a.html", "{\"contentid\":7}")));
        assertEquals(INDEX, loaded(open(null, null, "{broken")));
    }

    @Test
    public void broadcastReloadsWhileRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SecondApp> controller =
                Robolectric.buildActivity(SecondApp.class, new Intent(app, SecondApp.class)).setup();
        SecondApp screen = controller.get();
        // setup ends in resume, which sets the static flag to 1, and pause sets it to -1.
        assertEquals(1, (int) SecondApp.isForeground);

        app.sendBroadcast(new Intent(SecondApp.MESSAGE_RECEIVED_ACTION).putExtra("extras", "{\"contentid\":9}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(INDEX + "?contentid=9", loaded(screen));

        // An empty extras string triggers no reload, so the last URL stays the one from the first
        // broadcast.
        app.sendBroadcast(new Intent(SecondApp.MESSAGE_RECEIVED_ACTION).putExtra("extras", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(INDEX + "?contentid=9", loaded(screen));

        controller.pause();
        assertEquals(-1, (int) SecondApp.isForeground);
        controller.stop().destroy();
        // After destroy, no receiver for the action is still registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(SecondApp.MESSAGE_RECEIVED_ACTION)));
    }
}
