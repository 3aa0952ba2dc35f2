/*
 * One constant for each game activity lifecycle call a LifecycleEvent reports.
 */
package com.brirator.core.constant;

public enum LifecycleEventType {
    onGameActivityCreate, onGameActivityResume, onGameActivityPause, onGameActivityStop,
    onGameActivityDestroy, onGameActivityResult
}
