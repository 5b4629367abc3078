/*
 * Opens the system package installer for an APK given as a path or URI string. The path is first
 * stored in MainActivity.pendingApkPath and stays there on every early return, including the jump
 * to the unknown-sources settings page; it is cleared only after the installer activity starts.
 * File URIs are turned into content URIs through FileProvider before they are handed to another
 * app.
 */
package com.alvofen.daohang;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public final class ApkInstallTask implements Runnable {
    public final MainActivity.APKInstallerInterface apkInstallerInterface;
    public final String filePath;

    public ApkInstallTask(MainActivity.APKInstallerInterface apkInstallerInterface, String filePath) {
        this.apkInstallerInterface = apkInstallerInterface;
        this.filePath = filePath;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            Uri uri = Uri.parse(filePath);
            if (filePath != null && filePath.startsWith("file://")) {
                MainActivity.pendingApkPath = filePath.replace("file://", "");
            } else if (uri.getPath() != null) {
                MainActivity.pendingApkPath = uri.getPath();
            }
            // Only file-scheme URIs are converted; passing a raw file URI to another app is
            // rejected on newer Android versions.
            if (uri.getScheme() != null && uri.getScheme().equals("file")) {
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    if (!file.exists()) {
                        Log.e("APKInstallerNative", "文件不存在: ".concat(path));
                        return;
                    }
                    uri = FileProvider.getUriForFile(apkInstallerInterface.activity, apkInstallerInterface.activity.getPackageName() + ".fileprovider", file);
                }
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is set so the activity can start from this context, and the grant flags let
            // the installer read the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // On API 26 and later, an app without install permission is sent to settings, and no
            // installer is launched on this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.apkInstallerInterface.activity.getPackageManager().canRequestPackageInstalls()) {
                Log.w("APKInstallerNative", "需要开启'安装未知应用'权限");
                Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                settingsIntent.setData(Uri.parse("package:" + this.apkInstallerInterface.activity.getPackageName()));
                this.apkInstallerInterface.activity.startActivity(settingsIntent);
                Log.w("APKInstallerNative", "已跳转授权页，等待用户返回后自动继续安装。pendingApkFilePath=" + MainActivity.pendingApkPath);
                return;
            }
            // When no app can handle the intent, the method returns and the pending path is kept.
            if (intent.resolveActivity(this.apkInstallerInterface.activity.getPackageManager()) == null) {
                Log.e("APKInstallerNative", "没有应用可以处理安装 Intent");
                return;
            }
            this.apkInstallerInterface.activity.startActivity(intent);
            MainActivity.pendingApkPath = null;
        } catch (Exception e) {
            Log.e("APKInstallerNative", "打开安装器失败", e);
        }
    }
}
