/*
 * Tests the account screen opened by openAccount(): its bind, transfer, recovery, delete and
 * logout rows, its layout on the "dmm" platform, and the app exit scheduled when a user-info check
 * fails. Each test logs in, opens the screen, clicks rows and dialog buttons by resource name, and
 * then uses until() to wait for button labels, toasts, dialogs or changes in the server's users
 * and posts. Setup and helpers such as login(), dialog(), find() and events come from GameTest.
 */
package com.landevo.sdk.business.maodian

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.login1.LoginManager3
import com.landevo.sdk.common.SdkSettings
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.event.EventHandle
import com.landevo.sdk.common.event.EventHandler
import com.landevo.sdk.common.event.EventRecord
import com.landevo.sdk.common.event.EventRegistrationSimple
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stub.billing.BillingService
import java.net.InetSocketAddress
import java.time.Duration

class AccountScreenTest : GameTest() {
    /**
     * Suffixes of the rel_account_<row> ids, used to list which rows are visible.
     */
    private val rows = listOf("bind", "get_transfer", "recovery", "account_del", "logout", "send_mail")
    /**
     * A getter, so the Fail text is looked up at each use.
     */
    private val fail get() = LocalizedText.of(ResultCode.Fail.ordinal)

    /**
     * The screen requests portrait. The bind dialog shows each linked id with "@<type>.example"
     * appended, and its button labels differ between fb, linked through the SDK, and gg, set only
     * on the server. Close finishes the screen. On "dmm", only the transfer and recovery rows and
     * the close button are visible.
     */
    @Test
    fun accountScreenIsPortraitFillsTheEmailsClosesAndShowsThreeControlsOnDmm() {
        val uid = login()
        assertEquals(1, answer<Any> { Landevo_SDK.link("fb", it) }.first)
        server.users[uid]!!.linked["gg"] = "g1"
        val screen = openAccount()
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
        loaded()
        screen.root.click("rel_account_bind")
        val bind = dialog()
        assertEquals(server.users[uid]!!.linked["fb"] + "@fb.example", bind.find<TextView>("tv_bind_account_fb").text)
        assertEquals("g1@gg.example", bind.find<TextView>("tv_bind_account_gg").text)
        assertEquals("連携解除", bind.find<Button>("btn_bind_bind_state_fb").text)
        assertEquals("連携", bind.find<Button>("btn_bind_bind_state_gg").text)
        screen.root.click("btn_account_close")
        assertTrue(screen.isFinishing)

        SdkSettings.platform = "dmm"
        val dmm = openAccount().root
        assertEquals(listOf("get_transfer", "recovery"), rows.filter { dmm.find<View>("rel_account_$it").visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, dmm.find<View>("btn_account_close").visibility)
    }

    /**
     * A local server replies ret 1 with data built from the request's time. Both "1|1" and
     * "<time>|0" lead to a logged userInfoHandleContent_fail and to an exit scheduled 3 s later.
     */
    @Test
    fun userInfoWithAnotherTimeOrStatusIsReportedAndTheAppExitsAfter3s() {
        login()
        var data: (String) -> String = { "1|1" }
        // Port 0 lets the system pick a free port.
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fake.createContext("/") { exchange ->
            val time = JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("time")
            val body = JSONObject().put("ret", 1).put("content", JSONObject().put("data", data(time))).toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        fake.start()
        SdkSettings.serverUrl = "http://127.0.0.1:${fake.address.port}"
        for (reply in listOf<(String) -> String>({ "1|1" }, { "$it|0" })) {
            data = reply
            ShadowLog.clear()
            val start = SystemClock.uptimeMillis()
            openAccount()
            until { ShadowLog.getLogsForTag("LandevoSDK").any { "userInfoHandleContent_fail" in it.msg } }
            // exit() ends the process: the looper is not run past it, only its 3 s delay is checked
            val exitAt = shadowOf(getMainLooper()).lastScheduledTaskTime.toMillis() - 3000
            // Subtracting the 3 s delay from the last scheduled task time must give a moment
            // between opening the screen and now.
            assertTrue(exitAt in start..SystemClock.uptimeMillis())
            // Resetting the queue drops the scheduled exit, so it never runs.
            shadowOf(getMainLooper().queue).reset()
        }
        fake.stop(0)
        BusinessBootstrap.hideLoading()
    }

    /**
     * With bind_types "huawei,fb", only the fb and huawei rows are visible. Linking fb changes its
     * label first and fills the email after 1 s of looper time; unlinking restores the label,
     * clears the email and empties the linked list. A huawei link shows the Fail toast and keeps
     * its label.
     */
    @Test
    fun bindDialogListsTheServerTypesLinksUnlinksAndKeepsAFailedRow() {
        server.config.put("bind_types", "huawei,fb")
        // Init runs again so the new bind_types reach the SDK.
        init()
        val uid = login()
        val screen = openAccount()
        loaded()
        screen.root.click("rel_account_bind")
        val bind = dialog()
        assertEquals(listOf("fb", "huawei"), listOf("fb", "huawei", "gg").filter { bind.find<View>("rel_bind_bind_view_$it").visibility == View.VISIBLE })
        val fb = bind.find<Button>("btn_bind_bind_state_fb")
        val email = bind.find<TextView>("tv_bind_account_fb")
        assertEquals("連携", fb.text)
        fb.performClick()
        until { fb.text == "連携解除" }
        assertEquals("", email.text)
        // The email only appears after the looper clock has moved on by a second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        until { email.text == server.users[uid]!!.linked["fb"] + "@fb.example" }
        fb.performClick()
        until { fb.text == "連携" }
        assertEquals("", email.text)
        assertEquals(listOf<String>(), Landevo_SDK.getLinkedList())

        val huawei = bind.find<Button>("btn_bind_bind_state_huawei")
        huawei.performClick()
        until { ShadowToast.getTextOfLatestToast() == fail }
        assertEquals("連携", huawei.text)
    }

    /**
     * Without a role id, the reset button only logs "roleId or roleName is null" and posts nothing
     * to /sdk/transfer/get. After pushRoleData, a request for a removed user shows the Fail toast
     * and enables the button again. Once the user is back, the id and password are shown, the
     * button stays disabled, and role_id "r1" is sent.
     */
    @Test
    fun transferButtonShowsTheIdAndPasswordWithRoleDataOnly() {
        val uid = login()
        BusinessInfo.session.roleId.value = null
        val screen = openAccount()
        // The post count before the click, so only posts made after it are searched.
        val posts = server.posts.size
        screen.root.click("rel_account_get_transfer")
        dialog().click("btn_transfer_reset_paw")
        assertTrue(ShadowLog.getLogsForTag("LandevoSDK").any { "roleId or roleName is null" in it.msg })
        assertTrue(server.posts.drop(posts).none { it.first == "/sdk/transfer/get" })

        Landevo_SDK.pushRoleData("r1", "hero", "s1", "10")
        screen.root.click("rel_account_get_transfer")
        val transfer = dialog()
        val button = transfer.find<Button>("btn_transfer_reset_paw")
        val user = server.users.remove(uid)!!
        button.performClick()
        until { button.isEnabled }
        assertEquals(fail, ShadowToast.getTextOfLatestToast())
        server.users[uid] = user
        button.performClick()
        until { transfer.find<TextView>("tv_transfer_transfer_id").text == "T$uid" }
        assertEquals(user.transferPwd, transfer.find<TextView>("tv_transfer_transfer_pwd").text)
        assertFalse(button.isEnabled)
        assertEquals("r1", server.posts.last { it.first == "/sdk/transfer/get" }.second.getString("role_id"))
    }

    /**
     * With no purchases, recovery shows the "none" message. With p1, it posts ["p1"], shows "done"
     * and leaves nothing unfinished. After a logout, recovering p2 shows "fail" and p2 stays
     * unfinished, so finish("p2") clears it for later tests.
     */
    @Test
    fun recoveryTellsTheUserWhetherPurchasesWereRestored() {
        login()
        val screen = openAccount()
        screen.root.click("rel_account_recovery")
        assertEquals(screen.getString(com.landevo.sdk.R.string.landevo_res_text_ui_recovery_none), message())
        BillingService.addPurchase("p1")
        screen.root.click("rel_account_recovery")
        val done = screen.getString(com.landevo.sdk.R.string.landevo_res_text_ui_recovery_done)
        until { message() == done }
        assertEquals("[\"p1\"]", server.posts.last { it.first == "/sdk/charge/recovery" }.second.getJSONArray("purchases").toString())
        assertEquals(listOf<String>(), BillingService.unfinishedPurchases())

        answer<Any> { Landevo_SDK.logoutNonUI(false, it) }
        BillingService.addPurchase("p2")
        Landevo_SDK.chargeRecovery()
        val failed = screen.getString(com.landevo.sdk.R.string.landevo_res_text_ui_recovery_fail)
        until { message() == failed }
        assertEquals(listOf("p2"), BillingService.unfinishedPurchases())
        BillingService.finish("p2")
    }

    /**
     * Cancel closes only the dialog and keeps the user. OK removes the user from the server, logs
     * out, finishes the screen, shows the Success toast and records a single "logout" event.
     */
    @Test
    fun deleteOkDeletesTheUserAndClosesWhileCancelOnlyClosesTheDialog() {
        val uid = login()
        val screen = openAccount()
        screen.root.click("rel_account_account_del")
        val cancel = dialog()
        cancel.click("btn_del_cancel")
        assertFalse(cancel.isShowing)
        assertFalse(screen.isFinishing)
        assertTrue(uid in server.users)

        screen.root.click("rel_account_account_del")
        val delete = dialog()
        delete.click("btn_del_ok")
        until { screen.isFinishing }
        assertFalse(delete.isShowing)
        assertNull(server.users[uid])
        assertFalse(BusinessInfo.loginState.isLoggedIn())
        assertEquals(LocalizedText.of(ResultCode.Success.ordinal), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("logout"), events)
    }

    /**
     * The added handler answers every Logout with Fail, and the test relies on the handler added
     * last being the one that takes Logout; adding LoginManager3 again in finally puts the SDK's
     * handler back. With the failing handler, the row shows the Fail toast and keeps the screen;
     * afterwards, the row logs out and finishes the screen.
     */
    @Test
    fun logoutRowLogsOutAndClosesAndAFailureShowsTheMessage() {
        login()
        val screen = openAccount()
        // Logout without delete cannot fail in the SDK: a failing Logout handler stands in for one.
        EventBus.add(object : EventHandler {
            override fun registrations() = listOf(
                EventRegistrationSimple<Boolean>(EventCategory.Logout.ordinal) { id, _, _ -> EventBus.sendResult(id, 0, ResultCode.Fail.ordinal) },
            )
            override fun bindQueue(queue: EventHandle) {}
            override fun eventRecords() = emptyList<EventRecord<*>>()
        })
        try {
            screen.root.click("rel_account_logout")
            until { ShadowToast.getTextOfLatestToast() == fail }
            assertFalse(screen.isFinishing)
        } finally {
            EventBus.add(LoginManager3.getInstance())
        }
        screen.root.click("rel_account_logout")
        until { screen.isFinishing }
        assertFalse(BusinessInfo.loginState.isLoggedIn())
        assertEquals(listOf("logout"), events)
    }
}
