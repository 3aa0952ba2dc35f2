/*
 * Gates Android logging under one fixed tag. A message is written when the constant for its level
 * is at or above `LOG_LEVEL`. The threshold starts at -255, so every level passes, and
 * `disableLog` raises it to 0xFF, above every message level.
 */
package com.valrorel.nativecrashcatching.utils;

import android.util.Log;

public class LogUtil {
    /**
     * 日志输出级别ALL
     */
    private static final int LEVEL_ENABLE = -255;
    /**
     * 日志输出级别INFO
     */
    private static final int LEVEL_INFO = 0;
    /**
     * 日志输出级别DEBUG
     */
    private static final int LEVEL_DEBUG = 0x10;
    /**
     * 日志输出级别WARNING
     */
    private static final int LEVEL_WARNING = 0x20;
    /**
     * 日志输出级别ERROR
     */
    private static final int LEVEL_ERROR = 0x30;
    /**
     * 日志输出级别NONE
     */
    private static final int LEVEL_DISABLE = 0xFF;

    /**
     * Log标签
     */
    private static final String TAG = "FLOW_CRASH_OS";
    /**
     * 日志输出等级
     */
    private static int LOG_LEVEL = LEVEL_ENABLE;

    /**
     * 输出INFO等级日志
     *
     * @param msg 日志内容
     */
    public static void i(String msg) {
        // With the default threshold this passes, since 0 >= -255.
        if (LEVEL_INFO >= LOG_LEVEL) {
            Log.i(TAG, msg);
        }
    }

    /**
     * 输出DEBUG等级日志
     *
     * @param msg 日志内容
     */
    public static void d(String msg) {
        if (LEVEL_DEBUG >= LOG_LEVEL) {
            Log.d(TAG, msg);
        }
    }

    /**
     * 输出WARNING等级日志
     *
     * @param msg 日志内容
     */
    public static void w(String msg) {
        if (LEVEL_WARNING >= LOG_LEVEL) {
            Log.w(TAG, msg);
        }
    }

    /**
     * 输出ERROR等级日志
     *
     * @param msg 日志内容
     */
    public static void e(String msg) {
        if (LEVEL_ERROR >= LOG_LEVEL) {
            Log.e(TAG, msg);
        }
    }

    /**
     * 禁用日志
     */
    public static void disableLog() {
        // 255 exceeds the highest message level, 0x30 (48), so every later call writes nothing.
        LOG_LEVEL = LEVEL_DISABLE;
    }
}
