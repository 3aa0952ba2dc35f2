/*
 * Bus message reporting one lifecycle call of the game's activity, with the activity it happened
 * on; SdkEventManager reads it to track the current activity. The codes and data matter for
 * onGameActivityResult.
 */
package com.brirator.core.event;

import android.app.Activity;
import android.content.Intent;

import com.brirator.core.constant.LifecycleEventType;

public class LifecycleEvent {

    private final LifecycleEventType lifecycleEventType;
    private final Activity activity;
    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    public LifecycleEvent(LifecycleEventType lifecycleEventType, Activity activity) {
        // The short form zeroes both codes and leaves data null, for every type except an activity
        // result.
        this(lifecycleEventType, activity, 0, 0, null);
    }

    public LifecycleEvent(LifecycleEventType lifecycleEventType, Activity activity, int requestCode, int resultCode, Intent data) {
        this.lifecycleEventType = lifecycleEventType;
        this.activity = activity;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public LifecycleEventType getLifecycleEventType() {
        return lifecycleEventType;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
