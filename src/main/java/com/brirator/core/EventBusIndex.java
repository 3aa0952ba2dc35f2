/*
 * Gives EventBus a fixed table of the subscriber classes and their event-handling methods, so
 * handlers can be found without scanning classes by reflection. The static block builds one
 * SimpleSubscriberInfo per subscriber class and stores it in SUBSCRIBER_INDEX through putIndex.
 * EventBus then calls getSubscriberInfo with each registered class. Some event types reach several
 * managers: LifecycleEvent reaches three classes, and ReqInitResultEvent reaches LySDKManager,
 * TaskManager and HeartManager. Method names here must match the real @Subscribe methods, because
 * the index records them only as strings.
 */
package com.brirator.core;

import com.brirator.ads.AdsEventManager;
import com.brirator.core.event.AdsEventsEvent;
import com.brirator.core.event.ExitGameResultEvent;
import com.brirator.core.event.LifecycleEvent;
import com.brirator.core.event.SdkEvent;
import com.brirator.core.event.SdkEventManager;
import com.brirator.core.event.SplashResultEvent;
import com.brirator.core.event.UpdateRoleInfoEvent;
import com.brirator.core.event.WebViewCloseEvent;
import com.brirator.core.permission.PermissionManager;
import com.brirator.entrance.LySDKManager;
import com.brirator.heart.HeartManager;
import com.brirator.share.bean.ShareResultEvent;
import com.brirator.task.TaskManager;
import com.brirator.task.heart.bean.HeartEvent;
import com.brirator.task.heart.bean.HeartResultEvent;
import com.brirator.task.init.bean.ReqInitEvent;
import com.brirator.task.init.bean.ReqInitResultEvent;
import com.brirator.task.login.bean.SdkAccountResultEvent;
import com.brirator.task.login.bean.ThirdLoginEvent;
import com.brirator.task.skulist.bean.SkuListEvent;
import com.brirator.task.skulist.bean.SkuListResultEvent;
import com.brirator.task.zhifu.bean.SdkPayResultEvent;
import com.brirator.task.zhifu.createorder.bean.CreateOrderEvent;
import com.brirator.task.zhifu.orderverfy.bean.OrderVerifyEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

// Subscriber index so EventBus can find @Subscribe methods without runtime reflection.
public class EventBusIndex implements SubscriberInfoIndex {
	/**
	 * Maps a subscriber class to its handler list. It is filled once in the static initializer and
	 * only read afterwards.
	 */
	private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

	static {
		// A plain HashMap is enough because nothing writes to it after class initialization.
		SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

		// The boolean true is shouldCheckSuperclass, so EventBus also looks for indexed handlers
		// on the superclass. The same flag is used in every entry below.
		putIndex(new SimpleSubscriberInfo(AdsEventManager.class, true, new SubscriberMethodInfo[] {
			new SubscriberMethodInfo("onSdkEvent", SdkEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("onUpdateRoleInfoEvent", UpdateRoleInfoEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("onAppEventsEvent", AdsEventsEvent.class, ThreadMode.MAIN),
		}));

		// No ThreadMode is given, so EventBus uses its default POSTING mode and calls this handler
		// on the thread that posted the event.
		putIndex(new SimpleSubscriberInfo(PermissionManager.class, true, new SubscriberMethodInfo[] {
			new SubscriberMethodInfo("lifecycelResult", LifecycleEvent.class),
		}));

		// LySDKManager receives the result event of each SDK flow (splash, init, account, share,
		// payment, webview close, exit), always on the main thread.
		putIndex(new SimpleSubscriberInfo(LySDKManager.class, true, new SubscriberMethodInfo[] {
			new SubscriberMethodInfo("splashFinish", SplashResultEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("initResult", ReqInitResultEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("sdkAccountResult", SdkAccountResultEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("sdkShareResult", ShareResultEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("sdkPaymentResult", SdkPayResultEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("onWebViewClose", WebViewCloseEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("exitGameResult", ExitGameResultEvent.class, ThreadMode.MAIN),
		}));

		// The last two arguments are priority and sticky. Integer.MAX_VALUE places SdkEventManager
		// first among LifecycleEvent subscribers delivered on the same thread, and false means it
		// does not receive the last sticky event on registration.
		putIndex(new SimpleSubscriberInfo(SdkEventManager.class, true, new SubscriberMethodInfo[] {
			new SubscriberMethodInfo("onLifecycleEvent", LifecycleEvent.class, ThreadMode.MAIN, Integer.MAX_VALUE, false),
		}));

		// TaskManager handles both request events and their results. thirdLoginRequest has no
		// ThreadMode, so it runs on the posting thread.
		putIndex(new SimpleSubscriberInfo(TaskManager.class, true, new SubscriberMethodInfo[] {
			new SubscriberMethodInfo("requestInit", ReqInitEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("initResult", ReqInitResultEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("requestSkuList", SkuListEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("skuListResult", SkuListResultEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("thirdLoginRequest", ThirdLoginEvent.class),
			new SubscriberMethodInfo("onCreateOrderRequest", CreateOrderEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("onVerifyEvent", OrderVerifyEvent.class, ThreadMode.MAIN),
		}));

		// HeartManager also listens to LifecycleEvent, ReqInitResultEvent and
		// SdkAccountResultEvent, which other managers receive as well.
		putIndex(new SimpleSubscriberInfo(HeartManager.class, true, new SubscriberMethodInfo[] {
			new SubscriberMethodInfo("onActivityLife", LifecycleEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("initResult", ReqInitResultEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("loginServer", UpdateRoleInfoEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("sdkAccountResult", SdkAccountResultEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("heartEvent", HeartEvent.class, ThreadMode.MAIN),
			new SubscriberMethodInfo("heartReslut", HeartResultEvent.class, ThreadMode.MAIN),
		}));

	}

	/**
	 * The key comes from the info itself. If a class were added twice, the later entry would
	 * replace the earlier one.
	 */
	private static void putIndex(SubscriberInfo info) {
		SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
	}

	/**
	 * When this returns null for an unindexed class, EventBus falls back to its reflection-based
	 * lookup for that class.
	 */
	@Override
	public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
		SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
		if (info != null) {
			return info;
		} else {
			return null;
		}
	}
}
