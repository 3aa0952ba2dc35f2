/*
 * Routes login-related bus events to a single login handler and answers each request through
 * EventBus.sendResult. Those events cover login, logout, link and unlink, account switching,
 * region, transfer and customer service. The singleton holds a LoginPlatform store and a handler
 * chosen once from the game config's login mode. Several calls branch on whether that handler is
 * LogicHandlerServer or ThirdpartHandler. registrations() emits a sticky CanLogout event and
 * declares which events each callback waits on; Login waits on Init, and TransferGet waits on
 * Login. A successful logout resets the login state and clears queued Login and SetRegion events.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.Landevo_DataLogin
import com.landevo.sdk.Landevo_TransferInfoOptions
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.eventHookCanNotLogout
import com.landevo.sdk.business.init.InitConfig
import com.landevo.sdk.business.maodian.MaodianHandler
import com.landevo.sdk.business.push.PushEvent
import com.landevo.sdk.business.push.PushKey
import com.landevo.sdk.business.push.PushManager
import com.landevo.sdk.common.ErrorReporter
import com.landevo.sdk.common.LanguageUtils
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.event.EventHandle
import com.landevo.sdk.common.event.EventHandler
import com.landevo.sdk.common.event.EventHandlerContext
import com.landevo.sdk.common.event.EventRecord
import com.landevo.sdk.common.event.EventRegistration
import com.landevo.sdk.common.event.EventRegistrationNoGuard
import com.landevo.sdk.common.event.EventRegistrationSimple
import com.landevo.sdk.common.event.EventRegistrationWithGuard
import com.landevo.sdk.common.http.HttpClientHolder
import com.landevo.sdk.common.http.HttpError
import com.landevo.sdk.common.http.HttpRequest
import com.landevo.sdk.common.http.HttpResponse
import com.landevo.sdk.common.http.httpRetryCheckErrorStatus
import com.landevo.sdk.common.logger.ClassLogger
import com.landevo.sdk.common.logger.Logger2
import com.landevo.sdk.common.util.JsonUtils

class LoginManager3 : EventHandler {
    companion object {
        private val logger = ClassLogger(LoginManager3::class)

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls to getInstance still
         * build only one LoginManager3.
         */
        private val instance = lazy { createInstance() }

        fun getInstance(): LoginManager3 {
            return instance.value
        }

        private fun createInstance(): LoginManager3 {
            return LoginManager3()
        }
    }

    /**
     * Backs the UI logout path in callLogout through logoutWithLinkCheck and checkPendingTips.
     */
    private val store = LoginPlatform()
    /**
     * The login mode is read only on first access, so the game config must be loaded before any
     * call touches handler. Later config changes never swap it. For example, loginMode 0 or 4
     * yields ThirdpartHandler, and 2 yields LogicHandlerServer.
     */
    private val handler: LoginHandlerBase by lazy {
        // login modes 1 to 3 use the server handler, every other mode the third-party one
        val loginMode = BusinessInfo.gameConfig.value.loginMode
        if (loginMode != 1 && loginMode != 2 && loginMode != 3) {
            ThirdpartHandler(this@LoginManager3)
        } else {
            LogicHandlerServer(this@LoginManager3)
        }
    }

    /**
     * Returns no event records and ignores the queue in bindQueue; all wiring happens in
     * registrations().
     */
    override fun eventRecords(): List<EventRecord<*>> {
        return emptyList()
    }

    fun currentHandler() = handler

    fun getStore() = store

    override fun bindQueue(queue: EventHandle) {
    }

    /**
     * Runs after every successful handler logout, so a later Login starts from a reset state with
     * no stale queued Login or SetRegion events.
     */
    fun initModules() {
        BusinessInfo.loginState.reset()
        EventBus.clearEvents(intArrayOf(EventCategory.Login.ordinal, EventCategory.SetRegion.ordinal))
    }

    fun getCurrentUser(): LoginAccount? {
        return handler.currentUser()
    }

    /**
     * Only the third-party handler reacts, by re-emitting the region data paired with 3 as
     * FAIDReady. With the server handler the call does nothing, and neither path sends a result
     * for id.
     */
    fun onSetRegion(id: Int, data: String, context: EventHandlerContext) {
        if (handler is ThirdpartHandler) {
            EventBus.emit(EventCategory.FAIDReady.ordinal, Pair(3, data), true)
        }
    }

    /**
     * Answers directly only on rejection: NotReady when the handler is not the server one, and
     * LinkTypeInValid when data does not parse or names guest. A valid type is handed to link(),
     * which owns the eventual result.
     */
    fun callLink(id: Int, data: String, context: EventHandlerContext) {
        val current = handler
        if (current !is LogicHandlerServer) {
            EventBus.sendResult(id, 0, ResultCode.NotReady.ordinal)
            return
        }
        val type = AccountType.parse(data)
        if (type == null || type == AccountType.guest) {
            EventBus.sendResult(id, 0, ResultCode.LinkTypeInValid.ordinal)
            return
        }
        current.link(type)
    }

    /**
     * Uses the same rejection rules as callLink, so guest or unparseable types never reach
     * unlink().
     */
    fun callUnlink(id: Int, data: String, context: EventHandlerContext) {
        val current = handler
        if (current !is LogicHandlerServer) {
            EventBus.sendResult(id, 0, ResultCode.NotReady.ordinal)
            return
        }
        val type = AccountType.parse(data)
        if (type == null || type == AccountType.guest) {
            EventBus.sendResult(id, 0, ResultCode.LinkTypeInValid.ordinal)
            return
        }
        current.unlink(type)
    }

    /**
     * Null or empty data switches with no target type (null). Non-empty data that fails to parse
     * answers LoginNoSupport. Because let is inline, that return leaves callSwitchAccount itself,
     * so switchAccount is skipped.
     */
    fun callSwitchAccount(id: Int, data: String?, context: EventHandlerContext) {
        var execute: AccountType? = null

        data?.takeIf { it.isNotEmpty() }?.let { arg ->
            execute = AccountType.parse(arg)
            if (execute == null) {
                EventBus.sendResult(id, 0, ResultCode.LoginNoSupport.ordinal)
                return
            }
        }

        handler.switchAccount(execute)
    }

    /**
     * Already logged in leads to loginAgain, with true whenever any data was passed. Otherwise,
     * null or "token" first tries to resume the handler's current user. If no user exists, "token"
     * fails with LoginFail, while null falls through to login(null, false). Any other string is
     * parsed, and an unparseable one becomes login(null, true).
     */
    fun callLogin(id: Int, data: String?, context: EventHandlerContext) {
        logger.info { "callLogin - $data" }
        if (BusinessInfo.loginState.isLoggedIn()) {
            logger.warn { "callLogin,login already,uid=${BusinessInfo.currentUser.uid}" }
            handler.loginAgain(data != null)
            return
        }
        // Only the server handler reports the login_req step, and only for requests that are not
        // already logged in.
        if (handler is LogicHandlerServer) {
            BusinessInfo.pushSender.value.reportData(
                "login_data",
                mapOf("login_step" to "login_req"),
            )
        }
        if (data == null || data == "token") {
            val user = handler.currentUser()
            logger.info { "callLogin,currentUser - ${user?.uid}" }
            if (user != null) {
                handler.login(user, data != null)
                return
            }
            if (data == "token") {
                notifyLoginResult()
                return
            }
        }
        val type = if (data != null) AccountType.parse(data) else null
        handler.login(type, data != null)
    }

    /**
     * Copies the login state into the result, turning null fields into empty strings. The category
     * ordinal serves as the result id, so the answer goes to the Login or SwitchAccount request.
     */
    fun handleLoginSuccess(switch: Boolean = false, sid: String = "") {
        val account = BusinessInfo.loginState
        val data =
            Landevo_DataLogin(
                account.userId.value ?: "",
                sid,
                account.nickname.value ?: "",
                account.avatar.value ?: "",
                account.channel.value ?: "",
                account.extra.value ?: "",
            )
        logger.info {
            "handleLoginSuccessCallback,data=$data,switch=$switch"
        }
        val category = if (switch) EventCategory.SwitchAccount else EventCategory.Login
        EventBus.sendResult(category.ordinal, 1, ResultCode.Success.ordinal, data)
    }

    /**
     * Always sends a failure result. The login_fail step is reported only for the server handler,
     * outside a switch, with code LoginFail; for example, txt = NotReady is sent but not reported.
     */
    fun notifyLoginResult(switch: Boolean = false, txt: ResultCode = ResultCode.LoginFail) {
        // 上报登录失败
        if (
            handler is LogicHandlerServer && !switch && txt == ResultCode.LoginFail
        ) {
            BusinessInfo.pushSender.value.reportData(
                "login_data",
                mapOf("login_step" to "login_fail"),
            )
        }

        val category = if (switch) EventCategory.SwitchAccount else EventCategory.Login
        EventBus.sendResult(category.ordinal, 0, txt.ordinal)
    }

    /**
     * Requires regInfo and its isNewUser to be non-null, because the !! operators throw otherwise.
     * Posts a login flow event carrying the type and language, plus regtime unless hideRegTime is
     * set.
     */
    fun login(loginType: String) {
        val userInfo = BusinessInfo.loginState.regInfo.value
        val map = mutableMapOf("login_type" to loginType, "language" to LanguageUtils.getLanguage())
        if (!userInfo!!.hideRegTime) {
            map["regtime"] = userInfo.regTime.toString()
        }

        BusinessInfo.pushSender.value.postEvent(
            "/flowsdk/event",
            mapOf("event" to "login", "data" to map),
            retryTimes = 2,
        )

        // When flag 1 is set, a second "reg" event is posted whose data carries reg_type instead
        // of login_type.
        if (userInfo.hasFlag(1)) {
            // Copies the map so the login event's data map is left unchanged.
            val registerMap = map.toMutableMap()
            registerMap["reg_type"] = loginType
            registerMap.remove("login_type")
            BusinessInfo.pushSender.value.postEvent(
                "/flowsdk/event",
                mapOf("event" to "reg", "data" to registerMap),
                retryTimes = 2,
            )
        }

        val pushData =
            mapOf(
                PushKey.UserId to BusinessInfo.loginState.userId.value,
                PushKey.UserMethod to loginType,
                PushKey.UserRegTime to userInfo.regTime,
            )
        // New users are tracked as Reg, then Login; returning users only as Login.
        if (userInfo.isNewUser!!) {
            PushManager.track(PushEvent.Reg, pushData)
            PushManager.track(PushEvent.Login, pushData)
        } else {
            PushManager.track(PushEvent.Login, pushData)
        }
    }

    /**
     * With data true, the handler logs out directly. With false, logoutWithLinkCheck decides: 0
     * leads to checkPendingTips, 1 leads to the handler logout and 2 fails. Any other code sends
     * no result.
     */
    fun callLogout(id: Int, data: Boolean, context: EventHandlerContext) {
        logger.info { "callLogout data=$data" }
        if (data) {
            handler.logout(data) { success ->
                if (!success) {
                    EventBus.sendResult(id, 0, ResultCode.Fail.ordinal)
                } else {
                    initModules()
                    EventBus.sendResult(id, 1, ResultCode.Success.ordinal)
                }
            }
            return
        }

        store.logoutWithLinkCheck { result ->
            when (result) {
                // This branch reports success without calling initModules, so login state and
                // queued events are kept.
                0 ->
                    store.checkPendingTips { success ->
                        if (!success) {
                            EventBus.sendResult(id, 0, ResultCode.Fail.ordinal)
                        } else {
                            EventBus.sendResult(id, 1, ResultCode.Success.ordinal)
                        }
                    }
                1 ->
                    handler.logout(data) { success ->
                        if (!success) {
                            EventBus.sendResult(id, 0, ResultCode.Fail.ordinal)
                        } else {
                            initModules()
                            EventBus.sendResult(id, 1, ResultCode.Success.ordinal)
                        }
                    }
                2 -> EventBus.sendResult(id, 0, ResultCode.Fail.ordinal)
            }
        }
    }

    /**
     * Skips the store's link check and tips, always going straight to the handler logout with the
     * given flag.
     */
    fun callLogoutNonUI(id: Int, data: Boolean, context: EventHandlerContext) {
        logger.info { "callLogoutNonUI data=$data" }
        handler.logout(data) { success ->
            if (!success) {
                EventBus.sendResult(id, 0, ResultCode.Fail.ordinal)
            } else {
                initModules()
                EventBus.sendResult(id, 1, ResultCode.Success.ordinal)
            }
        }
    }

    /**
     * Hands the options to TransferInfoFetcher and sends no result for id here.
     */
    fun callTransferGet(id: Int, data: Landevo_TransferInfoOptions, context: EventHandlerContext) {
        TransferInfoFetcher.fetchTransferInfo(data)
    }

    fun onCustomerService(id: Int, data: Any?, context: EventHandlerContext) {
        Logger2.debug { "onCustomerService" }
        MaodianHandler
    }

    /**
     * Calls the configured game_spirit_dot URL with the user's openId appended. An empty config
     * value is reported as an error and fails at once.
     */
    fun callCustomerServiceDot(id: Int, data: Any?, context: EventHandlerContext) {
        var dotInfo = InitConfig.getString("game_spirit_dot")
        if (dotInfo.isEmpty()) {
            ErrorReporter.report(Exception("game_spirit_dot is empty"))
            EventBus.sendResult(id, 0, ResultCode.Fail.ordinal)
            return
        }

        var to = BusinessInfo.currentUser.openId
        dotInfo = "$dotInfo&to=$to"

        Logger2.info { "getCustomerServiceDotInfo url=$dotInfo" }
        val request =
            HttpRequest("GET", dotInfo)
                .setRetry(true)

        // A transport error answers Fail. Otherwise the response is assumed to have a JSON body,
        // and only ret == 1 counts as Success; a missing or other ret answers Unknown.
        val successCallback = { error: HttpError?, response: HttpResponse? ->
            if (error != null) {
                EventBus.sendResult(id, 0, ResultCode.Fail.ordinal)
            } else {
                val dotInfoJsonObject = response!!.json()!!
                val retCode = JsonUtils.getLong(dotInfoJsonObject, "ret")
                Logger2.info { "getCustomerServiceDotInfo ret=" + retCode.toString() }
                if (retCode == null || retCode != 1L) {
                    EventBus.sendResult(id, 0, ResultCode.Unknown.ordinal)
                } else {
                    EventBus.sendResult(id, 1, ResultCode.Success.ordinal)
                }
            }
        }

        // Retries are enabled on the request, with httpRetryCheckErrorStatus passed to decide when
        // an error is retried.
        HttpClientHolder.send(
            request,
            successCallback,
            ::httpRetryCheckErrorStatus,
        )
    }

    /**
     * Emits the sticky CanLogout event before returning the list, which satisfies the CanLogout
     * dependency of Logout, LogoutNonUI and SwitchAccount. Login, Link and Unlink are guarded by
     * eventHookCanNotLogout.
     */
    override fun registrations(): List<EventRegistration<*, *>> {
        EventBus.emit(EventCategory.CanLogout.ordinal, sticky = true)
        return listOf(
            EventRegistrationWithGuard<String?>(EventCategory.Login.ordinal, this::callLogin, ::eventHookCanNotLogout, 0).dependsOn(
                intArrayOf(EventCategory.Init.ordinal),
            ),
            EventRegistrationSimple<Boolean>(EventCategory.Logout.ordinal, this::callLogout).dependsOn(
                intArrayOf(EventCategory.CanLogout.ordinal),
            ),
            EventRegistrationSimple<Boolean>(EventCategory.LogoutNonUI.ordinal, this::callLogoutNonUI).dependsOn(
                intArrayOf(EventCategory.CanLogout.ordinal),
            ),
            EventRegistrationNoGuard<String>(EventCategory.SetRegion.ordinal, this::onSetRegion),
            EventRegistrationWithGuard<String>(EventCategory.Link.ordinal, this::callLink, ::eventHookCanNotLogout),
            EventRegistrationWithGuard<String>(EventCategory.Unlink.ordinal, this::callUnlink, ::eventHookCanNotLogout),
            EventRegistrationSimple<Landevo_TransferInfoOptions>(EventCategory.TransferGet.ordinal, this::callTransferGet).dependsOn(
                intArrayOf(EventCategory.Login.ordinal),
            ),
            EventRegistrationSimple<String>(EventCategory.SwitchAccount.ordinal, this::callSwitchAccount).dependsOn(
                intArrayOf(EventCategory.Login.ordinal, EventCategory.CanLogout.ordinal),
            ),
            EventRegistrationNoGuard<Any?>(EventCategory.CustomerService.ordinal, this::onCustomerService).dependsOn(
                intArrayOf(EventCategory.PushRoleData.ordinal),
            ),
            EventRegistrationSimple<Any?>(EventCategory.CustomerServiceDot.ordinal, this::callCustomerServiceDot).dependsOn(
                intArrayOf(EventCategory.PushRoleData.ordinal),
            ),
        )
    }
}
