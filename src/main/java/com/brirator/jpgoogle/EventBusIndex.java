/*
 * Maps each subscriber class to its event-handling methods, so EventBus can register them from
 * this table instead of scanning the classes by reflection. The static block fills the map once
 * for the login, init and payment managers, and getSubscriberInfo only reads it.
 */
package com.brirator.jpgoogle;

import com.brirator.core.event.AdsEventsEvent;
import com.brirator.core.event.AppReviewEvent;
import com.brirator.core.event.ExitGameEvent;
import com.brirator.core.event.LifecycleEvent;
import com.brirator.core.event.SplashEvent;
import com.brirator.core.event.UIViewEvent;
import com.brirator.core.event.UpdateRoleInfoEvent;
import com.brirator.task.init.bean.ReqInitEvent;
import com.brirator.task.init.bean.ReqInitResultEvent;
import com.brirator.task.login.bean.SdkAccountEvent;
import com.brirator.task.zhifu.bean.SdkPayEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Written only in the static initializer, so every lookup sees the complete map and nothing
     * changes it afterwards.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Method names and event types must match the @Subscribe methods exactly, because EventBus
        // finds them by name at registration. The true flag tells EventBus to check superclasses
        // for subscriber info as well.
        putIndex(new SimpleSubscriberInfo(JPLoginManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("loginRequest", SdkAccountEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("uiViewAction", UIViewEvent.class),
        }));

        // Entries without a ThreadMode use POSTING. So trackEventEvent here, like uiViewAction
        // above, runs on whatever thread posted the event, matching its bare @Subscribe.
        putIndex(new SimpleSubscriberInfo(JPInitManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("appLifecycle", LifecycleEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("splashEvent", SplashEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("requestInit", ReqInitEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("initResult", ReqInitResultEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("roleInfo", UpdateRoleInfoEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("trackEventEvent", AdsEventsEvent.class),
            new SubscriberMethodInfo("appPingfen", AppReviewEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("gameExit", ExitGameEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(JPZhifuManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("createOrder", SdkPayEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * Keyed by subscriber class, so a second entry for the same class would replace the first.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A null result for an unlisted class makes EventBus fall back to finding that class's
        // methods by reflection.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
