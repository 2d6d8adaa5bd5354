/*
 * Downloads an image URL to a file and reports the result to a SaveImageCallback. download moves
 * the work to a pool thread, saveImageToFile opens the HTTP stream, and writeToFile copies it into
 * a temporary file in the media directory. renameFile then gives that file a name ending in a
 * suffix read from its header bytes. Every outcome goes through notifyResult, which runs the
 * callback via Async.runOnUIThread.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.taptap.sdk.moment.legacy.entity.ImageSuffix;
import com.taptap.sdk.moment.legacy.exception.NetworkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class NetSaveImageHelper {

    /**
     * Connect timeout in milliseconds; no read timeout is set, so a stalled transfer is bounded
     * only by the platform.
     */
    public static final int CONNECTION_TIMEOUT = 6000;

    private static final String MEDIA_DIR = "Moment_Media";

    /**
     * Runs on a pool thread. If opening the connection or its stream fails, the error is printed
     * and (false, null) is reported to the callback.
     */
    public static void download(Context context, String urlStr, SaveImageCallback callback) {
        Async.runOnPool(new Runnable() {
            @Override
            public void run() {
                try {
                    saveImageToFile(context, urlStr, callback);
                } catch (IOException | NetworkException e) {
                    e.printStackTrace();
                    notifyResult(callback, false, null);
                }
            }
        });
    }

    /**
     * No request method is set, so HttpURLConnection uses its default GET; caching is disabled so
     * each call fetches the bytes again.
     */
    private static HttpURLConnection createDownloadImageUrlConnection(String imageUrl) throws IOException, NetworkException {
        URL url = new URL(imageUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        return urlConnection;
    }


    private static void saveImageToFile(Context context, String url, SaveImageCallback callback) throws IOException, NetworkException {
        HttpURLConnection urlConnection = createDownloadImageUrlConnection(url);
        // getInputStream performs the request; an HTTP error status makes it throw IOException,
        // which download turns into a false result.
        InputStream stream = urlConnection.getInputStream();
        writeToFile(context, stream, url, callback);
    }


    /**
     * Errors in here are caught locally and reported as (false, null), so they never reach the
     * catch in download.
     */
    private static void writeToFile(Context context, InputStream stream, String url, SaveImageCallback callback) {
        File dir = constructorMediaFileDir(context);
        byte[] buffer = new byte[1024];
        int len = 0;
        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;
        try {
            // The temp name is derived from the URL, so downloading the same URL again writes over
            // the same temp file.
            File tempFile = new File(dir, Utils.encodeToBase64(url));
            fileOutputStream = new FileOutputStream(tempFile);
            while ((len = stream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
                fileOutputStream.flush();
            }
            fileInputStream = new FileInputStream(tempFile);
            File destFile = renameFile(tempFile, fileInputStream);
            // Success is judged by whether the renamed file exists, which also catches a rename
            // that did not take place.
            notifyResult(callback, destFile.exists(), destFile);
        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(callback, false, null);
        } finally {
            Utils.closeQuietly(fileOutputStream);
            Utils.closeQuietly(fileInputStream);
            Utils.closeQuietly(stream);
        }
    }

    private static void notifyResult(SaveImageCallback callback, final boolean result, final File file) {
        Async.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.callback(result, file);
            }
        });
    }


    /**
     * From Q on, the app-specific Pictures directory is used; before that, the root of external
     * storage. mkdir creates only the last level.
     */
    private static File constructorMediaFileDir(Context context) {
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "";
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        File dir = new File(path, MEDIA_DIR);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Reads up to the first 10 bytes to pick the extension. Example: temp path
     * ".../Moment_Media/N" with random 427 becomes ".../Moment_Media/N427" plus the suffix from
     * ImageSuffix.readType.
     */
    private static File renameFile(File file, FileInputStream fileInputStream) throws IOException {
        byte[] header = new byte[10];
        fileInputStream.read(header, 0, header.length);

        String filePath = file.getAbsoluteFile() + "" + new Random().nextInt(1000) + ImageSuffix.readType(header);
        File destFile = new File(filePath);
        file.renameTo(destFile);
        // Marks the temp path for removal when the VM exits, in case the rename left it behind.
        file.deleteOnExit();

        return destFile;
    }

}
