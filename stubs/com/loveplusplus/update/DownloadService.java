/*
 * Replacement for the update library's DownloadService (stubs/), which no registry
 * serves: downloads the `url` extra, checks it against the `md5` extra and, when
 * they match, opens the package installer on the file; a mismatch deletes it.
 */
package com.loveplusplus.update;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Saves under the URL's last path segment in the app's external downloads folder, else its files
 * folder; hashes while streaming, compares 32 zero-padded hex digits ignoring case, and any
 * exception also deletes the file.
 */
public class DownloadService extends IntentService {
    private static final String TAG = "DownloadService";

    public DownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String md5 = intent.getStringExtra("md5");
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File apk = new File(dir != null ? dir : getFilesDir(), Uri.parse(url).getLastPathSegment());
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
            }
            String actual = String.format("%032x", new BigInteger(1, digest.digest()));
            if (!actual.equalsIgnoreCase(md5)) {
                Log.w(TAG, "md5 " + actual + " does not match " + md5);
                apk.delete();
                return;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (Exception e) {
            Log.e(TAG, "download of " + url + " failed", e);
            apk.delete();
        }
    }
}
