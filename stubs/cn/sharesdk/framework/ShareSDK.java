/*
 * Stand-in for the ShareSDK sign-in and sharing service (stubs/): not rebuilt.
 * Hands out one Platform per name.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<>();

    public static synchronized void initSDK(Context context) {
        if (platforms.isEmpty()) {
            platforms.put(Wechat.NAME, new Wechat());
            platforms.put(WechatMoments.NAME, new WechatMoments());
        }
    }

    public static synchronized Platform getPlatform(String name) {
        return platforms.get(name);
    }
}
