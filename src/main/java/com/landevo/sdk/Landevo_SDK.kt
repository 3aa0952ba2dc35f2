/*
 * Game-facing entry points. Most calls only post their category and argument on the SDK's EventBus
 * with the game's callback, leaving the work to the handler registered for that category. init,
 * pushRoleData, pushEvent, requestReview, chargeRecovery and the getters act directly. Calls that
 * pass a null callback are fire and forget: the game hears nothing back.
 */
package com.landevo.sdk

import android.content.Intent
import android.net.Uri
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.NetworkManager
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.ads.BannerManager
import com.landevo.sdk.business.ads.VideoAdShowOptions
import com.landevo.sdk.business.init.InitConfig
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.http.HttpRequest
import com.landevo.sdk.common.util.JsonUtils
import com.landevo.sdk.helper.ResourceHelper
import org.json.JSONArray
import stub.billing.BillingService

/**
 * The SDK's calls for a game. Each answers its callback once, on the main thread.
 */
object Landevo_SDK {
    @Suppress("UNCHECKED_CAST")
    private fun <T> call(category: EventCategory, data: Any?, cb: Landevo_SDKCallback<T>?) {
        // The bus hands back results as Any?. The cast to T is unchecked, so data of another type
        // only fails where the game reads it.
        EventBus.post(category.ordinal, data) { code, message, result -> cb?.handle(code, message, result as T?) }
    }

    /**
     * Asks the server for the device id and config; Login waits for its success.
     */
    @JvmStatic
    fun init(version: String, cb: Landevo_SDKCallback<Landevo_DataInit>) {
        // The Init post goes first with the callback, and the network answer below completes it
        // with sendResult on the same category.
        call(EventCategory.Init, null, cb)
        // Throws unless Landevo_SDKAndroid.onCreate has already held an activity.
        val activity = ActivityHolder.activity!!
        // The app secret comes from the string resource landevo_res_app_secret and is set before
        // the request goes out.
        BusinessInfo.secret.value = BusinessInfo.Secret(ResourceHelper.getString(activity, "landevo_res_app_secret"))
        val request = HttpRequest("POST", BusinessInfo.apiUrl("/sdk/init")).setRetry(true)
        NetworkManager.request(request, mapOf("version" to version, "package" to activity.packageName), 10, false) { error, response, _ ->
            val content = response?.json()?.let { JsonUtils.getJsonObject(it, "content") }
            // A transport error or a body without a content object fails init with code 0 and no
            // data.
            if (error != null || content == null) {
                EventBus.sendResult(EventCategory.Init.ordinal, 0, ResultCode.Fail.ordinal)
                return@request
            }
            // The config is content.config when present, else content itself. For
            // {"content":{"did":"d1","config":{"user_url":"u"}}} the inner object is stored, while
            // {"content":{"did":"d1","user_url":"u"}} stores content whole.
            InitConfig.update(content.optJSONObject("config") ?: content)
            // optInt gives 0 when login_mode is absent or not a number.
            BusinessInfo.gameConfig.value = BusinessInfo.GameConfig(content.optInt("login_mode"))
            // Success is code 1 with the device id; a missing did becomes an empty string.
            EventBus.sendResult(EventCategory.Init.ordinal, 1, ResultCode.Success.ordinal, Landevo_DataInit(content.optString("did")))
        }
    }

    /**
     * A null type shows the login-type choice; "token" logs the cached user in again.
     */
    @JvmStatic
    fun login(type: String?, cb: Landevo_SDKCallback<Landevo_DataLogin>) = call(EventCategory.Login, type, cb)

    /**
     * A plain logout that keeps the account, the same as passing delete false.
     */
    @JvmStatic
    fun logout(cb: Landevo_SDKCallback<Any>) = logout(false, cb)

    /**
     * With delete true the account is deleted.
     */
    @JvmStatic
    fun logout(delete: Boolean, cb: Landevo_SDKCallback<Any>) = call(EventCategory.Logout, delete, cb)

    @JvmStatic
    fun logoutNonUI(delete: Boolean, cb: Landevo_SDKCallback<Any>) = call(EventCategory.LogoutNonUI, delete, cb)

    @JvmStatic
    fun switchAccount(type: String?, cb: Landevo_SDKCallback<Landevo_DataLogin>) = call(EventCategory.SwitchAccount, type, cb)

    @JvmStatic
    fun setRegion(region: String) = call<Any>(EventCategory.SetRegion, region, null)

    @JvmStatic
    fun link(type: String, cb: Landevo_SDKCallback<Any>) = call(EventCategory.Link, type, cb)

    @JvmStatic
    fun unlink(type: String, cb: Landevo_SDKCallback<Any>) = call(EventCategory.Unlink, type, cb)

    @JvmStatic
    fun getTransferInfo(options: Landevo_TransferInfoOptions, cb: Landevo_SDKCallback<Landevo_DataTransferInfo>) =
        call(EventCategory.TransferGet, options, cb)

    @JvmStatic
    fun customerService() = call<Any>(EventCategory.CustomerService, null, null)

    @JvmStatic
    fun customerServiceDot(cb: Landevo_SDKCallback<Any>) = call(EventCategory.CustomerServiceDot, null, cb)

    /**
     * The account types linked to the logged-in user.
     */
    @JvmStatic
    fun getLinkedList(): List<String> = BusinessInfo.loginState.linkedList.value

    /**
     * These read the config a successful init stored through InitConfig.update.
     */
    @JvmStatic
    fun getUserURL(): String = InitConfig.getString("user_url")

    @JvmStatic
    fun getPrivacyURL(): String = InitConfig.getString("privacy_url")

    /**
     * Sets the session's role and tells the server; CustomerService waits for it.
     */
    @JvmStatic
    fun pushRoleData(roleId: String, roleName: String, serverId: String, level: String) {
        // The session role is set before the sticky PushRoleData emit, so handlers woken by it
        // already see the new role.
        BusinessInfo.session.roleId.value = roleId
        BusinessInfo.session.roleName.value = roleName
        BusinessInfo.pushSender.value.reportData(
            "role_data",
            mapOf("role_id" to roleId, "role_name" to roleName, "server_id" to serverId, "level" to level),
        )
        EventBus.emit(EventCategory.PushRoleData.ordinal, sticky = true)
    }

    @JvmStatic
    fun pushEvent(name: String, params: Map<String, String>) {
        // The params go nested under data; nothing reports back to the game.
        BusinessInfo.pushSender.value.postEvent("/flowsdk/event", mapOf("event" to name, "data" to params), retryTimes = 2)
    }

    /**
     * Opens the app's page in the store.
     */
    @JvmStatic
    fun requestReview() {
        val activity = ActivityHolder.activity ?: return
        // With no app for the market: scheme, startActivity throws ActivityNotFoundException,
        // which is caught and shown as a toast.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            BusinessBootstrap.showToast(e.toString())
        }
    }

    /**
     * Hands the store's unfinished purchases to the server, finishes those it took, and tells the
     * user the outcome.
     */
    @JvmStatic
    fun chargeRecovery() {
        // No held activity makes this a silent no-op, since the messages need it for their
        // strings.
        val activity = ActivityHolder.activity ?: return
        val purchases = BillingService.unfinishedPurchases()
        if (purchases.isEmpty()) {
            BusinessBootstrap.showMessage(ResourceHelper.getString(activity, "landevo_res_text_ui_recovery_none"))
            return
        }
        val request = HttpRequest("POST", BusinessInfo.apiUrl("/sdk/charge/recovery"))
        NetworkManager.request(request, mapOf("purchases" to JSONArray(purchases)), 10, true) { error, response, _ ->
            val done = error == null && response?.json()?.optInt("ret") == 1
            // Purchases are finished only after the server has taken them; on failure they stay
            // unfinished in the store.
            if (done) purchases.forEach(BillingService::finish)
            BusinessBootstrap.showMessage(
                ResourceHelper.getString(activity, if (done) "landevo_res_text_ui_recovery_done" else "landevo_res_text_ui_recovery_fail"),
            )
        }
    }

    @JvmStatic
    fun preloadAppOpenAd() = call<Any>(EventCategory.AdAppOpenPreload, null, null)

    /**
     * options.callback hears 1 once the ad shows, or 0 with the AdAppOpenStop text after a stop.
     */
    @JvmStatic
    fun showAppOpenAd(options: VideoAdShowOptions) = call<Any>(EventCategory.AdAppOpenShow, options, null)

    @JvmStatic
    fun stopAppOpenAd() = call<Any>(EventCategory.AdAppOpenStop, null, null)

    /**
     * With disablePortrait true the banner is two, left and right.
     */
    @JvmStatic
    fun initBanner(disablePortrait: Boolean) = call<Any>(EventCategory.BannerInit, disablePortrait, null)

    @JvmStatic
    fun showBanner(options: BannerManager.ShowOptions) = call<Any>(EventCategory.BannerShow, options, null)

    @JvmStatic
    fun hideBanner() = call<Any>(EventCategory.BannerHide, null, null)

    @JvmStatic
    fun resumeBanner() = call<Any>(EventCategory.BannerResume, null, null)
}
