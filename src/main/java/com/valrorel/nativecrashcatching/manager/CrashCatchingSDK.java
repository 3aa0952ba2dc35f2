/*
 * Public entry point that validates `CrashInitData`, fills in the package name, OS version and
 * device name when they are blank, then starts the Java and native catchers on one storage folder.
 * Results go to callbacks whose first argument is 1 on success and 0 on failure, with no exception
 * thrown to the caller. After a successful init, `getErrStack` collects both crash logs for an
 * appId and `delErrStack` removes them. The `set*` methods write ids into the same `CrashInitData`
 * object that was passed to init, and `getInitData` hands that object out.
 */
package com.valrorel.nativecrashcatching.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.valrorel.nativecrashcatching.capi.CCallback;
import com.valrorel.nativecrashcatching.capi.ICCallback;
import com.valrorel.nativecrashcatching.capi.IFlowCrashLibStatus;
import com.valrorel.nativecrashcatching.entity.CrashInitData;
import com.valrorel.nativecrashcatching.flowcrash.JavaCrashCatching;
import com.valrorel.nativecrashcatching.flowcrash.NativeCrashCatching;
import com.valrorel.nativecrashcatching.utils.ApkInfoUtils;
import com.valrorel.nativecrashcatching.utils.DevicesUtils;
import com.valrorel.nativecrashcatching.utils.LogUtil;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.util.ArrayList;

public class CrashCatchingSDK implements IFlowCrashLibStatus {
    private static final String TAG = "[CrashCatchingSDK]:";
    private Context initContext;

    private static final CrashCatchingSDK instance = new CrashCatchingSDK();

    private boolean isInit=false;

    /**
     * Static but written only by the singleton's `init`; the `set*` setters mutate this object in
     * place.
     */
    private static CrashInitData initData=null;

    @Override
    public void init(Context activity, CrashInitData crashInitData, final CCallback cCallback) {
        // Only the context is null-checked; `cCallback` and `crashInitData` are dereferenced
        // without a check.
        if (activity == null) {
            LogUtil.d(TAG + "activity is Empty");
            cCallback.onFinished(0, "初始化失败");
            return;
        }

        // initContext is set only when init succeeds, so a failed call can be made again.
        if (initContext == null) {
            // The checks run in order appId, bis, doMain, and the first blank one is reported, so
            // a call with all three blank names only appId.
            if (TextUtils.isEmpty(crashInitData.getAppId())) {
                LogUtil.d(TAG + "appId is Empty");
                cCallback.onFinished(0, "初始化失败:appId is Empty");
                return;
            }

            String appId = crashInitData.getAppId();

            if (TextUtils.isEmpty(crashInitData.getBis())) {
                LogUtil.d(TAG + "bis is Empty");
                cCallback.onFinished(0, "初始化失败:bis is Empty");
                return;
            }

            if (TextUtils.isEmpty(crashInitData.getDoMain())) {
                LogUtil.d(TAG + "doMain is Empty");
                cCallback.onFinished(0, "初始化失败:doMain is Empty");
                return;
            }

            LogUtil.d(TAG + "abi is :" +Build.CPU_ABI);

            try {
                // Caller-supplied values win; a field is derived only when it is null or empty.
                if (TextUtils.isEmpty(crashInitData.getPname())){
                    crashInitData.setPname(ApkInfoUtils.getApkPackageName(activity));
                }
                if (TextUtils.isEmpty(crashInitData.getOsv())){
                    crashInitData.setOsv(ApkInfoUtils.getAndroidSDKInt()+"");
                }
                if (TextUtils.isEmpty(crashInitData.getDn())){
                    crashInitData.setDn(DevicesUtils.getInstance(activity).getDeviceName());
                }

                // The Java catcher starts before the native one; if either throws, none of the
                // init state is set and the catch reports failure.
                JavaCrashCatching.getInstance().init(activity,appId);

                LogUtil.d(TAG+"appPath:"+SDCardUtil.getInstance().getAppPath(activity));

                NativeCrashCatching.getInstance().init(activity,SDCardUtil.getInstance().getAppPath(activity),appId);

                // initData, isInit and initContext are set together, and only after both catchers
                // are initialised.
                initData=crashInitData;
                isInit=true;
                initContext = activity;
                cCallback.onFinished(1,"初始化成功");

            }catch (Throwable t){
                LogUtil.d(TAG + "Init;\n" + Log.getStackTraceString(t));
                cCallback.onFinished(0,"初始化失败:未知原因");
            }
        } else {
            LogUtil.d(TAG + "请勿重复初始化");
            cCallback.onFinished(0,"请勿重复初始化");
        }
    }

    @Override
    public void getErrStack(final String appId, ICCallback iCallback){
        // `init` sets `isInit` and `initData` together, so this rejects any call made before a
        // successful init.
        if(!isInit&&initData==null){
            LogUtil.d(TAG + "is not init");
            iCallback.onFinished(0, null, null);
            return;
        }

        if (TextUtils.isEmpty(appId)) {
            LogUtil.d(TAG + "appId is Empty");
            iCallback.onFinished(0, null, null);
            return;
        }

        try {
            ArrayList<String> sdCardJavaCrashArray = JavaCrashCatching.getInstance().getJavaCrashArray(appId);
            ArrayList<String> sdCardNativeCrashArray = NativeCrashCatching.getInstance().getNativeCrashArray(appId);

            // The lists go out as `ArrayList.toString` text, such as "[a, b]", and an empty log
            // gives "[]", so records are joined with ", " rather than kept separate.
            iCallback.onFinished(1,sdCardJavaCrashArray.toString(),sdCardNativeCrashArray.toString());

        }catch (Throwable e){
            LogUtil.d(TAG + "doErrStackUpload,数据解析异常");
            iCallback.onFinished(0, null, null);
        }
    }

    @Override
    public void delErrStack(final String appId){
        try {

            JavaCrashCatching.getInstance().delJavaCrashFile(appId);
            NativeCrashCatching.getInstance().delNativeCrashFile(appId);
        }catch (Throwable e){
            LogUtil.d(e.getMessage());
        }
    }

    /**
     * Before init these setters only log and drop the value; after it, the change is visible
     * through `getInitData`.
     */
    @Override
    public void setAdid(String adid){
        if (initData==null){
            LogUtil.d(TAG+"setAdid not init");
            return;
        }
        initData.setAdid(adid);
    }

    @Override
    public void setAndid(String andid){
        if (initData==null){
            LogUtil.d(TAG+"setAndid not init");
            return;
        }
        initData.setAndid(andid);
    }

    @Override
    public void setDid(String did){
        if (initData==null){
            LogUtil.d(TAG+"setDid not init");
            return;
        }
        initData.setDid(did);
    }
    public void setCh(String ch){
        if (initData==null){
            LogUtil.d(TAG+"setCh not init");
            return;
        }
        initData.setCh(ch);
    }

    public static CrashCatchingSDK getInstance() {
        return instance;
    }

    @Override
    public void doErrStackUpload(final String appId, final CCallback cCallback) {
    }

    /**
     * Returns null until `init` succeeds.
     */
    public CrashInitData getInitData() {
        if (isInit){
            return initData;
        }
        return null;
    }
}
