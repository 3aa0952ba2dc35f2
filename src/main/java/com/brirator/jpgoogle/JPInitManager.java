/*
 * Each @Subscribe method here takes one bus event and turns it into a Landevo call, a tracked
 * event or a reply event. requestInit starts SDK init, and its callback stores the device id. A
 * private initResult then tracks an activation event and posts ReqInitResultEvent. Role updates
 * become tracked events, pushed role data and a payment-service login. The exit request shows a
 * confirmation dialog that can post ExitGameResultEvent. Registration happens in the constructor,
 * so getInstance must be called before the events this class handles are posted.
 */
package com.brirator.jpgoogle;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.landevo.sdk.Landevo_DataInit;
import com.landevo.sdk.Landevo_SDK;
import com.landevo.sdk.Landevo_SDKAndroid;
import com.landevo.sdk.Landevo_SDKCallback;
import com.brirator.app.SplashView;
import com.brirator.core.constant.EventType;
import com.brirator.core.constant.LifecycleEventType;
import com.brirator.core.entity.BaseResult;
import com.brirator.core.entity.BasicInfo;
import com.brirator.core.entity.role.RoleInfo;
import com.brirator.core.entity.role.RoleType;
import com.brirator.core.event.AdsEventsEvent;
import com.brirator.core.event.AppReviewEvent;
import com.brirator.core.event.ExitGameEvent;
import com.brirator.core.event.ExitGameResultEvent;
import com.brirator.core.event.LifecycleEvent;
import com.brirator.core.event.SdkEventManager;
import com.brirator.core.event.SplashEvent;
import com.brirator.core.event.SplashResultEvent;
import com.brirator.core.event.UpdateRoleInfoEvent;
import com.brirator.core.log.LyLog;
import com.brirator.core.util.ContextUtil;
import com.brirator.core.util.ResourceUtil;
import com.brirator.core.util.SharedPreferencesUtils;
import com.brirator.task.init.bean.InitResData;
import com.brirator.task.init.bean.InitStatusCode;
import com.brirator.task.init.bean.ReqInitEvent;
import com.brirator.task.init.bean.ReqInitResultEvent;
import com.brirator.widget.alert.UIAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Bridges SDK bus events to the Landevo SDK: lifecycle, init, role data, tracking, review and
 * exit.
 */
public class JPInitManager {

    private AtomicBoolean hasUploadRoleInfo;

    /**
     * Events reach this object only once getInstance has run. The getInstance calls on the login
     * and payment managers create those singletons at the same time.
     */
    private JPInitManager() {
        hasUploadRoleInfo = new AtomicBoolean(false);
        SdkEventManager.register(this);
        JPLoginManager.getInstance();
        JPZhifuManager.getInstance();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * ensures it is built only once even with concurrent callers.
     */
    private static class JPIcebirdManagerHolder {
        public static final JPInitManager manager = new JPInitManager();
    }

    public static JPInitManager getInstance() {
        return JPInitManager.JPIcebirdManagerHolder.manager;
    }

    /**
     * 游戏生命周期 Event 监听，Game Activity Life Cycle Events Listen
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void appLifecycle(LifecycleEvent event) {
        // Each lifecycle type goes to the matching Landevo_SDKAndroid call. Stop and destroy pass
        // no activity, and activity results pass request code, result code and data. Any other
        // type is ignored.
        if (event.getLifecycleEventType() == LifecycleEventType.onGameActivityCreate) {
            LyLog.v("jp> onGameActivityCreate");
            Landevo_SDKAndroid.onCreate(event.getActivity());
        } else if (event.getLifecycleEventType() == LifecycleEventType.onGameActivityResume) {
            LyLog.v("jp> onGameActivityResume");
            Landevo_SDKAndroid.onResume(event.getActivity());
        } else if (event.getLifecycleEventType() == LifecycleEventType.onGameActivityPause) {
            LyLog.v("jp> onGameActivityPause");
            Landevo_SDKAndroid.onPause(event.getActivity());
        } else if (event.getLifecycleEventType() == LifecycleEventType.onGameActivityStop) {
            LyLog.v("jp> onGameActivityStop");
            Landevo_SDKAndroid.onStop();
        } else if (event.getLifecycleEventType() == LifecycleEventType.onGameActivityDestroy) {
            LyLog.v("jp> onGameActivityDestroy");
            Landevo_SDKAndroid.onDestroy();
        } else if (event.getLifecycleEventType() == LifecycleEventType.onGameActivityResult) {
            LyLog.v("jp> onGameActivityResult");
            Landevo_SDKAndroid.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
        }
    }

    /**
     * 显示启动界面
     *
     * @param event
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void splashEvent(SplashEvent event) {
        // When the splash view finishes, an empty SplashResultEvent is posted so listeners know
        // the splash is done.
        SplashView.showSplashView(event.getActivity(), event.getViewGroup(), new SplashView.SplashFinishListener() {
            @Override
            public void onFinish() {
                SdkEventManager.postEvent(new SplashResultEvent.Builder().build());
            }
        });
    }


    /**
     * 请求SDK的初始化数据信息，SDK会返回必要的数据给CP。
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestInit(ReqInitEvent event) {

        Log.v("LyLog", "JPInitManager request init");
        // The app version name is passed to the SDK; in the callback, code 1 means success and any
        // other code is a failure.
        Landevo_SDK.init(BasicInfo.getInstance().getVersionName(), new Landevo_SDKCallback<Landevo_DataInit>() {
            @Override
            public void handle(int code, String message, Landevo_DataInit data) {
                Log.v("LyLog", "JPInitManager init result:" + code);
                if (code == 1) {
                    // 初始化成功
                    // 保存该玩家的唯一信息到本地
                    String did = data.getDid();
                    String type = SharedPreferencesUtils.getString("CHANNEL_TYPE");
                    String typeDid = SharedPreferencesUtils.getString("CHANNEL_DID");
                    // The stored pair is rewritten only when type or id is missing or the SDK
                    // returns a different did, so an unchanged device skips the write.
                    if (TextUtils.isEmpty(type) || TextUtils.isEmpty(typeDid) || !typeDid.equals(did)) {
                        SharedPreferencesUtils.setString("CHANNEL_TYPE", "JP-Did");
                        SharedPreferencesUtils.setString("CHANNEL_DID", did);
                    }
                    BasicInfo.getInstance().setUniqueId(did);
                    // The device id becomes the literal "JP-Did", while the did itself goes into
                    // the unique id.
                    BasicInfo.getInstance().setDeviceId("JP-Did");
                    Log.v("LyLog", "JPInitManager init success");
                    initResult(InitStatusCode.SUCCESS.getCode(), InitStatusCode.SUCCESS.getDes());
                } else {
                    // 初始化失败，错误码加 100000 后返回
                    Log.e("LyLog", "JPInitManager init fail code>" + code);
                    // For example, an SDK code of 5 is posted as 100005.
                    initResult(code + 100000, message);
                }
            }
        });
    }

    /**
     * Runs after every init outcome, success or failure, so create_sdkac is tracked with no
     * parameters on each init attempt before the result event goes out.
     */
    private void initResult(int code, String message) {
        // 统计激活事件
        trackEvent("create_sdkac", null, null);
        InitResData data = new InitResData.Builder()
                .res(new BaseResult(code, message))
                .build();
        ReqInitResultEvent result = new ReqInitResultEvent();
        result.setResult(data, data.getRes());
        // Every ReqInitResultEvent subscriber receives this, including
        // initResult(ReqInitResultEvent) in this class, on the main thread per its index entry.
        SdkEventManager.postEvent(result);
    }

    /**
     * 请求初始化的结果信息，返回给CP是否初始化成功。
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void initResult(ReqInitResultEvent event) {
        if (event.getRes().getCode() != InitStatusCode.SUCCESS.getCode()) {
            // 初始化失败
        } else {
            // 初始化成功
        }
    }

    /**
     * 上报 游戏中角色数据信息，例如 创建角色、关卡、等级等数据。
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void roleInfo(UpdateRoleInfoEvent event) {
        RoleInfo roleInfo = event.getRoleInfo();
        LyLog.v("jp> request roleInfo " + roleInfo.getRoleType().getTypeName());
        // Role types other than created, login and level-up are only logged. For ROLE_LOGIN, the
        // payment manager's loginService runs even when the role-data check below fails.
        if (event.getRoleInfo().getRoleType() == RoleType.ROLE_CREATED) {
            //用户创建角色
            trackEvent("create_role", "roleid", ""+roleInfo.getRoleId());
        } else if (event.getRoleInfo().getRoleType() == RoleType.ROLE_LOGIN) {
            //登录数据
            if (!TextUtils.isEmpty(roleInfo.getRoleShowId())
                && !TextUtils.isEmpty(roleInfo.getRoleName()) && !TextUtils.isEmpty(roleInfo.getServerId())
                ){
                // Role data is pushed only when show id, name and server id are all non-empty. The
                // level is sent as text, e.g. 12 becomes "12".
                Landevo_SDK.pushRoleData(roleInfo.getRoleShowId(), roleInfo.getRoleName(), roleInfo.getServerId(), roleInfo.getRoleLevel() + "");
            }

            //登录服务
            JPZhifuManager.getInstance().loginService(event.getRoleInfo());
        } else if (event.getRoleInfo().getRoleType() == RoleType.ROLE_LEVELUP) {
            // A level of 0 or below is not tracked.
            if (roleInfo.getRoleLevel() > 0) {
                trackEvent("role_lv", "level", roleInfo.getRoleLevel() + "");
            }
        }
    }

    /**
     * 数据埋点 Event 事件监听
     *
     * @param event
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void trackEventEvent(AdsEventsEvent event) {
        // No threadMode, so this runs on the posting thread; the event's extendParams go straight
        // to the map overload.
        trackEvent(event.getEventName(), event.getExtendParams());
    }

    /**
     * 添加一个数据埋点，仅支持 <key, value> 格式
     *
     * @param eventName 事件名称
     * @param type key
     * @param desc  value
     */
    private void trackEvent(String eventName, String type, String desc) {
        // The pair is added only when both parts are non-empty; otherwise the event is sent with
        // no parameters. For example, trackEvent("create_sdkac", null, null) sends an empty map.
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(desc)) {
            params.put(type, desc);
        }
        trackEvent(eventName, params);
    }

    /**
     * 添加一个数据埋点，支持 多个<key, value> 格式
     *
     * @param eventName 事件名称
     * @param params   事件参数
     */
    private void trackEvent(String eventName, Map<String, String> params) {
        LyLog.v("jp> trackEvent " + eventName);
        // A null or empty map is replaced with a new empty HashMap, so pushEvent never receives
        // null.
        if (params != null && params.size() > 0) {
            Landevo_SDK.pushEvent(eventName, params);
        } else {
            Landevo_SDK.pushEvent(eventName, new HashMap<String, String>());
        }
    }

    /**
     * 评分
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void appPingfen(AppReviewEvent event) {
        // Forwards the review request with no parameters and reports no result back on the bus.
        Landevo_SDK.requestReview();
    }

    /**
     * 退出游戏 Event事件监听
     *
     * @param event
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gameExit(ExitGameEvent event) {
        // 发送一个新的事件 ExitGameResultEvent，并把是否退出游戏的信息返回给CP，如果是退出游戏，则结束CP的代码。
        new UIAlertDialog.Builder(ContextUtil.getCurrentActivity()).setMessage(ResourceUtil.findStringByName("dialog_exitgame_msg"))
                .setSubmitClickListener(ResourceUtil.findStringByName("dialog_continuegame_btn"), new DialogInterface.OnClickListener() {
                    // The submit button is the continue choice; it only closes the dialog and
                    // posts nothing.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 取消退出，即继续游戏
                        dialog.dismiss();
                    }
                }).setCancelClickListener(ResourceUtil.findStringByName("dialog_exitgame_btn"), new DialogInterface.OnClickListener() {
                    // The cancel button is the exit choice.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 确定退出游戏的选择
                        dialog.dismiss();
                        // Only this path posts a result, with isExit true. Because outside taps
                        // are disabled, the dialog closes only through one of the two buttons.
                        SdkEventManager.postEvent(new ExitGameResultEvent.Builder(EventType.EXIT_RES).isExit(true).build());
                    }
                }).allowOutsideDismiss(false).build().show();
    }
}
