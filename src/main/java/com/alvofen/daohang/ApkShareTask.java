/*
 * Shares an APK through the system chooser with an ACTION_SEND intent carrying the file as a
 * stream plus a fixed text and subject. File URIs are converted to content URIs as in the install
 * task, and other schemes are passed on unchanged.
 */
package com.alvofen.daohang;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public final class ApkShareTask implements Runnable {
    public final MainActivity.APKInstallerInterface apkInstallerInterface;
    public final String filePath;

    public ApkShareTask(MainActivity.APKInstallerInterface apkInstallerInterface, String filePath) {
        this.apkInstallerInterface = apkInstallerInterface;
        this.filePath = filePath;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            Uri uri = Uri.parse(filePath);
            // A file URI whose file is missing stops the share; a URI with no path skips
            // conversion and is sent as parsed.
            if (uri.getScheme() != null && uri.getScheme().equals("file")) {
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    if (!file.exists()) {
                        Log.e("APKInstallerNative", "文件不存在: " + path);
                        return;
                    } else {
                        uri = FileProvider.getUriForFile(apkInstallerInterface.activity, apkInstallerInterface.activity.getPackageName() + ".fileprovider", file);
                    }
                }
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("application/vnd.android.package-archive");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.putExtra("android.intent.extra.TEXT", "推荐一款好用的佛教念诵应用《佛教念诵合集》");
            intent.putExtra("android.intent.extra.SUBJECT", "佛教念诵合集");
            // The read grant lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The check uses the inner SEND intent, so the chooser opens only when at least one
            // target exists.
            if (intent.resolveActivity(this.apkInstallerInterface.activity.getPackageManager()) == null) {
                Log.e("APKInstallerNative", "没有应用可以处理分享 Intent");
                return;
            }
            Intent createChooser = Intent.createChooser(intent, "分享应用");
            // NEW_TASK is added to the chooser because it is the intent actually started; the
            // flags on the inner intent do not apply to it.
            createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.apkInstallerInterface.activity.startActivity(createChooser);
        } catch (Exception e) {
            Log.e("APKInstallerNative", "分享失败", e);
        }
    }
}
