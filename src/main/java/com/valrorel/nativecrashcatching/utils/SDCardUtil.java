/*
 * Shared file helpers for crash logs: picking the storage folder, reading a whole file as UTF-8,
 * writing or appending text, and deleting non-empty files. It is one eager singleton with no
 * state. Every method catches its own errors and returns "", false or nothing instead of throwing.
 */
package com.valrorel.nativecrashcatching.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

public class SDCardUtil {
    private static final String TAG = "[SDCardUtil]:";

    private static final SDCardUtil instance=new SDCardUtil();

    /**
     * 获取sdCard上app内容文件夹地址
     */
    public String getAppPath(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable: the app's
        // internal files folder is used then.
        File dir = context.getExternalFilesDir("");
        return (dir != null ? dir : context.getFilesDir()).toString();
    }

    /**
     * 获得崩溃日志内容
     */
    public String getCrashContent(File crashLogFile) {
        // Returned unchanged, as "", when the file is missing or the read fails.
        String contentStr="";


        if (!crashLogFile.exists()) {

            LogUtil.d(TAG + "getSDCardCrashContent " + crashLogFile + " not exists");
            return contentStr;
        }

        try (FileInputStream inputStream = new FileInputStream(crashLogFile)) {

            // The buffer is sized from available() and filled with a single read, then decoded as
            // UTF-8. Any failure returns "", and the stream is closed on every path.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);

            contentStr = new String(bytes, StandardCharsets.UTF_8);

        }catch (Throwable e){
            e.printStackTrace();
        }

        return contentStr;
    }

    /**
     * 写入崩溃内容
     */
    public void writerCrashContent(Context context, String fileName, String content, boolean isAppend) {
        try {
            // The path is built the same way as in `NativeCrashCatching`; `FileWriter` creates the
            // file when it is missing, and `isAppend` false replaces the old content.
            File file = new File(getAppPath(context) + "/" + fileName);

            LogUtil.d(TAG + "writerVrashContent:" + getAppPath(context) + "/" + fileName);

            try (FileWriter fileWriter = new FileWriter(file, isAppend)) {
                fileWriter.write(content);
            }


        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * 写入崩溃内容
     */
    public void writerCrashContent(File file,String content,boolean isAppend){
        // Logging is the only effect of a missing file here; the write still goes ahead and
        // creates it.
        if (!file.exists()){
            LogUtil.d(TAG+"writerCrashContent,file not exists");
        }

        try (FileWriter fileWriter = new FileWriter(file, isAppend)) {
            fileWriter.write(content);

        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * 删除sdcard指定文件，空文件不删除
     */
    public boolean delSDCard(File file){
        // Returns true only when a file with content is actually deleted.
        if (!file.exists()){
            LogUtil.d(TAG + "delSDCard," +file+ " not exists");
            return false;
        }

        try {
            // A zero-length file is kept and the method falls through to return false.
            if (file.length() != 0) {
                boolean deleteType = file.delete();

                LogUtil.d(TAG + "delSDCard,delType:" +deleteType);
                return deleteType;
            }

        }catch (Throwable e){
            e.printStackTrace();
        }

        return false;
    }

    public static SDCardUtil getInstance(){
        return instance;
    }

}
