/*
 * Stand-in for the ShareSDK sign-in and sharing service (stubs/): not rebuilt.
 * Nobody is signed in, so showUser reports onError, unless a test's own call to
 * setSignedInUser gave the profile that the platform's app would hand over.
 * share keeps the parameters and reports onComplete.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;
    private HashMap<String, Object> signedInUser;
    private ShareParams lastShare;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** The stand-in stores no account between calls, so there is nothing to remove. */
    public void removeAccount() {
    }

    public void showUser(String account) {
        if (signedInUser == null) {
            listener.onError(this, ACTION_USER_INFOR, new Throwable(getName() + ": nobody is signed in"));
        } else {
            listener.onComplete(this, ACTION_USER_INFOR, new HashMap<>(signedInUser));
        }
    }

    /**
     * Records the parameters and calls onComplete at once, on the calling thread, with an empty
     * map. ShareSDK's platform instead hands the content to the platform's app and reports back
     * asynchronously.
     */
    public void share(ShareParams params) {
        lastShare = params;
        listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
    }

    /** For tests only: the profile the platform's app hands over on sign-in. */
    public void setSignedInUser(HashMap<String, Object> profile) {
        signedInUser = profile;
    }

    public ShareParams getLastShare() {
        return lastShare;
    }

    public static class ShareParams {
        private String title;
        private String imageUrl;
        private String url;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        @Override
        public String toString() {
            return "type " + shareType + ", title " + title + ", url " + url + ", image " + imageUrl;
        }
    }
}
