/*
 * Runs the sign-in calls of Landevo_SDK end to end under Robolectric: init, login by type,
 * transfer code, link and unlink, logout and account delete, account switch, transfer info, the
 * customer service dot and the built-in login dialog. begin() turns a callback into a list that
 * fills as answers arrive, and call() waits for that list to hold exactly one Answer. waitFor()
 * and settle() pump the main looper while the server replies, and settle() is used to show that an
 * answer does not come. Dialogs are found through ShadowDialog, and their views are clicked by
 * resource name. The bus, the login state and the server's users persist across tests, so each
 * test first reaches its starting state through loggedOut() or guest().
 */
package com.landevo.sdk.business.login1

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.landevo.sdk.Landevo_DataInit
import com.landevo.sdk.Landevo_DataLogin
import com.landevo.sdk.Landevo_DataTransferInfo
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.Landevo_SDKAndroid
import com.landevo.sdk.Landevo_SDKCallback
import com.landevo.sdk.Landevo_TransferInfoOptions
import com.landevo.sdk.ProviderHolder
import com.landevo.sdk.appauth.Landevo_AuthorizationActivity
import com.landevo.sdk.business.AdProvider
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.maodian.MaodianHandler
import com.landevo.sdk.common.SdkSettings
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.event.EventHandlerContext
import com.landevo.sdk.common.storage.Storage
import com.landevo.sdk.helper.ResourceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.server.SdkServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * The sign-in calls, each from the game's Landevo_SDK call to its callback, against the
 * server stand-in. The bus, the login and the server live for the whole run, so each test first
 * makes the state it needs (logged out, or a fresh guest).
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    companion object {
        /**
         * Also used for the short-lived server that startAndInitAndLoginWaitsForInit starts and
         * stops to get an address with nothing behind it.
         */
        const val SECRET = "0123456789abcdef"
        /**
         * Lazy, so the server starts at first use and lives for the whole run; its users and
         * config carry over between tests.
         */
        val server by lazy { SdkServer(SECRET).start() }
    }

    /**
     * A data class, so equality compares code, message and data together, which is how whole
     * answers are asserted.
     */
    private data class Answer<T>(val code: Int, val message: String, val data: T?)

    private lateinit var activity: Activity

    @Before
    fun start() {
        SdkSettings.serverUrl = server.url()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Landevo_SDKAndroid.onCreate(activity)
        // Init runs once per run; a test that clears Init must call init itself.
        if (!EventBus.isComplete(EventCategory.Init.ordinal)) init()
    }

    /**
     * Returns the list right after calling fn, so answers that arrive later show up in the same
     * list.
     */
    private fun <T> begin(fn: (Landevo_SDKCallback<T>) -> Unit) =
        mutableListOf<Answer<T>>().also { list -> fn { code, message, data -> list.add(Answer(code, message, data)) } }

    /**
     * single() also fails if more than one answer had arrived by the time the first one was seen.
     */
    private fun <T> call(fn: (Landevo_SDKCallback<T>) -> Unit): Answer<T> {
        val answers = begin(fn)
        waitFor { answers.isNotEmpty() }
        return answers.single()
    }

    /**
     * The condition is checked before each idle, so a condition that already holds costs no
     * waiting; after 5 s, check throws IllegalStateException("timed out").
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Gives answers that should not come the time to come. */
    private fun settle() = repeat(15) {
        // 15 rounds of idle and a 20 ms sleep, about 300 ms in all.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /** Init, after setting the stand-in's config values given. */
    private fun init(vararg config: Pair<String, String>) {
        // The values are put before init so that init's reply carries them. They stay in the
        // server for later tests, which is why tests that change one restore it in finally.
        config.forEach { server.config.put(it.first, it.second) }
        assertEquals(1, call<Landevo_DataInit> { Landevo_SDK.init("1.0", it) }.code)
    }

    private fun loggedOut() {
        // The non-UI logout is used so that no dialog is involved; nothing happens when already
        // logged out.
        if (BusinessInfo.loginState.isLoggedIn()) assertEquals(1, call<Any> { Landevo_SDK.logoutNonUI(false, it) }.code)
    }

    private fun login(type: String?) = call<Landevo_DataLogin> { Landevo_SDK.login(type, it) }

    private fun guest(): String {
        loggedOut()
        // Fails with a NullPointerException if the guest login answered without data.
        return login("guest").data!!.uid
    }

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * Looks up the view id from its resource name through ResourceHelper.
     */
    private fun <V : View> Dialog.view(name: String): V = findViewById(ResourceHelper.getViewId(activity, name))

    private fun Dialog.click(name: String) = view<View>(name).performClick()

    /**
     * The expected toast joins three strings as "tips user&privacy"; for example, strings A, B and
     * C give "A B&C".
     */
    private fun agreementToast() = listOf("confirm_tips", "checkbox_user_agreement", "checkbox_privacy_agreement")
        .map { ResourceHelper.getString(activity, "landevo_res_text_ui_login_$it") }.let { "${it[0]} ${it[1]}&${it[2]}" }

    /** The browser opens the Google page (the stand-in), which redirects back with a code. */
    private fun googleSignIn() {
        // Takes the URL the SDK handed to the browser from the next started activity, and turns
        // off redirects so the Location header can be read.
        val page = URL(shadowOf(activity).nextStartedActivity.data.toString()).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
        // The redirect must resolve, through the manifest, to Landevo_AuthorizationActivity.
        assertEquals(Landevo_AuthorizationActivity::class.java.name, activity.packageManager.resolveActivity(back, 0)?.activityInfo?.name)
        // Creating that activity with the redirect intent delivers the code, which completes the
        // pending login or link.
        Robolectric.buildActivity(Landevo_AuthorizationActivity::class.java, back).create()
    }

    /** The names of the events posted to path for uid. */
    private fun posted(path: String, uid: String) = synchronized(server.posts) {
        // Filters while holding the lock of server.posts. optString gives "" for a missing uid, so
        // a post without a uid never matches a real one.
        server.posts.filter { it.first == path && it.second.optString("uid") == uid }.map { it.second.getString("event") }
    }

    /** A LoginManager3 whose handler is ThirdpartHandler (login mode 0 at its first use). */
    private fun thirdpartManager(): LoginManager3 {
        // GameConfig(0) is in place only while the manager is built and its handler is first asked
        // for; the old config is then put back, so other code keeps its mode.
        val config = BusinessInfo.gameConfig.value
        BusinessInfo.gameConfig.value = BusinessInfo.GameConfig(0)
        return LoginManager3().also {
            assertTrue(it.currentHandler() is ThirdpartHandler)
            BusinessInfo.gameConfig.value = config
        }
    }

    /**
     * A second onCreate keeps the existing Storage and ad platform. An init against an address
     * with nothing listening answers Fail, and a login made then gets no answer. A later init
     * against the real server succeeds, and the waiting login then answers 1.
     */
    @Test
    fun startAndInitAndLoginWaitsForInit() {
        val storage = Storage.instance
        Landevo_SDKAndroid.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertSame("a second onCreate starts nothing again", storage, Storage.instance)
        assertSame(MaodianHandler, ProviderHolder.adPlatform)

        EventBus.clearEvents(intArrayOf(EventCategory.Init.ordinal))
        // Starts a server only to take its address, then stops it, leaving a URL that nothing
        // answers.
        SdkSettings.serverUrl = SdkServer(SECRET).start().let { stopped -> stopped.url().also { stopped.stop() } }
        assertEquals(Answer<Landevo_DataInit>(0, LocalizedText[ResultCode.Fail], null), call { Landevo_SDK.init("1.0", it) })
        val login = begin<Landevo_DataLogin> { Landevo_SDK.login("guest", it) }
        settle()
        assertEquals(listOf<Answer<Landevo_DataLogin>>(), login)

        SdkSettings.serverUrl = server.url()
        val init = call<Landevo_DataInit> { Landevo_SDK.init("1.0", it) }
        assertEquals(1, init.code)
        assertTrue(init.data!!.did.isNotEmpty())
        // The user URL is the server URL plus "/user".
        assertEquals(server.url("/user"), Landevo_SDK.getUserURL())
        waitFor { login.isNotEmpty() }
        assertEquals(1, login.single().code)
    }

    /**
     * login(null) opens the type dialog. Pressing guest with the agreement box unchecked shows the
     * agreement toast, gives no answer and keeps the dialog open. Once the box is checked, the
     * same button logs in as guest and closes the dialog.
     */
    @Test
    fun loginWithoutTypeShowsTheTypeDialog() {
        loggedOut()
        val login = begin<Landevo_DataLogin> { Landevo_SDK.login(null, it) }
        val dialog = dialog()
        dialog.click("btn_landevo_login_dialog_guest")
        assertEquals(agreementToast(), ShadowToast.getTextOfLatestToast())
        settle()
        assertTrue(login.isEmpty() && dialog.isShowing)

        dialog.view<CheckBox>("cb_landevo_login_dialog_checkbox").isChecked = true
        dialog.click("btn_landevo_login_dialog_guest")
        waitFor { login.isNotEmpty() }
        assertEquals("guest", login.single().data!!.channel)
        assertFalse(dialog.isShowing)
    }

    /**
     * A first guest login posts Login and Reg to /flowsdk/track and login and reg to
     * /flowsdk/event. A repeated login answers the same user, "token" logs the cached user in
     * again with one more Login and no Reg, and after logout "token" answers LoginFail.
     */
    @Test
    fun guestLoginAgainAndToken() {
        loggedOut()
        val user = login("guest").data!!
        // Name and token come from the server; for example, uid 7 gives name "user7".
        assertEquals(Landevo_DataLogin(user.uid, server.users.getValue(user.uid).token, "user${user.uid}", "", "guest", ""), user)
        assertEquals(user.uid, BusinessInfo.loginState.userId.value)
        // The lists are sorted so the checks do not depend on the order in which posts arrive.
        waitFor { posted("/flowsdk/track", user.uid).size == 2 && posted("/flowsdk/event", user.uid).size == 2 }
        assertEquals(listOf("Login", "Reg"), posted("/flowsdk/track", user.uid).sorted())
        assertEquals(listOf("login", "reg"), posted("/flowsdk/event", user.uid).sorted())

        assertEquals("a login while logged in answers the user again", Answer(1, LocalizedText[ResultCode.Success], user), login("guest"))

        // "token" logs the cached user in again once the login state is lost; not a new user now
        BusinessInfo.loginState.reset()
        assertEquals(user.uid, login("token").data!!.uid)
        waitFor { posted("/flowsdk/track", user.uid).size == 3 }
        // Gives any extra post time to arrive before the exact counts are checked.
        settle()
        assertEquals(listOf("Login", "Login", "Reg"), posted("/flowsdk/track", user.uid).sorted())
        assertEquals(listOf("login", "login", "reg"), posted("/flowsdk/event", user.uid).sorted())

        loggedOut()
        assertEquals(Answer<Landevo_DataLogin>(0, LocalizedText[ResultCode.LoginFail], null), login("token"))
    }

    /**
     * The server user gets transfer id "T<uid>" and password "pw<uid>". Cancelling from the tips
     * dialog, or from the input dialog after tips OK, answers 0 and stays logged out. An empty
     * field shows a toast without an answer, a wrong password shows the server's message and keeps
     * the dialog open, and the right password logs in as the same uid.
     */
    @Test
    fun transferCodeLogin() {
        val uid = guest()
        server.users.getValue(uid).apply {
            transferId = "T$uid"
            transferPwd = "pw$uid"
        }
        loggedOut()
        for (atInput in listOf(false, true)) {
            val cancelled = begin<Landevo_DataLogin> { Landevo_SDK.login("transfer", it) }
            if (atInput) dialog().click("btn_landevo_transfer_tips_ok")
            dialog().click(if (atInput) "btn_landevo_transfer_input_cancel" else "btn_landevo_transfer_tips_cancel")
            waitFor { cancelled.isNotEmpty() }
            assertEquals(0, cancelled.single().code)
            assertFalse(BusinessInfo.loginState.isLoggedIn())
        }

        val login = begin<Landevo_DataLogin> { Landevo_SDK.login("transfer", it) }
        dialog().click("btn_landevo_transfer_tips_ok")
        val input = dialog()
        input.view<EditText>("ed_landevo_transfer_input_id").setText("T$uid")
        input.click("btn_landevo_transfer_input_ok")
        // Only the id is filled in here, so the toast appears synchronously on the click.
        assertEquals("アカウントまたはパスワードは空欄にできません", ShadowToast.getTextOfLatestToast())
        input.view<EditText>("ed_landevo_transfer_input_pwd").setText("wrong")
        input.click("btn_landevo_transfer_input_ok")
        waitFor { ShadowToast.getTextOfLatestToast() == "transfer id or password is wrong" }
        assertTrue(login.isEmpty() && input.isShowing)

        input.view<EditText>("ed_landevo_transfer_input_pwd").setText("pw$uid")
        input.click("btn_landevo_transfer_input_ok")
        waitFor { login.isNotEmpty() }
        assertEquals(uid, login.single().data!!.uid)
        assertFalse(input.isShowing)
    }

    /**
     * "fb" logs in directly, and "gg" goes through googleSignIn(); each new user has only its own
     * type in the SDK's linked list and in the server's record.
     */
    @Test
    fun facebookAndGoogleLogin() {
        loggedOut()
        val fb = login("fb").data!!
        assertEquals("fb", fb.channel)
        assertEquals(listOf("fb"), Landevo_SDK.getLinkedList())
        assertTrue("fb" in server.users.getValue(fb.uid).linked)

        loggedOut()
        val gg = begin<Landevo_DataLogin> { Landevo_SDK.login("gg", it) }
        googleSignIn()
        waitFor { gg.isNotEmpty() }
        val user = gg.single().data!!
        assertEquals("gg", user.channel)
        assertEquals(listOf("gg"), Landevo_SDK.getLinkedList())
        assertTrue("gg" in server.users.getValue(user.uid).linked)
    }

    /**
     * Logout answers 1, clears the login and empties the linked list, both for a guest and for an
     * fb user. getTransferInfo made while logged out gets no answer until the next login, and then
     * answers with that user's id "T<uid>".
     */
    @Test
    fun logoutResetsTheStateAndTransferGetWaitsForANewLogin() {
        for (type in listOf("guest", "fb")) { // an empty and a non-empty linked list
            loggedOut()
            login(type)
            assertEquals(1, call<Any> { Landevo_SDK.logout(it) }.code)
            assertFalse(BusinessInfo.loginState.isLoggedIn())
            assertEquals(listOf<String>(), Landevo_SDK.getLinkedList())
        }
        val transfer = begin<Landevo_DataTransferInfo> { Landevo_SDK.getTransferInfo(Landevo_TransferInfoOptions("r1", "role", false), it) }
        settle()
        assertTrue(transfer.isEmpty())
        val uid = login("guest").data!!.uid
        waitFor { transfer.isNotEmpty() }
        assertEquals("T$uid", transfer.single().data!!.id)
    }

    /**
     * logout(true) removes the user from the server and logs out, so the next guest login gets a
     * new uid.
     */
    @Test
    fun deleteAccount() {
        val uid = guest()
        assertEquals(1, call<Any> { Landevo_SDK.logout(true, it) }.code)
        assertFalse(uid in server.users)
        assertFalse(BusinessInfo.loginState.isLoggedIn())
        assertNotEquals(uid, login("guest").data!!.uid)
    }

    /**
     * The platform delegates every member to MaodianHandler except checkFlag, which calls fn(0)
     * and returns true; logout still answers 1.
     */
    @Test
    fun logoutThatThePlatformFinishesAnswersSuccess() {
        guest()
        ProviderHolder.adPlatform = object : AdProvider by MaodianHandler {
            override fun checkFlag(fn: (Int) -> Unit) = true.also { fn(0) }
        }
        try {
            assertEquals(1, call<Any> { Landevo_SDK.logout(it) }.code)
        } finally {
            // Restored in finally because ProviderHolder is shared by later tests.
            ProviderHolder.adPlatform = MaodianHandler
        }
    }

    /**
     * The non-UI logout answers 1 and clears the login state.
     */
    @Test
    fun logoutNonUI() {
        guest()
        assertEquals(1, call<Any> { Landevo_SDK.logoutNonUI(false, it) }.code)
        assertFalse(BusinessInfo.loginState.isLoggedIn())
    }

    /**
     * fb links directly and gg links through the browser redirect, and unlink removes fb only.
     * "guest" and "xyz" answer LinkTypeInValid for both link and unlink. A mode-0 manager answers
     * NotReady to both.
     */
    @Test
    fun linkAndUnlink() {
        guest()
        assertEquals(1, call<Any> { Landevo_SDK.link("fb", it) }.code)
        val gg = begin<Any> { Landevo_SDK.link("gg", it) }
        googleSignIn()
        waitFor { gg.isNotEmpty() }
        assertEquals(1, gg.single().code)
        assertEquals(setOf("fb", "gg"), Landevo_SDK.getLinkedList().toSet())
        assertEquals(1, call<Any> { Landevo_SDK.unlink("fb", it) }.code)
        assertEquals(listOf("gg"), Landevo_SDK.getLinkedList())

        val invalid = Answer<Any>(0, LocalizedText[ResultCode.LinkTypeInValid], null)
        for (name in listOf("guest", "xyz")) {
            assertEquals(invalid, call<Any> { Landevo_SDK.link(name, it) })
            assertEquals(invalid, call<Any> { Landevo_SDK.unlink(name, it) })
        }

        val manager = thirdpartManager()
        val spare = 200 // a category of no handler, to hear the manager's answers
        val answers = mutableListOf<Answer<Any>>()
        for (handler in listOf(manager::callLink, manager::callUnlink)) {
            // Each round registers a callback under the spare category and then calls the handler
            // with that id, so the handler's answer for that id reaches the callback.
            EventBus.post(spare) { code, message, data -> answers.add(Answer(code, message, data)) }
            handler(spare, "fb", EventHandlerContext)
        }
        // Clears the spare category so its callbacks do not stay on the bus.
        EventBus.clearEvents(intArrayOf(spare))
        assertEquals(List(2) { Answer<Any>(0, LocalizedText[ResultCode.NotReady], null) }, answers)
    }

    /**
     * With null, closing the dialog answers 0 and keeps the current user. With "", the dialog's
     * guest button logs in a new user. "xyz" answers LoginNoSupport.
     */
    @Test
    fun switchAccount() {
        val uid = guest()
        val closed = begin<Landevo_DataLogin> { Landevo_SDK.switchAccount(null, it) }
        dialog().click("btn_login_dialog_close")
        waitFor { closed.isNotEmpty() }
        assertEquals(0, closed.single().code)
        assertEquals(uid, BusinessInfo.loginState.userId.value)

        val switched = begin<Landevo_DataLogin> { Landevo_SDK.switchAccount("", it) }
        dialog().view<CheckBox>("cb_landevo_login_dialog_checkbox").isChecked = true
        dialog().click("btn_landevo_login_dialog_guest")
        waitFor { switched.isNotEmpty() }
        val user = switched.single().data!!
        assertNotEquals(uid, user.uid)
        assertEquals(user.uid, BusinessInfo.loginState.userId.value)

        assertEquals(
            Answer<Landevo_DataLogin>(0, LocalizedText[ResultCode.LoginNoSupport], null),
            call { Landevo_SDK.switchAccount("xyz", it) },
        )
    }

    /**
     * The transfer info equals the id and password stored for the user on the server.
     */
    @Test
    fun transferGet() {
        val uid = guest()
        val info = call<Landevo_DataTransferInfo> { Landevo_SDK.getTransferInfo(Landevo_TransferInfoOptions("r1", "role", false), it) }
        val user = server.users.getValue(uid)
        assertEquals(Answer(1, LocalizedText[ResultCode.Success], Landevo_DataTransferInfo(user.transferId!!, user.transferPwd!!)), info)
    }

    /**
     * SetRegion through the SDK leaves FAIDReady incomplete, while a mode-0 manager's onSetRegion
     * completes it synchronously.
     */
    @Test
    fun setRegion() {
        EventBus.clearEvents(intArrayOf(EventCategory.FAIDReady.ordinal))
        Landevo_SDK.setRegion("jp")
        settle()
        assertFalse("the server handler does nothing", EventBus.isComplete(EventCategory.FAIDReady.ordinal))
        thirdpartManager().onSetRegion(EventCategory.SetRegion.ordinal, "jp", EventHandlerContext)
        assertTrue(EventBus.isComplete(EventCategory.FAIDReady.ordinal))
    }

    /**
     * customerServiceDot waits for PushRoleData and then answers Success. Once the user is removed
     * from the server it answers Unknown, and with an empty game_spirit_dot it answers Fail. The
     * finally block puts back the server's "/sdk/dot?x=1" URL.
     */
    @Test
    fun customerServiceDotAfterPushRoleData() {
        val uid = guest()
        EventBus.clearEvents(intArrayOf(EventCategory.PushRoleData.ordinal))
        val dot = begin<Any> { Landevo_SDK.customerServiceDot(it) }
        settle()
        assertTrue(dot.isEmpty())
        Landevo_SDK.pushRoleData("r1", "role", "s1", "1")
        assertEquals("r1", BusinessInfo.session.roleId.value)
        waitFor { dot.isNotEmpty() }
        assertEquals(Answer<Any>(1, LocalizedText[ResultCode.Success], null), dot.single())
        val user = server.users.remove(uid)!!
        assertEquals(Answer<Any>(0, LocalizedText[ResultCode.Unknown], null), call { Landevo_SDK.customerServiceDot(it) })
        server.users[uid] = user
        try {
            init("game_spirit_dot" to "")
            assertEquals(Answer<Any>(0, LocalizedText[ResultCode.Fail], null), call { Landevo_SDK.customerServiceDot(it) })
        } finally {
            init("game_spirit_dot" to server.url("/sdk/dot?x=1"))
        }
    }

    /**
     * Without an ad platform, the built-in login layout is used. Under the Japanese locale with
     * login_cancel "0", the ja agreement row shows and the default row and cancel button are
     * hidden, and guest needs the ja box checked. Under the US locale with login_cancel "1", the
     * default row and cancel button show, and cancel answers LoginFail and closes the dialog.
     */
    @Test
    fun builtInLoginButtonsWithoutAProvider() {
        loggedOut()
        val locale = Locale.getDefault()
        ProviderHolder.adPlatform = null
        try {
            Locale.setDefault(Locale.JAPAN)
            init("login_cancel" to "0")
            val login = begin<Landevo_DataLogin> { Landevo_SDK.login(null, it) }
            val ja = dialog()
            assertEquals(View.VISIBLE, ja.view<View>("landevo_res_login_agree_ja").visibility)
            assertEquals(View.GONE, ja.view<View>("landevo_res_login_agree_def").visibility)
            assertEquals(View.GONE, ja.view<View>("landevo_res_login_button_cancel").visibility)
            ja.click("landevo_res_login_button_guest")
            assertEquals(agreementToast(), ShadowToast.getTextOfLatestToast())
            settle()
            assertTrue(login.isEmpty() && ja.isShowing)
            ja.view<CheckBox>("landevo_res_login_cb_ja").isChecked = true
            ja.click("landevo_res_login_button_guest")
            waitFor { login.isNotEmpty() }
            assertEquals("guest", login.single().data!!.channel)

            loggedOut()
            Locale.setDefault(Locale.US)
            init("login_cancel" to "1")
            val cancelled = begin<Landevo_DataLogin> { Landevo_SDK.login(null, it) }
            val def = dialog()
            assertEquals(View.VISIBLE, def.view<View>("landevo_res_login_agree_def").visibility)
            assertEquals(View.VISIBLE, def.view<View>("landevo_res_login_button_cancel").visibility)
            def.click("landevo_res_login_button_cancel")
            waitFor { cancelled.isNotEmpty() }
            assertEquals(Answer<Landevo_DataLogin>(0, LocalizedText[ResultCode.LoginFail], null), cancelled.single())
            assertFalse(def.isShowing)
        } finally {
            ProviderHolder.adPlatform = MaodianHandler
            Locale.setDefault(locale)
        }
    }

    /**
     * Confirm OK opens the current-user dialog with no answer yet, and cancelling there answers
     * false and closes both dialogs. With account_switch "0", confirm OK answers true directly and
     * closes; "1" is restored in finally.
     */
    @Test
    fun showConfirmThenCurrentUser() {
        val uid = guest()
        val answers = mutableListOf<Boolean>()
        MaodianHandler.showConfirm("u9", "role9") { answers.add(it) }
        val confirm = dialog()
        assertEquals("UID: u9", confirm.view<TextView>("tv_landevo_confirm1_uid").text.toString())
        confirm.click("btn_landevo_transfer_confirm_ok")
        val current = dialog()
        assertEquals("UID:$uid", current.view<TextView>("tv_landevo_current_user_uid").text.toString())
        assertTrue(answers.isEmpty())
        current.click("btn_landevo_current_user_cancel")
        assertEquals(listOf(false), answers)
        assertFalse(confirm.isShowing || current.isShowing)
        try {
            init("account_switch" to "0")
            MaodianHandler.showConfirm("u9", "role9") { answers.add(it) }
            dialog().click("btn_landevo_transfer_confirm_ok")
            assertEquals(listOf(false, true), answers)
            assertFalse(dialog().isShowing)
        } finally {
            init("account_switch" to "1")
        }
    }
}
