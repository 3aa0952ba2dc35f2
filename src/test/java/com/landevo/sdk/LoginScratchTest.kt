package com.landevo.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.landevo.sdk.appauth.Landevo_AuthorizationActivity
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.common.SdkSettings
import com.landevo.sdk.helper.ResourceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.server.SdkServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginScratchTest {
    private fun <T> await(fn: ((Int, String, T?) -> Unit) -> Unit): Triple<Int, String, T?> {
        var result: Triple<Int, String, T?>? = null
        fn { c, m, d -> result = Triple(c, m, d) }
        waitFor { result != null }
        return result!!
    }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Thread.sleep(10)
        }
    }

    @Test
    fun endToEnd() {
        val server = SdkServer("0123456789abcdef").start()
        try {
            SdkSettings.serverUrl = server.url()
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            Landevo_SDKAndroid.onCreate(activity)
            val init = await<Landevo_DataInit> { cb -> Landevo_SDK.init("1.0", cb::invoke) }
            println("init $init")
            assertEquals(1, init.first)

            val guest = await<Landevo_DataLogin> { cb -> Landevo_SDK.login("guest", cb::invoke) }
            println("guest $guest")
            assertEquals(1, guest.first)
            val uid = guest.third!!.uid
            waitFor { server.posts.count { it.first == "/flowsdk/track" } >= 2 }
            println(server.posts.map { it.first + " " + it.second })

            val again = await<Landevo_DataLogin> { cb -> Landevo_SDK.login("guest", cb::invoke) }
            assertEquals(uid, again.third!!.uid)

            // fb link
            val link = await<Any> { cb -> Landevo_SDK.link("fb", cb::invoke) }
            assertEquals(1, link.first)
            assertEquals(listOf("fb"), Landevo_SDK.getLinkedList())
            val badLink = await<Any> { cb -> Landevo_SDK.link("guest", cb::invoke) }
            println("bad link $badLink")

            // gg link through the authorization activity
            var ggLink: Triple<Int, String, Any?>? = null
            Landevo_SDK.link("gg") { c, m, d -> ggLink = Triple(c, m, d) }
            val browse = shadowOf(activity).nextStartedActivity
            println("browser ${browse.action} ${browse.data}")
            val connection = URL(browse.data.toString()).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val location = connection.getHeaderField("Location")
            println("redirect $location")
            Robolectric.buildActivity(Landevo_AuthorizationActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(location))).create()
            waitFor { ggLink != null }
            assertEquals(1, ggLink!!.first)
            assertEquals(setOf("fb", "gg"), Landevo_SDK.getLinkedList().toSet())

            val unlink = await<Any> { cb -> Landevo_SDK.unlink("fb", cb::invoke) }
            assertEquals(1, unlink.first)
            assertEquals(listOf("gg"), Landevo_SDK.getLinkedList())

            Landevo_SDK.pushRoleData("r1", "role", "s1", "1")
            val transfer = await<Landevo_DataTransferInfo> { cb -> Landevo_SDK.getTransferInfo(Landevo_TransferInfoOptions("r1", "role", true), cb::invoke) }
            println("transfer $transfer")
            assertNotNull(transfer.third)

            val dot = await<Any> { cb -> Landevo_SDK.customerServiceDot(cb::invoke) }
            println("dot $dot")

            val out = await<Any> { cb -> Landevo_SDK.logout(cb::invoke) }
            assertEquals(1, out.first)
            assertTrue(!BusinessInfo.loginState.isLoggedIn())

            val token = await<Landevo_DataLogin> { cb -> Landevo_SDK.login("token", cb::invoke) }
            println("token $token")
            assertEquals(0, token.first)

            // transfer login: wrong then right
            var tl: Triple<Int, String, Landevo_DataLogin?>? = null
            Landevo_SDK.login("transfer") { c, m, d -> tl = Triple(c, m, d) }
            ShadowLooper.idleMainLooper()
            val tips = ShadowDialog.getLatestDialog() as AlertDialog
            tips.findViewById<Button>(ResourceHelper.getId(activity, "btn_landevo_transfer_tips_ok"))!!.performClick()
            ShadowLooper.idleMainLooper()
            val input = ShadowDialog.getLatestDialog() as AlertDialog
            input.findViewById<EditText>(ResourceHelper.getId(activity, "ed_landevo_transfer_input_id"))!!.setText(transfer.third!!.id)
            input.findViewById<EditText>(ResourceHelper.getId(activity, "ed_landevo_transfer_input_pwd"))!!.setText("wrong")
            input.findViewById<Button>(ResourceHelper.getId(activity, "btn_landevo_transfer_input_ok"))!!.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            println("toast ${ShadowToast.getTextOfLatestToast()}")
            input.findViewById<EditText>(ResourceHelper.getId(activity, "ed_landevo_transfer_input_pwd"))!!.setText(transfer.third!!.pwd)
            input.findViewById<Button>(ResourceHelper.getId(activity, "btn_landevo_transfer_input_ok"))!!.performClick()
            waitFor { tl != null }
            println("transfer login $tl")
            assertEquals(uid, tl!!.third!!.uid)

            val sw = await<Landevo_DataLogin> { cb -> Landevo_SDK.switchAccount("fb", cb::invoke) }
            println("switch $sw")
            assertEquals(1, sw.first)

            val del = await<Any> { cb -> Landevo_SDK.logout(true, cb::invoke) }
            assertEquals(1, del.first)
            val fresh = await<Landevo_DataLogin> { cb -> Landevo_SDK.login("guest", cb::invoke) }
            println("fresh $fresh")
            assertTrue(fresh.third!!.uid != uid)
            println(server.posts.map { it.first })
        } finally {
            server.stop()
        }
    }
}
