/*
 * Gathers device and memory facts for crash data: a display name built from build constants, the
 * CPU ABI, and memory figures as readable text. It is a stateless singleton whose `getInstance`
 * ignores its context argument. `getDeviceName` is the part `CrashCatchingSDK.init` uses to fill a
 * blank device name.
 */
package com.valrorel.nativecrashcatching.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

public class DevicesUtils {
    private static DevicesUtils ourInstance = new DevicesUtils();
    private DevicesUtils() {
    }
    public static DevicesUtils getInstance(Context context) {
        return ourInstance;
    }
    public String getABI(){
        String CPU_ABI = Build.CPU_ABI;//获取设备ABI
        return CPU_ABI;
    }
    /**
     * The prefix test is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme X1",
     * and model "X1" gives "Acme X1" through the else branch.
     */
    public String getDeviceName(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Only the first character is upper-cased; null or empty gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * Integer division truncates to whole MB, for example 3221225472 bytes gives 3072; the second
     * line repeats both figures with unit letters from `Formatter`.
     */
    private String getMemoryInfo(Activity ac) {
        ActivityManager am = (ActivityManager)ac.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();//获得存储信息实例
        am.getMemoryInfo(memoryInfo);//将内存信息放到实例中
        return "可用RAM:" + memoryInfo.availMem/1024/1024 + "MB,"
        + ("总RAM:" + memoryInfo.totalMem/1024/1024) + "MB\r\n"
        + ("" + Formatter.formatFileSize(ac, memoryInfo.availMem) + ",") //Formatter.formatFileSize返回的是带字母的大小
        + Formatter.formatFileSize(ac, memoryInfo.totalMem);
    }
    /**
     * Reports the heap limit, the heap reserved so far and the free part of it, in fractional MB,
     * and also prints each value to standard output.
     */
    public static String  getAppMemoryInfo() {
        float maxMemory = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        float totalMemory = (float) (Runtime.getRuntime().totalMemory() * 1.0 /
                (1024 * 1024));
        float freeMemory = (float) (Runtime.getRuntime().freeMemory() * 1.0 /
                (1024 * 1024));
        System.out.println("maxMemory: " + maxMemory);
        System.out.println("totalMemory: " + totalMemory);
        System.out.println("freeMemory: " + freeMemory);
        return "\n最大分配内存："+maxMemory+"MB\n当前app分配内存："+totalMemory
        +"MB\n剩余内存："+freeMemory+"MB";
    }
}
