package com.pelreno.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.pelreno.app.standardtemplate.model.TemplateConfigJson;
import com.quaveren.sxvideoengine.SXTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileUtils {

    // Template config file name
    private static final String CONFIG_FILE_NAME = "ve.json";
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(".mp4", ".mov", ".m4v", ".3gp", ".avi", ".mkv", ".webm", ".flv", ".wmv", ".ts");

    public static class VideoInfo {
        public int width;
        public int height;
    }

    /**
     * Finds the folder holding the template config file (the folder itself or a subfolder); null when there is none.
     */
    public static String findTemplateFolder(File folder) {
        if (new File(folder, CONFIG_FILE_NAME).isFile()) return folder.getPath();
        File[] children = folder.listFiles(File::isDirectory);
        if (children == null) return null;
        for (File child : children) {
            String path = findTemplateFolder(child);
            if (path != null) return path;
        }
        return null;
    }

    /**
     * Reads the template config; null when it cannot be read.
     */
    public static TemplateConfigJson readConfigJson(File folder) {
        try {
            String content = readJsonFromFile(new File(folder, CONFIG_FILE_NAME));
            return new TemplateConfigJson(content, SXTemplate.ConfigType.kJsonString, folder.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readJsonFromFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Copies a file and returns the target path.
     */
    public static String copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src)) {
            copy(in, new File(dst));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dst;
    }

    private static void copy(InputStream in, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        }
    }

    public static boolean ifVideo(String path) {
        return VIDEO_EXTENSIONS.contains(getExtension(path).toLowerCase(Locale.ROOT));
    }

    /**
     * The extension with its dot, such as ".jpg"; "" when there is none.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * Duration (milliseconds); 0 when it cannot be read.
     */
    public static int getLocalAudioDuration(String path) {
        return (int) getLocalVideoDuration(path);
    }

    public static long getLocalVideoDuration(String path) {
        String duration = extract(path, MediaMetadataRetriever.METADATA_KEY_DURATION)[0];
        return duration == null ? 0 : Long.parseLong(duration);
    }

    public static VideoInfo getLocalVideoInfo(String path) {
        String[] values = extract(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        VideoInfo info = new VideoInfo();
        info.width = values[0] == null ? 0 : Integer.parseInt(values[0]);
        info.height = values[1] == null ? 0 : Integer.parseInt(values[1]);
        // Portrait video: swap width and height
        if ("90".equals(values[2]) || "270".equals(values[2])) {
            int width = info.width;
            info.width = info.height;
            info.height = width;
        }
        return info;
    }

    private static String[] extract(String path, int... keys) {
        String[] values = new String[keys.length];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            for (int i = 0; i < keys.length; i++) values[i] = retriever.extractMetadata(keys[i]);
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Copies the uri's content to the cache directory and returns the local path; null on failure.
     */
    public static String copyUriFile(Context context, Uri uri, String extension) {
        File file = new File(context.getExternalCacheDir(), System.currentTimeMillis() + "." + extension);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            copy(in, file);
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFileName(Uri uri, Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return uri.getLastPathSegment();
    }
}
