/*
 * Cordova plugin whose execute method dispatches JavaScript calls by action name. Actions include
 * device information, opening SecondApp in one of three URL modes, launching the PreviewImage
 * viewer, WeChat login and sharing through ShareSDK, and starting an APK download service. Another
 * action runs an HTTP GET on Cordova's thread pool and passes the result back through a Handler.
 * The static uuid is filled once in initialize and read by getDeviceInfo. Login and share reply
 * later, through CordovaPlatformActionListener, and the other actions reply, or stay silent,
 * before execute returns true; unknown actions return false.
 */
package org.apache.cordova.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import cn.vallatro.dwcorephoto.PreviewImage;
import cn.vallatro.model.ImageBDInfo;
import cn.vallatro.model.ImageInfo;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loveplusplus.update.DownloadService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import net.pelvovik.sdbus.SecondApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends CordovaPlugin {
    public static final String TAG = "Device";

    public static String platform;            // Device OS
    /**
     * Static, so it is shared by all plugin instances; the last initialize call sets the value
     * getDeviceInfo reports.
     */
    public static String uuid;                // Device UUID

    private static final String ANDROID_PLATFORM = "Android";
    private static final String AMAZON_PLATFORM = "amazon-fireos";
    private static final String AMAZON_DEVICE = "Amazon";

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Assigning through this still writes the static field, so every instance sees the new
        // value.
        this.uuid = getUuid();
    }

    /**
     * Configures the singleton ImageLoader only on the first call; later calls see isInited and do
     * nothing. Disk cache files are named by an MD5 of the key, and LIFO order serves the newest
     * requests first.
     */
    public void initImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .memoryCacheSize(2 * 1024 * 1024)
                    .memoryCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(200)
                    .writeDebugLogs()
                    .build();
            ImageLoader.getInstance().init(config);
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero, e.g. 10.3dp at density 2 gives 20.6, stored
     * as 20.
     */
    private int dpToPixels(float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, cordova.getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getDeviceInfo")) {
            JSONObject r = new JSONObject();
            // org.json's put with a null value removes the key, so when getUuid returns null the
            // reply has no "uuid" field.
            r.put("uuid", uuid);
            r.put("version", this.getOSVersion());
            r.put("platform", this.getPlatform());
            r.put("model", this.getModel());
            r.put("manufacturer", this.getManufacturer());
            r.put("appVersion", this.getAppVersion());
            callbackContext.success(r);
        }
        else if (action.equals("openNativeView")) {
            String url = args.getString(0);
            String title = args.getString(1);
            String mode=args.getString(2);
            if (mode.equals("1")){
                Intent intent = new Intent(cordova.getActivity(), SecondApp.class);
                intent.putExtra("url", "/" + url);
                intent.putExtra("mode", "1");
                cordova.getActivity().startActivity(intent);
            }
            else if (mode.equals("2")){
                Intent intent = new Intent(cordova.getActivity(), SecondApp.class);
                intent.putExtra("url", cordova.getActivity().getFilesDir() + "/extends/" + url );
                intent.putExtra("mode", "2");
                cordova.getActivity().startActivity(intent);
            }
            else if (mode.equals("3")){
                Intent intent = new Intent(cordova.getActivity(), SecondApp.class);
                intent.putExtra("url", url);
                intent.putExtra("mode", "3");
                cordova.getActivity().startActivity(intent);
            }
            callbackContext.success();
        }
        else if (action.equals("openImageView")) {

            // The image loader has to be set up before the viewer activity starts using it.
            initImageLoader(cordova.getActivity());
            String url = args.getString(0);
            JSONArray urls = args.getJSONArray(1);

            // args 2 to 5 are left, top, width and height in dp. Negative values become positive
            // before conversion, e.g. -12.5 at density 2 gives 25px.
            int left=dpToPixels((float)Math.abs(args.getDouble(2)));
            int top=dpToPixels((float)Math.abs(args.getDouble(3)));
            int width=dpToPixels((float)Math.abs(args.getDouble(4)));
            int height=dpToPixels((float)Math.abs(args.getDouble(5)));

            ImageBDInfo bdInfo = new ImageBDInfo();
            bdInfo.x=left;
            bdInfo.y=top;
            bdInfo.width=width;
            bdInfo.height=height;

            int index = 0;


            ArrayList<ImageInfo> data = new ArrayList<>();
            ImageInfo model;
            int l = urls.length();
            // index ends at the last position whose URL equals the tapped url, or 0 when none
            // matches.
            for (int i = 0; i < l; i++) {
                if (urls.getString(i).equals(url)){
                    index = i;
                }
                model = new ImageInfo();
                model.url = urls.getString(i);

                // Every entry gets the tapped image's pixel size, not a size of its own.
                model.width = width;
                model.height = height;
                data.add(model);
            }

            Intent intent = new Intent(cordova.getActivity(), PreviewImage.class);
            // The list passes as a Serializable extra because both ArrayList and ImageInfo
            // implement Serializable.
            intent.putExtra("data", data);
            intent.putExtra("bdinfo", bdInfo);
            intent.putExtra("index", index);
            intent.putExtra("type", 1);
            cordova.getActivity().startActivity(intent);
            callbackContext.success();
        }
        else if (action.equals("login")) {
            // Only "weixin" is handled, and any other platform gets no callback. The stored
            // account is removed before showUser(null), and the result comes back through the
            // listener with type 1.
            ShareSDK.initSDK(cordova.getActivity());
            String platform = args.getString(0);
            if (platform.equals("weixin")){
                Platform weixn = ShareSDK.getPlatform (Wechat.NAME);
                weixn.removeAccount();
                weixn.setPlatformActionListener (new CordovaPlatformActionListener (callbackContext, 1)) ;
                weixn.showUser(null);
            }
        }
        else if (action.equals("share")) {
            // Expects args [platform, url, title, image] and shares them as a webpage: "weixin"
            // goes to a chat, "moments" to the timeline, and any other name gets no reply.
            ShareSDK.initSDK(cordova.getActivity());
            String platform = args.getString(0);
            String url = args.getString(1);
            String title = args.getString(2);
            String image = args.getString(3);

            Platform.ShareParams sp = new Platform.ShareParams ();
            sp.setTitle(title);
            sp.setImageUrl(image);
            sp.setUrl(url);
            sp.setShareType(Platform.SHARE_WEBPAGE);
            if (platform.equals("weixin")){
                Platform weixn = ShareSDK.getPlatform (Wechat.NAME);

                weixn.setPlatformActionListener(new CordovaPlatformActionListener (callbackContext, 2)) ;
                weixn.share(sp);
            }else if (platform.equals("moments")){
                Platform weixn = ShareSDK.getPlatform (WechatMoments.NAME);
                weixn.setPlatformActionListener(new CordovaPlatformActionListener (callbackContext, 2)) ;
                weixn.share(sp);
            }
        }
        else if (action.equals("downloadApk")) {
            String url = args.getString(0);
            String md5 = args.getString(1);
            // Starts DownloadService with the url and md5 extras. No callback is invoked, and
            // execute still returns true.
            System.out.println(url + "-----------;" + md5);
            Intent intent = new Intent(cordova.getActivity().getApplicationContext(), DownloadService.class);
            intent.putExtra("url", url);
            intent.putExtra("md5", md5);
            /* 激动Service */
            cordova.getActivity().startService(intent);
        }else if (action.equals("postRequest")) {
            // Runs a GET request, not a POST, and sends the Referer header taken from args[1].
            final String url = args.getString(0);
            final String referer = args.getString(1);
            // Passes the request result from the worker thread back to the callback
            class ResultHandler extends Handler {

                private CallbackContext callbackContext = null;

                /**
                 * The no-argument Handler constructor binds to the looper of the thread running
                 * execute, so handleMessage runs there and not on the worker thread.
                 */
                public ResultHandler(CallbackContext cc) {
                    this.callbackContext = cc;
                }

                @Override
                public void handleMessage(Message msg) {
                    // what -1 means an exception and sends error(0). A non-200 response carries no
                    // data, so result is null and success(0) is sent; an empty 200 body also gives
                    // success(0).
                    if (msg != null && msg.what != -1) {
                        String result = msg.getData().getString("result");
                        if (result != null && !result.equals("")) {
                            this.callbackContext.success(result);
                        } else {
                            this.callbackContext.success(0);
                        }
                    } else {
                        this.callbackContext.error(0);
                    }
                }
            }
            final ResultHandler resultHandler = new ResultHandler(callbackContext);


            // The network call runs on Cordova's thread pool, so execute returns true before any
            // reply is sent.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    HttpGet httpRequest = new HttpGet(url);//连接地址
                    httpRequest.setHeader("Referer", referer);
                    HttpClient client = new DefaultHttpClient();//创建HttpClient并连接
                    try {
                        HttpResponse httpResponse = client.execute(httpRequest);//获取响应Web服务器
                        // what stays 0 on this message, which handleMessage treats as not failed.
                        Message msg = new Message();
                        //判断响应码,如果正确就从服务器取值,如果错误就正常提示
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String result = EntityUtils.toString(httpResponse.getEntity());
                            Bundle b = new Bundle();
                            b.putString("result", result);
                            msg.setData(b);
                            resultHandler.sendMessage(msg);
                        } else {
                            resultHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // -1 marks a failed request
                        Message failure = new Message();
                        failure.what = -1;
                        resultHandler.sendMessage(failure);
                    } finally {
                        // A new client is built for each request, so its connection manager is
                        // shut down every time, whether the request succeeded or threw.
                        client.getConnectionManager().shutdown();
                    }
                }
            });

        }
        else {
            // Returning false makes Cordova report the action as invalid to JavaScript.
            return false;
        }

        return true;
    }

    /**
     * Get the OS name.
     */
    public String getPlatform() {
        String platform;
        if (isAmazonDevice()) {
            platform = AMAZON_PLATFORM;
        } else {
            platform = ANDROID_PLATFORM;
        }
        return platform;
    }

    /**
     * Gets the device's uuid.
     */
    public String getUuid() {
        // Returns the telephony device ID. When the permission is missing, the SecurityException
        // gives null.
        TelephonyManager tm = (TelephonyManager) this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getAppVersion(){
        // Stays "0" if the package lookup throws.
        String versionName = "0";
        try {
            PackageManager manager = this.cordova.getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.cordova.getActivity().getPackageName(), 0);
            versionName= info.versionName;
        }catch(Exception e){
            e.printStackTrace();
        }
        return  versionName;
    }

    public String getModel() {
        String model = android.os.Build.MODEL;
        return model;
    }

    public String getProductName() {
        String productname = android.os.Build.PRODUCT;
        return productname;
    }

    /**
     * Gets the manufacturer of the device.
     */
    public String getManufacturer() {
        String manufacturer = android.os.Build.MANUFACTURER;
        return manufacturer;
    }

    public String getOSVersion() {
        String osversion = android.os.Build.VERSION.RELEASE;
        return osversion;
    }

    public String getSDKVersion() {
        @SuppressWarnings("deprecation")
        String sdkversion = android.os.Build.VERSION.SDK;
        return sdkversion;
    }

    public String getTimeZoneID() {
        TimeZone tz = TimeZone.getDefault();
        return (tz.getID());
    }

    /**
     * Function to check if the device is manufactured by Amazon
     */
    public boolean isAmazonDevice() {
        // Exact, case-sensitive comparison of the build manufacturer with AMAZON_DEVICE.
        if (android.os.Build.MANUFACTURER.equals(AMAZON_DEVICE)) {
            return true;
        }
        return false;
    }

    /**
     * Type 1 formats a login profile and type 2 reports a finished share. Cancel and error both
     * send a bare ERROR result with no message.
     */
    public class CordovaPlatformActionListener extends CordovaActivity implements PlatformActionListener {
        private CallbackContext callbackContext = null;
        private Integer type = 1;
        public CordovaPlatformActionListener (CallbackContext callbackContext, Integer type) {
            this.callbackContext = callbackContext;
            this.type = type;
        }

        @Override
        public void onCancel(Platform platform, int action) {
            System.out.println("-------------------cancel");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            System.out.println("-------------------onComplete"+action+res);
            // type is an Integer, and comparing it with an int literal unboxes it, so the value is
            // compared.
            if (type == 1) {
                JSONObject r = new JSONObject();
                try {
                    // openid and sex are put unconverted; a missing openid makes put remove "uid"
                    // from the reply.
                    r.put("uid", res.get("openid"));
                    r.put("nickname", res.get("nickname").toString());
                    r.put("profileImage", res.get("headimgurl").toString());
                    r.put("sex", res.get("sex"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, r));
            } else if (type == 2) {
                // A finished share always replies with the number 1.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }
}
