package com.taptap.sdk.moment.legacy.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.taptap.sdk.moment.legacy.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePicker {

    private final static String TAG = "FilePicker";


    /**
     * Null until parsing succeeds, and stays null when the constructor's input is not valid JSON.
     * Holds only those of images, videos, title, desc and content that the input provided.
     */
    private JSONObject data;

    /**
     * Parse failures are printed and swallowed, so such an instance has null data and no
     * registered ids.
     */
    public FilePicker(String originData) {
        try {
            JSONObject json = new JSONObject(originData);
            parseData(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getData() {
        return data;
    }

    private void parseData(JSONObject originData) {
        if(originData == null) {
            return;
        }
        // Any exception inside stops processing and is printed, but data keeps the keys already
        // put: a failure in video_paths still leaves images in place but drops title, desc and
        // content.
        try {
            data = new JSONObject();
            if(originData.opt("image_paths")!= null) {
                JSONArray images = originData.getJSONArray("image_paths");
                JSONArray imageArray = new JSONArray();
                for (int i = 0; i < images.length(); i++) {
                    String path = images.getString(i);
                    JSONObject imageJSON = new JSONObject();
                    String id = generateId(path);
                    imageJSON.put("name", getFileName(path));
                    imageJSON.put("id", id);
                    imageJSON.put("type", getMimeTypeByPath(path));
                    imageJSON.put("path", generatePath(id));
                    imageJSON.put("size", getFileSize(path));
                    imageArray.put(imageJSON);
                }
                data.put("images", imageArray);
            }

            // Video ids land in the same pathMaps, so getFileData can read them, but
            // generateWebResponse only serves paths whose type contains "image".
            if(originData.opt("video_paths")!= null) {
                JSONArray videos = originData.getJSONArray("video_paths");
                JSONArray videoArray = new JSONArray();
                for (int i = 0; i < videos.length(); i++) {
                    String path = videos.getString(i);
                    JSONObject videoJSON = new JSONObject();
                    String id = generateId(path);
                    videoJSON.put("name", getFileName(path));
                    videoJSON.put("id", id);
                    videoJSON.put("type", getMimeTypeByPath(path));
                    videoJSON.put("path", generatePath(id));
                    videoJSON.put("size", getFileSize(path));
                    videoArray.put(videoJSON);
                }
                data.put("videos", videoArray);
            }

            // Text fields are copied only when present, and each is passed through
            // Utils.encodeToBase64 before being stored.
            if(originData.opt("title") != null) {
                data.put("title", Utils.encodeToBase64(originData.getString("title")));
            }
            if(originData.opt("desc") != null) {
                data.put("desc", Utils.encodeToBase64(originData.getString("desc")));
            }
            if(originData.opt("content") != null) {
                data.put("content", Utils.encodeToBase64(originData.getString("content")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the length in bytes cast to int, or 0 for a null or empty path, a missing file or an
     * error.
     */
    private int getFileSize(String path) {
        if(path == null || path.length() == 0) {
            return 0;
        }
        checkNull();
        File file = new File(path);
        try {
            if(file.exists()) {
                return (int) file.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    /*
     * Base64 of the last path segment
     * */
    private String getFileName(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        // With no slash, lastIndexOf gives -1, so the +1 keeps the whole path; "/a/b.png" yields
        // "b.png".
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        return Utils.encodeToBase64(fileName);
    }

    /*
     * Random id, registered to the path
     * */
    private String generateId(String path) {
        // A UUID without dashes, upper-cased, giving 32 hex characters. A fresh id is made on
        // every call, so the same path listed twice gets two ids.
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        checkNull();
        // Only an id not yet in the map is stored; on a collision the earlier path keeps the id.
        if(pathMaps.get(id) == null) {
            pathMaps.put(id, path);
        }

        return id;
    }

    /**
     * Returns null for a null or empty id, and also for an id that is not in pathMaps.
     */
    private String getPathById(String id) {
        checkNull();
        if(id == null || id.length() <= 0) {
            return null;
        }
        return pathMaps.get(id);
    }

    /**
     * Reads a chunk of the file registered under the id, Base64 encoded.
     * Falls back to the first registered file when the id is unknown.
     */
    public String getFileData(String id, int start, int length) {
        checkNull();
        String path = getPathById(id);
        if(path == null || path.length() == 0) {
            path = getPathById(pathMaps.keySet().iterator().next());
        }
        File file = new File(path);
        int fileSize = (int) file.length();
        // Clamps the read to the bytes left. With a 1000-byte file, start 900 and length 200, the
        // sum 1100 exceeds 1000, so actLength is 100; with start 0 it stays 200.
        int actLength = fileSize < (start + length) ? fileSize - start : length;
        try {
            byte[] buffer = new byte[actLength];
            Log.d("TestEncode"," start time = " + System.currentTimeMillis());
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
            // skip moves past the first start bytes, then a single read call copies up to
            // actLength bytes into the buffer.
            stream.skip(start);
            stream.read(buffer, 0, actLength);
            stream.close();

            // NO_WRAP keeps the result on one line; the 100 bytes from the example become 136
            // characters.
            String data = Base64.encodeToString(buffer, Base64.NO_WRAP);
            Log.d("TestEncode"," end time = " + System.currentTimeMillis());
            Log.d("TestEncode", data);

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while opening or reading the file ends here with null.
        return null;
    }

    /**
     * Maps id to file path for this instance only. It is created lazily by checkNull, and each
     * method that reads or writes it calls checkNull first, directly or through getPathById.
     */
    private HashMap<String, String> pathMaps;

    private void checkNull() {
        if(pathMaps == null) {
            pathMaps = new HashMap<>();
        }
    }

    public static JSONArray getFileValidPathArray(String[] paths, Context context) {
        if(paths == null || paths.length == 0) {
            return null;
        }

        List<String> pathList =new ArrayList<>();
        for (String s : paths) {
            String value = getFileValidPath(s, context);
            if(value != null && value.length() > 0) {
                pathList.add(value);
            } else {
                Log.e(TAG,"find invalid path = " + s);
            }
        }

        JSONArray array = new JSONArray();
        for (int i = 0; i < pathList.size(); i++) {
            array.put(pathList.get(i));
        }

        return array;
    }


    private static String getFileValidPath(String uriPath, Context context) {
        String path = "";
        // A leading slash is taken as a plain file path; anything else must parse as a uri that
        // has a scheme.
        if(uriPath.startsWith("/")) {
            path = uriPath;
        } else {
            Uri uri =Uri.parse(uriPath);
            if(uri == null || uri.getScheme() == null) {
                return null;
            }
            switch (uri.getScheme()) {
                case ContentResolver.SCHEME_FILE:
                    path = uri.getPath();
                    break;
                case ContentResolver.SCHEME_CONTENT:
                    path = getFileFromContentUri(uri, context);
                    break;
                // Other schemes leave path empty, which returns null below.
                default:
                    break;
            }
        }

        if(path == null || path.length() == 0) {
            return null;
        }

        File file = new File(path);
        // Rejects directories and missing files, which also filters out the non-existent paths
        // that getFileFromContentUri can return.
        if(file.exists() && file.isFile()) {
            return path;
        }
        return null;
    }

    /**
     * Looks only at the file name. The map returns null for an unknown extension, so callers get
     * "", null or a type string.
     */
    public static String getMimeTypeByPath(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(new File(path).getName());
    }


    /**
     * Tries, in order, the MediaStore DATA column, the uri's own path, and finally a copy into the
     * cache dir named after DISPLAY_NAME. A query lacking either column or any row returns "" with
     * no fallback, as does a null cursor.
     */
    private static String getFileFromContentUri(Uri contentUri, Context context) {
        if (contentUri == null) {
            return null;
        }
        File file = null;
        String filePath = null;
        String fileName = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(contentUri, filePathColumn, null, null, null);
        if (cursor != null) {
            if(cursor.getColumnIndex(filePathColumn[0])<0||cursor.getColumnIndex(filePathColumn[1])<0){
                if(!cursor.isClosed()){
                    cursor.close();
                }
                return "";
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return "";
            }
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (columnIndex >= 0)
                filePath = cursor.getString(columnIndex);
            int nameColumn = cursor.getColumnIndex(filePathColumn[1]);
            if (nameColumn >= 0)
                fileName = cursor.getString(nameColumn);
            cursor.close();
            // The DATA path is used only when it is non-empty and the file exists; otherwise the
            // uri's own path is tried.
            if(!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }
            if (file==null || !file.exists()) {
                filePath = contentUri.getPath();
                if(filePath!=null) {
                    file = new File(filePath);
                }
            }
            // Not readable as a file: copy the content into the cache dir
            if(file==null || !file.exists() || file.length()<=0 || TextUtils.isEmpty(filePath)){
                filePath = getPathFromInputStreamUri(context, contentUri, fileName);
            }

            // A null or empty result from the copy leaves file as it was, so the returned path may
            // not exist; getFileValidPath checks for that.
            if(!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }
        }
        // A null cursor leaves file null, which gives "".
        return file != null ? file.getAbsolutePath() : "";
    }


    /**
     * Copies the content behind the uri into a cache file and returns its path.
     */
    private static String getPathFromInputStreamUri(Context context, Uri uri, String fileName) {
        // A uri without an authority, or any failure while opening or copying, yields null. Once
        // opened, the input stream is closed in every case.
        InputStream inputStream = null;
        String filePath = null;
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = createTemporalFileFrom(context,inputStream, fileName);
                filePath = file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        return filePath;
    }

    /**
     * Copies the stream in 8 KiB chunks to a cache file named after the last segment of fileName
     * and returns that file, or returns null for a null stream. Two picks with the same display
     * name share, and overwrite, one cache file.
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName) throws IOException {
        File targetFile = null;
        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];
            // keep only the last segment so the name cannot leave the cache dir
            targetFile = new File(context.getCacheDir(), new File(fileName).getName());
            if (targetFile.exists()) {
                targetFile.delete();
            }
            OutputStream outputStream = new FileOutputStream(targetFile);
            try {
                // read returns -1 at the end of the stream, and each write covers only the bytes
                // actually read.
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return targetFile;
    }


    /**
     * URL_SAFE uses - and _ in place of + and /, NO_WRAP drops line breaks, and padding is kept,
     * so "hi" becomes "aGk=".
     */
    public String encodeBase64(String str) {
        if(str == null) {
            return null;
        }
        return Base64.encodeToString(str.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Shared by generatePath, which builds the entry paths, and generateWebResponse, which
     * recognises them.
     */
    private final String PREFIX_RESOURCE = "moment://";

    /**
     * Serves registered images for moment:// urls; other urls get null.
     */
    public WebResourceResponse generateWebResponse(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return null;
            }
            // The prefix may appear anywhere in the url, not only at its start.
            if(!url.contains(PREFIX_RESOURCE)) {
                return null;
            }

            String id = uri.getAuthority();
            String path = getPathById(id);
            if(path == null) {
                return null;
            }
            String type = getMimeTypeByPath(path);
            // Only paths whose MIME type contains "image" are served, so a null type or a video
            // type returns null.
            if(type==null||!type.contains("image")) {
                return null;
            }
            File file = new File(path);
            try {
                // The opened stream is handed to the WebResourceResponse, with "UTF-8" given as
                // its encoding.
                InputStream is = new FileInputStream(file);
                return new WebResourceResponse(type, "UTF-8", is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String generatePath(String id) {
        return PREFIX_RESOURCE + id;
    }

    private String encodeString(String origin) {
        if(origin == null || origin.length() == 0) {
            return "";
        }
        try {
            return URLEncoder.encode(new String(origin.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

}
