/*
 * Wraps EventBus's default instance. Loading the class registers one instance of itself, so
 * lifecycle events keep ContextUtil current. Stop events change nothing.
 */
package com.brirator.core.event;

import com.brirator.core.constant.LifecycleEventType;
import com.brirator.core.util.ContextUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The SDK's event bus. It also keeps ContextUtil's current activity from each LifecycleEvent.
 */
public class SdkEventManager {

    static {
        // Runs once, on the first use of the class, so the tracking starts with the first register
        // or postEvent call.
        EventBus.getDefault().register(new SdkEventManager());
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void postEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    // Highest priority, so the current activity is set before other subscribers see the event.
    @Subscribe(threadMode = ThreadMode.MAIN, priority = Integer.MAX_VALUE)
    public void onLifecycleEvent(LifecycleEvent event) {
        if (event.getActivity() == null || event.getLifecycleEventType() == LifecycleEventType.onGameActivityStop) {
            return;
        }
        if (event.getLifecycleEventType() != LifecycleEventType.onGameActivityDestroy) {
            ContextUtil.setCurrentActivity(event.getActivity());
        } else if (ContextUtil.getCurrentActivity() == event.getActivity()) {
            // Reached only for destroy. The slot is cleared only when the destroyed activity is
            // still the current one, so a late destroy of an older activity can't wipe a newer
            // one.
            ContextUtil.setCurrentActivity(null);
        }
    }
}
