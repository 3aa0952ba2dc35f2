/*
 * Sends HTTP POST requests through one shared OkHttp client and hands parsed results back to
 * callers on the UI thread. The postJsonData overloads run the payload through
 * Base64Coder.compressAndEncode and pass it to postBase64Data. postBase64Data reads the response
 * back through Base64Coder.decodeAndUnCompress. postRequestBody sends a form-encoded string and
 * reads plain text. All three request paths enqueue asynchronous calls, and on transport errors or
 * unreadable bodies they re-send after 300 ms while the retry count lasts. Every outcome ends in
 * sendSuccessResultCallback or sendFailResultCallback, which post to the UI thread, show a dialog
 * when no callback was given, and queue an error report for failures that carry request details.
 */
package com.brirator.http;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brirator.core.log.LyLog;
import com.brirator.core.util.Base64Coder;
import com.brirator.core.util.ContextUtil;
import com.brirator.core.util.ResourceUtil;
import com.brirator.core.util.RunnableHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Singleton: every request shares mOkHttpClient, so its timeouts and cookie jar apply to all calls
 * made through this class.
 */
public class OkHttpUtil {
    private static boolean allowHostError;
    private static boolean allowX509Error;
    private OkHttpClient mOkHttpClient;
    private static OkHttpUtil mInstance;

    private OkHttpUtil() {
        allowHostError = true;
        allowX509Error = true;
        // Connect, write and read each get 15 seconds. retryOnConnectionFailure is set twice and
        // the builder keeps the last value, so OkHttp's own connection-level retry is on; this is
        // separate from the retryTime re-sends done below.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .cookieJar(new CookieJar() {
                    // Cookies are keyed by the exact HttpUrl, path and query included, so a cookie
                    // saved from one URL is only sent back to that same URL. Each response's list
                    // replaces the earlier list for that URL.
                    private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        cookieStore.put(url, cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies = cookieStore.get(url);
                        // An unknown URL gets an empty list rather than null, since OkHttp's
                        // CookieJar contract expects a list here.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                })
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Lazily builds the single instance. The second null check inside the class lock stops two
     * threads that both saw null from each creating a client.
     */
    public static OkHttpUtil getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpUtil.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpUtil();
                }
            }
        }
        return mInstance;
    }


    /**
     * Same as the overload below with retryTime 0, so a failed attempt is reported at once with no
     * re-send.
     */
    public void postJsonData(String requestLink, String data, final OkHttpCallBack callBack, final Class resultClass) {
        String base64Data = Base64Coder.compressAndEncode(data, true);
        // A null result from the encoder ends the request before any network call. The failure
        // message carries -1, and because a bean is passed it is also queued as an error report.
        if (base64Data == null) {
            LyLog.e("Post data cannot be empty！");
            HttpBean httpBean = new HttpBean();
            httpBean.requestLink = requestLink;
            httpBean.errorMessage = "requestBody is null (-1)";
            sendFailResultCallback(httpBean, callBack);
            return;
        }
        LyLog.d("请求url:" + requestLink);
        LyLog.d("请求json:" + data);
        postBase64Data(requestLink, base64Data, callBack, 0, resultClass);
    }

    /**
     * retryTime is the number of extra attempts: 2 allows up to three sends, each re-send starting
     * 300 ms after the previous one fails.
     */
    public void postJsonData(String requestLink, String data, final OkHttpCallBack callBack, final int retryTime, final Class resultClass) {
        String base64Data = Base64Coder.compressAndEncode(data, true);
        if (base64Data == null) {
            LyLog.e("Post data cannot be empty！");
            HttpBean httpBean = new HttpBean();
            httpBean.requestLink = requestLink;
            httpBean.errorMessage = "requestBody is null (-1)";
            sendFailResultCallback(httpBean, callBack);
            return;
        }
        LyLog.d("请求url:" + requestLink);
        LyLog.d("请求json:" + data);
        postBase64Data(requestLink, base64Data, callBack, retryTime, resultClass);
    }

    /**
     * postData must already be the encoded string; it is sent verbatim as text/plain. synchronized
     * only covers building and enqueueing, because the callbacks run later on OkHttp's threads.
     * Each retry re-enters this method and gets a fresh HttpBean.
     */
    synchronized public void postBase64Data(final String url, final String postData, final OkHttpCallBack callBack, final int retryTime, final Class resultClass) {
        final HttpBean httpBean = new HttpBean();
        httpBean.requestLink = url;
        httpBean.requestData = postData;
        final MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
        LyLog.d("请求data:" + postData);
        try {
            RequestBody body = RequestBody.create(mediaType, postData);
            // The Connection: close header asks the server not to keep the socket open after this
            // exchange.
            final Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .header("Connection", "close")
                    .build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LyLog.e(e.getMessage());
                    httpBean.errorMessage = "IOException>" + e.getMessage();
                    // Transport errors such as timeouts take the retry path, unlike non-2xx
                    // responses below.
                    doOnFailure();
                }

                @Override
                public void onResponse(Call call, Response response) {

                    if (response.isSuccessful()) {//请求成功
                        Object resultObject;
                        try {
                            httpBean.errorMessage = null;
                            // The reply is decoded from the same encoded form back into JSON text,
                            // then parsed into resultClass. Any exception from reading, decoding
                            // or parsing is treated like a network failure and may be retried.
                            String responseJson = Base64Coder.decodeAndUnCompress(response.body().byteStream(), true);
                            LyLog.d("responseJson：" + responseJson);
                            resultObject = GsonUtil.getInstance().fromJson(responseJson, resultClass);
                        } catch (Exception e) {
                            LyLog.e("读取服务器返回的数据出错!");
                            e.printStackTrace();
                            httpBean.errorMessage = "Decode data Exception >" + e.getMessage();
                            doOnFailure();
                            return;
                        }
                        // This call sits outside the try, so only the read and parse steps above
                        // can lead to a retry.
                        sendSuccessResultCallback(resultObject, callBack);
                    } else {//请求失败
                        int code = response.code();
                        // A non-2xx status is reported at once with no retry. The message holds
                        // the code and Response.toString(), e.g. "http code>500
                        // message>Response{...}".
                        httpBean.errorMessage = "http code>" + code + " message>" + response.toString();
                        sendFailResultCallback(httpBean, callBack);
                        LyLog.d("okhttp respone  is fail " + response.toString());
                    }
                }

                // Shared by onFailure and the decode-error path. With retryTime 1 the sequence is:
                // attempt, fail, wait 300 ms, attempt with retryTime 0, fail, then the failure
                // callback with the last errorMessage.
                private void doOnFailure() {
                    if (retryTime > 0) {
                        RunnableHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                postBase64Data(url, postData, callBack, retryTime - 1, resultClass);
                            }
                        }, 300);
                    } else {
                        sendFailResultCallback(httpBean, callBack);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            httpBean.errorMessage = "requestFail (-2) " + e.getMessage();
            // Exceptions while building or enqueueing the request, such as a malformed URL, skip
            // retries and fail with -2 in the message.
            sendFailResultCallback(httpBean, callBack);
        }

    }

    /**
     * Sends bodyString unchanged with a form-urlencoded content type and reads the reply as plain
     * JSON, with no Base64Coder step. Every failure here passes a null HttpBean, so none of them
     * is queued as an error report. Retries follow the same 300 ms rule as postBase64Data.
     */
    synchronized public void postRequestBody(final String url, final String bodyString, final OkHttpCallBack callBack, int retryTime, final Class resultClass) {
        LyLog.d("请求url:" + url);
        LyLog.d("请求json:" + bodyString);
        try {
            RequestBody body = RequestBody.create(bodyString, MediaType.parse("application/x-www-form-urlencoded"));

            final Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .header("Connection", "close")
                    .build();//创建一个Request
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LyLog.e("OkHttp Fail 1 :" + e.getMessage());
                    doOnFailure();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {//回调的方法执行在子线程。
                        Object resultObject;
                        try {
                            // string() reads the whole body into memory and closes it.
                            String responseJson = response.body().string();
                            LyLog.d("responseJson：" + responseJson);
                            resultObject = GsonUtil.getInstance().fromJson(responseJson, resultClass);
                        } catch (Exception e) {
                            LyLog.e("读取服务器返回的数据出错!");
                            e.printStackTrace();
                            doOnFailure();
                            return;
                        }
                        sendSuccessResultCallback(resultObject, callBack);
                    } else {
                        // Non-2xx statuses fail immediately without retrying.
                        sendFailResultCallback(null, callBack);
                        LyLog.d("okhttp respone  is fail " + response.toString());
                    }
                }

                private void doOnFailure() {
                    if (retryTime > 0) {
                        RunnableHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Each re-send passes one less than the captured retryTime, so the
                                // chain stops once it reaches 0.
                                postRequestBody(url, bodyString, callBack, retryTime - 1, resultClass);
                            }
                        }, 300);
                    } else {
                        sendFailResultCallback(null, callBack);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LyLog.e("OkHttp Fail 2 :" + e.getMessage());
            sendFailResultCallback(null, callBack);
        }
    }


    /**
     * 回调失败
     */
    private void sendFailResultCallback(HttpBean httpBean, final OkHttpCallBack<Object> callback) {
        // With no callback, the failure is shown in a dialog on the game activity, and its only
        // button exits the game. The method returns before the error-report step, so these
        // failures are never reported.
        if (callback == null) {
            RunnableHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(ContextUtil.getGameActivity())
                            .setMessage(ResourceUtil.findStringByName("dialog_network_MSG"))
                            .setNeutralButton(ResourceUtil.findStringByName("dialog_exitgame_btn"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ContextUtil.exitGame();
                                }
                            }).create().show();
                }
            });
            return;
        } else {
            // Callbacks always run on the UI thread, so onFailure may touch views.
            RunnableHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure();
                }
            });
        }

        // Only the postJsonData and postBase64Data paths pass a bean; every postRequestBody
        // failure stops here.
        if (httpBean == null) {
            return;
        }

        // The report step is wrapped in a catch-all, so a null requestLink or a reporting error
        // cannot reach the caller. The bean is serialised to JSON as the report content.
        try {
            ErrorReportHttp.ErrorReportBean errorReportBean = new ErrorReportHttp.ErrorReportBean();
            errorReportBean.content = GsonUtil.getInstance().toJson(httpBean);
            errorReportBean.event = "httpRequest";
            errorReportBean.save = "1";
            // Links containing /sdk/Protocol/online/ are never reported, even though the report
            // object is built first.
            if (httpBean.requestLink.contains("/sdk/Protocol/online/")) {
                return;
            }
            ErrorReportHttp.add(errorReportBean);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 回调成功
     */
    private void sendSuccessResultCallback(final Object object, final OkHttpCallBack<Object> callback) {
        // Without a callback, a parsed result has nowhere to go, so a fixed-text dialog is shown
        // instead. Its button listener does nothing, and Android closes the dialog on the press.
        if (callback == null) {
            RunnableHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(ContextUtil.getGameActivity())
                            .setMessage("程序出现异常，请退出有重试")
                            .setNeutralButton("退出游戏", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 点击后不做处理
                                }
                            }).create().show();
                }
            });
            return;
        }
        // The result arrives as parsed into resultClass but is delivered typed as Object, so the
        // callback must cast it.
        RunnableHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(object);
            }
        });
    }

    /**
     * Per-request record used only for failures; Gson turns its three fields into the error
     * report's content. requestData holds the encoded payload, not the original JSON.
     */
    private class HttpBean {
        public String errorMessage;
        public String requestData;
        public String requestLink;
    }


}
