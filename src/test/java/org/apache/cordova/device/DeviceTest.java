/*
 * Robolectric tests of the Cordova Device plugin, with a SecondApp as its activity and web view.
 * Each test gets its own loopback HTTP server on a free port and a freshly initialised Device.
 * call runs one action, insists the plugin knows it and pumps the main looper until the callback
 * holds a result. ShareSDK and DownloadService come from the stubs folder, and the tests set and
 * read its signed-in user and last share. The preview test decodes real PNGs, which needs native
 * graphics mode.
 */
package org.apache.cordova.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.vallatro.dwcorephoto.PreviewImage;
import cn.vallatro.model.ImageBDInfo;

import com.loveplusplus.update.DownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.pelvovik.sdbus.SecondApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /** A loopback server: path to reply body (a null body gives 404); keeps the last Referer. */
    static class Server {
        /**
         * Maps a request path to its reply body. Tests fill it before the request that needs it.
         */
        final Map<String, byte[]> replies = new HashMap<>();
        volatile String referer;
        final HttpServer http;

        Server() throws Exception {
            // Port 0 makes the system pick a free port, which url reads back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                referer = exchange.getRequestHeaders().getFirst("Referer");
                byte[] body = replies.get(exchange.getRequestURI().getPath());
                // A response length of -1 means no body, used both for a 404 and for an empty
                // reply, so /empty answers 200 with no bytes.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }
    }

    Server server;
    SecondApp screen;
    Device device;

    @Before
    public void setUp() throws Exception {
        server = new Server();
        screen = Robolectric.buildActivity(SecondApp.class).setup().get();
        device = new Device();
        device.initialize(screen, screen.appView);
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    PluginResult call(String action, Object... args) throws Exception {
        CallbackContext callback = new CallbackContext();
        // The result may come from another thread or a posted task. The loop waits up to 200 × 20
        // ms = 4 s and returns null if none arrived.
        assertTrue(device.execute(action, new JSONArray(args), callback));
        for (int i = 0; i < 200 && callback.getResult() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callback.getResult();
    }

    @Test
    public void deviceInfo() throws Exception {
        // The plugin is initialised again after each change to the phone, so the id and the
        // permission are in place before initialize.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("35-123");
        device.initialize(screen, screen.appView);
        JSONObject info = new JSONObject(call("getDeviceInfo").getMessage());
        assertEquals("35-123", info.getString("uuid"));
        assertEquals("Android", info.getString("platform"));
        assertEquals("1.0.0", info.getString("appVersion"));

        // There is no re-initialisation here, yet the next call already reports the Fire OS
        // platform for an Amazon manufacturer.
        ShadowBuild.setManufacturer("Amazon");
        info = new JSONObject(call("getDeviceInfo").getMessage());
        assertEquals("amazon-fireos", info.getString("platform"));
        assertEquals("Amazon", info.getString("manufacturer"));

        // Without the read-phone-state permission, the uuid key is left out altogether.
        phone.setReadPhoneStatePermission(false);
        device.initialize(screen, screen.appView);
        assertFalse(new JSONObject(call("getDeviceInfo").getMessage()).has("uuid"));
    }

    @Test
    public void openNativeViewStartsSecondAppInEachMode() throws Exception {
        // The third argument is the mode. In mode 1, the started SecondApp loads the page from the
        // asset folder.
        assertEquals(PluginResult.Status.OK, call("openNativeView", "b.html", "t", "1").getStatus());
        Intent started = shadowOf(screen).getNextStartedActivity();
        SecondApp second = Robolectric.buildActivity(SecondApp.class, started).setup().get();
        assertEquals("file:///android_asset/www/b.html", shadowOf(second.appView).getLastLoadedUrl());

        // Mode 2 places the page under the app's files/extends folder, and mode 3 passes the URL
        // unchanged.
        call("openNativeView", "c.html", "t", "2");
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals("2", started.getStringExtra("mode"));
        assertEquals(screen.getFilesDir() + "/extends/c.html", started.getStringExtra("url"));

        call("openNativeView", "http://127.0.0.1/d", "t", "3");
        assertEquals("http://127.0.0.1/d", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void postRequestOutcomes() throws Exception {
        server.replies.put("/ok", "body".getBytes(StandardCharsets.UTF_8));
        server.replies.put("/empty", new byte[0]);
        // The second argument goes out as the Referer header, and a non-empty body comes back as
        // the message.
        PluginResult result = call("postRequest", server.url("/ok"), "http://ref.example/");
        assertEquals("OK body", result.toString());
        assertEquals("http://ref.example/", server.referer);
        // An empty body and a 404 both give OK 0. Only a failed connection, once the server has
        // stopped, gives an error.
        assertEquals("OK 0", call("postRequest", server.url("/empty"), "r").toString());
        assertEquals("OK 0", call("postRequest", server.url("/missing"), "r").toString());
        server.http.stop(0);
        assertEquals("ERROR 0", call("postRequest", server.url("/ok"), "r").toString());
    }

    @Test
    public void downloadApkInstallsOnlyWhenMd5Matches() throws Exception {
        server.replies.put("/app.apk", "apk bytes".getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();
        CallbackContext callback = new CallbackContext();
        // The first digest does not match the served bytes, so DownloadService deletes the file
        // and opens no installer.
        device.execute("downloadApk", new JSONArray(new Object[] {server.url("/app.apk"), "0c4b57e8a1b5c2a9e55f7b9a2f7b3c41"}), callback);
        // execute only starts the service, and nothing is downloaded until the service runs.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        assertNull(shadowOf(app).getNextStartedActivity());

        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk").exists());

        // The same intent is run again with the md5 extra swapped for the digest that matches, so
        // this run keeps the file and opens the installer on it.
        service.putExtra("md5", "aeea561d3b360205bb094eeeb48689be");
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File(installer.getData().getPath()).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openImageViewPreviewsTheTappedImage() throws Exception {
        String red = server.url("/r.png"), blue = server.url("/b.png");
        server.replies.put("/r.png", png(Color.RED));
        server.replies.put("/b.png", png(Color.BLUE));
        // The arguments are the tapped URL, the whole list, then x, y, width and height. The
        // tapped blue image is second in the list, hence index 1.
        device.execute("openImageView", new JSONArray("[\"" + blue + "\",[\"" + red + "\",\"" + blue + "\"],10,20,100,50]"),
                new CallbackContext());
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, started.getIntExtra("index", -1));
        ImageBDInfo bounds = (ImageBDInfo) started.getSerializableExtra("bdinfo");
        // The width of 100 arrives multiplied by the display density, that is, in pixels, within 1
        // px.
        assertEquals(100 * screen.getResources().getDisplayMetrics().density, bounds.width, 1);
        PreviewImage preview = Robolectric.buildActivity(PreviewImage.class, started).setup().get();
        // Trace: index 1 shows blue. A leftward swipe asks for index 2, which is out of range, so
        // blue stays. A rightward swipe goes to index 0, which is red. Another rightward swipe
        // asks for -1 and is ignored. The tap finishes the activity once the double-tap timeout
        // has passed during the one-second idle.
        assertEquals(Color.BLUE, shown(preview, Color.BLUE));
        swipe(preview, -300);
        assertEquals(Color.BLUE, shown(preview, Color.BLUE));
        swipe(preview, 300);
        assertEquals(Color.RED, shown(preview, Color.RED));
        swipe(preview, 300);
        swipe(preview, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(preview.isFinishing());
    }

    static byte[] png(int color) {
        // The bitmap is 8 × 8 in a single colour, so the pixel at (0, 0) identifies the image. PNG
        // compression ignores the quality argument.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The colour of the image on screen, once it is the expected one or after 4 s. */
    static int shown(Activity preview, int expected) throws InterruptedException {
        ViewGroup content = preview.findViewById(android.R.id.content);
        ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        int color = 0;
        // Polls for up to 200 × 20 ms = 4 s. If the expected image never turns up, the colour
        // stays 0 or the last one seen, and the caller's assertion fails.
        for (int i = 0; i < 200 && color != expected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (image.getDrawable() != null) {
                color = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
            }
        }
        return color;
    }

    /** A horizontal swipe of dx pixels; 0 is a tap. */
    static void swipe(Activity preview, int dx) {
        long now = SystemClock.uptimeMillis();
        // All three events share one down time and span 20 ms, so a 300 px move is fast enough for
        // a fling. With dx 0 the pointer never moves, and the sequence is a single tap.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 400, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 400, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 400 + dx, 400, 0));
    }

    @Test
    public void loginFailsUntilWechatHasAUser() throws Exception {
        // With nobody signed in on Wechat, login reports an error whose message is null, and the
        // listener's cancel path below gives the same.
        assertEquals("ERROR null", call("login", "weixin").toString());
        CallbackContext cancelled = new CallbackContext();
        device.new CordovaPlatformActionListener(cancelled, 1).onCancel(null, Platform.ACTION_USER_INFOR);
        assertEquals("ERROR null", cancelled.getResult().toString());
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("openid", "o-1");
        profile.put("nickname", "Li");
        profile.put("headimgurl", "h.png");
        profile.put("sex", 2);
        // ShareSDK keeps its platforms in a static map, so the profile is cleared right after the
        // call to keep it out of other tests.
        ShareSDK.getPlatform(Wechat.NAME).setSignedInUser(profile);
        JSONObject user = new JSONObject(call("login", "weixin").getMessage());
        ShareSDK.getPlatform(Wechat.NAME).setSignedInUser(null);
        // Login maps openid to uid and headimgurl to profileImage, and keeps nickname and the
        // numeric sex.
        assertEquals("{\"uid\":\"o-1\",\"nickname\":\"Li\",\"profileImage\":\"h.png\",\"sex\":2}",
                user.toString());
    }

    @Test
    public void shareGoesToTheNamedPlatform() throws Exception {
        // weixin picks the Wechat platform and moments picks WechatMoments. The arguments after
        // the name are URL, title and image URL, and the share type recorded is SHARE_WEBPAGE.
        assertEquals("OK 1", call("share", "weixin", "http://u", "T", "http://i").toString());
        assertEquals("type 4, title T, url http://u, image http://i",
                ShareSDK.getPlatform(Wechat.NAME).getLastShare().toString());
        assertEquals("OK 1", call("share", "moments", "http://m", "M", "http://j").toString());
        assertEquals("type 4, title M, url http://m, image http://j",
                ShareSDK.getPlatform(WechatMoments.NAME).getLastShare().toString());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // An unknown action makes execute return false, which is why call asserts true.
        assertFalse(device.execute("nothing", new JSONArray(), new CallbackContext()));
    }
}
