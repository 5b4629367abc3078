/*
 * Runs one of two jobs chosen by mode: mode 0 downloads a URL into a ".part" file in the
 * activity's files directory and then moves it onto the target file, while any other mode closes a
 * popup level and may run a menu item's action. The fields are typed Object and cast differently
 * per mode, so the constructor arguments must match the types that mode expects. In mode 0, every
 * exit from the download's try block, including the early returns, ends by clearing the owner's
 * apkDownloading flag.
 */
package com.alvofen.daohang;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import menu.CascadingPopup;
import menu.MenuItemEntry;
import menu.MenuModel;
import menu.PopupLevel;

import widget.HoverHandler;

public final class ApkDownloadTask implements Runnable {
    /**
     * In mode 0, owner is a MainActivity, apkUrl a String URL, fileName the base name of the part
     * file and apkFile the destination File; in other modes, owner is a HoverHandler, apkUrl a
     * MenuItemEntry, fileName a PopupLevel and apkFile a MenuModel.
     */
    public final Object apkFile;
    public final Object apkUrl;
    public final Object fileName;
    public final int mode;
    public final Object owner;

    public ApkDownloadTask(Object owner, Object fileName, Object apkUrl, Object apkFile, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.fileName = fileName;
        this.apkUrl = apkUrl;
        this.apkFile = apkFile;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0: {
                // For a fileName of "app" the data goes to "app.part", so a partial download never
                // overwrites apkFile directly.
                File file = new File(((MainActivity) this.owner).getFilesDir(), this.fileName + ".part");
                HttpURLConnection connection = null;
                InputStream input = null;
                FileOutputStream output = null;
                try {
                    connection = (HttpURLConnection) new URL((String) this.apkUrl).openConnection();
                    // The connect timeout is 15 s, and the read timeout of 60 s limits each wait
                    // for data, not the whole transfer.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(60000);
                    connection.setRequestMethod("GET");
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // Only 2xx codes continue; a 404 or a 304 logs the code and returns, and the
                    // finally block still resets the flag.
                    if (responseCode < 200 || responseCode >= 300) {
                        Log.e("MainActivity", "后台下载失败，HTTP=" + responseCode);
                        return;
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                    input = connection.getInputStream();
                    output = new FileOutputStream(file, false);
                    byte[] buffer = new byte[8192];
                    while (true) {
                        // Copies in 8 KB chunks until read reports end of stream with -1.
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        } else {
                            output.write(buffer, 0, read);
                        }
                    }
                    output.flush();
                    // An empty body aborts before apkFile is touched; the empty part file stays
                    // until the next download deletes it.
                    if (file.length() <= 0) {
                        Log.e("MainActivity", "后台下载完成但文件为空");
                        return;
                    }
                    // The old target is deleted first because renameTo's behaviour with an
                    // existing destination depends on the platform.
                    if (((File) this.apkFile).exists()) {
                        ((File) this.apkFile).delete();
                    }
                    // If the copy fails, its own finally still closes both streams and deletes the
                    // part file, and the exception reaches the outer catch.
                    if (!file.renameTo((File) this.apkFile)) {
                        // Fall back to copying the part file when the rename fails
                        FileInputStream copyInput = null;
                        FileOutputStream copyOutput = null;
                        try {
                            copyInput = new FileInputStream(file);
                            copyOutput = new FileOutputStream((File) this.apkFile, false);
                            byte[] copyBuffer = new byte[8192];
                            while (true) {
                                int read = copyInput.read(copyBuffer);
                                if (read == -1) {
                                    break;
                                } else {
                                    copyOutput.write(copyBuffer, 0, read);
                                }
                            }
                            copyOutput.flush();
                        } finally {
                            if (copyInput != null) {
                                try {
                                    copyInput.close();
                                } catch (IOException exception) {
                                }
                            }
                            if (copyOutput != null) {
                                try {
                                    copyOutput.close();
                                } catch (IOException exception) {
                                }
                            }
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    // Errors are only logged, so callers learn of a failure only through the
                    // missing apkFile.
                    Log.e("MainActivity", "后台下载 APK 异常", e);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException exception) {
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException exception) {
                        }
                    }
                    if (connection != null) {
                        // The flag is reset last, after all streams and the connection are
                        // released.
                        connection.disconnect();
                    }
                    ((MainActivity) this.owner).apkDownloading = false;
                }
                break;
            }
            default:
                CascadingPopup popup = ((HoverHandler) this.owner).popup;
                MenuItemEntry item = (MenuItemEntry) this.apkUrl;
                PopupLevel level = (PopupLevel) this.fileName;
                if (level != null) {
                    // closeImmediately is set only around this close(false) call and restored
                    // right after, so it affects only this close.
                    popup.closeImmediately = true;
                    level.menu.close(false);
                    popup.closeImmediately = false;
                }
                // The action runs only for an enabled item that has a submenu; a null level skips
                // the close but not this check.
                if (item.isEnabled() && item.hasSubMenu()) {
                    ((MenuModel) this.apkFile).performItemAction(item, null, 4);
                }
                break;
        }
    }
}
