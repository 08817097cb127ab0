package org.apache.cordova.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.loveplusplus.update.DownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /** A loopback server: path to reply body (a null body gives 404); keeps the last Referer. */
    static class Server {
        final Map<String, byte[]> replies = new HashMap<>();
        volatile String referer;
        final HttpServer http;

        Server() throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                referer = exchange.getRequestHeaders().getFirst("Referer");
                byte[] body = replies.get(exchange.getRequestURI().getPath());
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
        assertTrue(device.execute(action, new JSONArray(args), callback));
        for (int i = 0; i < 200 && callback.getResult() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callback.getResult();
    }

    @Test
    public void deviceInfo() throws Exception {
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35-123");
        device.initialize(screen, screen.appView);
        JSONObject info = new JSONObject(call("getDeviceInfo").getMessage());
        assertEquals("35-123", info.getString("uuid"));
        assertEquals("Android", info.getString("platform"));
        assertEquals("1.0.0", info.getString("appVersion"));

        ShadowBuild.setManufacturer("Amazon");
        info = new JSONObject(call("getDeviceInfo").getMessage());
        assertEquals("amazon-fireos", info.getString("platform"));
        assertEquals("Amazon", info.getString("manufacturer"));
    }

    @Test
    public void openNativeViewStartsSecondAppInEachMode() throws Exception {
        assertEquals(PluginResult.Status.OK, call("openNativeView", "b.html", "t", "1").getStatus());
        Intent started = shadowOf(screen).getNextStartedActivity();
        SecondApp second = Robolectric.buildActivity(SecondApp.class, started).setup().get();
        assertEquals("file:///android_asset/www/b.html", shadowOf(second.appView).getLastLoadedUrl());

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
        PluginResult result = call("postRequest", server.url("/ok"), "http://ref.example/");
        assertEquals("OK body", result.toString());
        assertEquals("http://ref.example/", server.referer);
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
        device.execute("downloadApk", new JSONArray(new Object[] {server.url("/app.apk"), "0c4b57e8a1b5c2a9e55f7b9a2f7b3c41"}), callback);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        assertNull(shadowOf(app).getNextStartedActivity());

        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk").exists());

        service.putExtra("md5", "aeea561d3b360205bb094eeeb48689be");
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File(installer.getData().getPath()).exists());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertFalse(device.execute("nothing", new JSONArray(), new CallbackContext()));
    }
}
