/*
 * Reads, rewrites and deletes the native crash log `native_<appId>.log`, which sits in the folder
 * `SDCardUtil.getAppPath` returns, and passes that folder and the appId to `CrashCatching` at
 * init. One eagerly created instance is shared, and `init` must run first because every file
 * method builds its path from the stored context. `getNativeCrashArray` splits the log into
 * separate records, which `CrashCatchingSDK.getErrStack` returns to callers. Read and write
 * failures are printed and swallowed, so callers get empty results rather than exceptions.
 */
package com.valrorel.nativecrashcatching.flowcrash;

import android.content.Context;
import android.text.TextUtils;

import com.valrorel.nativecrashcatching.utils.LogUtil;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeCrashCatching {
    private static final String TAG = "[NativeCrashCatching]:";

    private static NativeCrashCatching instance=new NativeCrashCatching();

    /**
     * Null until init is called; every method below that resolves the log path reads it.
     */
    private Context context;
    private DateFormat formatter= new SimpleDateFormat("yyyy-MM-dd");

    public void init(Context context,String fileDir,String appId){
        this.context=context;

        CrashCatching.init(fileDir, appId);
    }

    public void die(){
        CrashCatching.die();
    }


    /**
     * 删除native本地崩溃日志文件
     */
    public void delNativeCrashFile(String appId){
        formatter.format(new Date());
        // For appId "abc" the file is `<appPath>/native_abc.log`; the same name is built in each
        // method, so a change must be made in all four.
        String nativeFileName ="native"+"_"+appId+".log";


        File nativeCrashFile = new File(SDCardUtil.getInstance().getAppPath(context) +"/"+ nativeFileName);

        // `delSDCard` leaves a missing or zero-length file in place and returns false; only the
        // boolean result is logged.
        boolean delF = SDCardUtil.getInstance().delSDCard(nativeCrashFile);
        LogUtil.d("delNF:"+delF);
    }

    /**
     * native错误堆栈获取
     */
    public String getNativeCrashFileContent(String appId){
        formatter.format(new Date());

        String nativeFileName ="native"+"_"+appId+".log";

        File nativeCrashFile = new File(SDCardUtil.getInstance().getAppPath(context) +"/"+ nativeFileName);

        // Stays "" when the read throws, and `getCrashContent` itself returns "" for a missing
        // file.
        String resultStr = "";
        try {
            resultStr = SDCardUtil.getInstance().getCrashContent(nativeCrashFile);
        }catch (Throwable e){
            e.printStackTrace();
        }

        return resultStr;
    }

    /**
     * native错误堆栈写入
     */
    public void writerNativeCrashContent(String appId,String appendStr,boolean isAppend){
        formatter.format(new Date());


        String nativeFileName ="native"+"_"+appId+".log";
        File nativeCrashFile = new File(SDCardUtil.getInstance().getAppPath(context) +"/"+ nativeFileName);

        // This method never creates the log, so writes are dropped until the file already exists.
        if (!nativeCrashFile.exists()){
            LogUtil.d(TAG + "writerNativeCrashToSDCard ,"+nativeCrashFile+" is not exists");
            return;
        }

        try {
            SDCardUtil.getInstance().writerCrashContent(nativeCrashFile,appendStr,isAppend);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * 将本地错误堆栈转成数组
     */
    public ArrayList<String> getNativeCrashArray(String appId){
        ArrayList<String> resultStrArray =new ArrayList<>();

        formatter.format(new Date());

        String nativeFileName ="native"+"_"+appId+".log";
        File nativeCrashFile = new File(SDCardUtil.getInstance().getAppPath(context) +"/"+ nativeFileName);

        // A missing or empty file gives an empty list, not null, so callers can call `toString` on
        // the result safely.
        if (!nativeCrashFile.exists()){
            LogUtil.d(TAG + "nativeCrashFile "+nativeCrashFile + " not exits");
            return resultStrArray;
        }

        try {
            String fileContent = SDCardUtil.getInstance().getCrashContent(nativeCrashFile);

            if (TextUtils.isEmpty(fileContent)){
                LogUtil.d(TAG + "getSDCardNativeCrashArray  fileContent is Empty");
                return resultStrArray;
            }

            // The lazy `[\s\S]*?` stops at the first closing fence, so each `@#$---` … `---@#$`
            // block, newline-terminated, becomes its own element with the fences kept; text
            // outside any block is ignored. Two blocks give two entries.
            Pattern compile = Pattern.compile("@#\\$---\n" + "[\\s\\S]*?" + "---@#\\$\n");
            Matcher matcher = compile.matcher(fileContent);
            while (matcher.find()) {
                resultStrArray.add(matcher.group());
            }


        }catch (Throwable e){
            e.printStackTrace();
        }

        return resultStrArray;
    }

    public static NativeCrashCatching getInstance(){
        return instance;
    }

}
