/*
 * Copies bundled assets to the file system. copyDirFromAssets recurses, treating a path with a
 * non-empty listing as a directory and anything else as a file to copy. IOExceptions are printed
 * and swallowed, so the caller gets no signal that a copy failed.
 */
package com.pelreno.app.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {

    public static void copyDirFromAssets(Context context, String assetsDir,String destDir) {
        try {
            String[] files = context.getAssets().list(assetsDir);
            // An empty asset directory lists no entries, so it also falls through to the file
            // copy, which fails to open it.
            if (files != null && files.length > 0) {
                File dirFile=new File(destDir);
                if(!dirFile.exists())
                    dirFile.mkdirs();
                for(String file:files) {
                    // An empty assetsDir means the asset root, so child paths get no leading
                    // separator there.
                    copyDirFromAssets(context, assetsDir.equals("") ? file : assetsDir + File.separator + file, destDir + File.separator + file);
                }
            }else{
                copyFileFromAssets(context, assetsDir, destDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyFileFromAssets(Context context, String assetsFileName,String destFileName) {
        try {

            // Copies in 1 KB chunks. The streams are closed only on success, because an exception
            // skips the close calls.
            InputStream is = context.getAssets().open(assetsFileName);
            FileOutputStream fos = new FileOutputStream(destFileName);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取 buffer字节
                fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
            }
            fos.flush();// 刷新缓冲区
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
