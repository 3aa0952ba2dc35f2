/*
 * Base for Robolectric tests that run the SDK as a game would. Before each test there is a fresh
 * Activity, settings aimed at the shared server, captured game events and a finished init. answer
 * turns a callback-based SDK call into a blocking one: it lets until idle the main looper until
 * the callback has fired. The view helpers look views up by resource name through ResourceHelper.
 */
package com.landevo.sdk.business.maodian

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper.getMainLooper
import android.view.View
import com.landevo.sdk.Landevo_DataInit
import com.landevo.sdk.Landevo_DataLogin
import com.landevo.sdk.Landevo_ReceiverActivity
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.Landevo_SDKAndroid
import com.landevo.sdk.Landevo_SDKCallback
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.common.SdkSettings
import com.landevo.sdk.helper.ResourceHelper
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stub.server.SdkServer

/**
 * A game on the SDK: one server stand-in for the run, a new game activity and init per test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GameTest {
    companion object {
        /**
         * Kept in the companion and started lazily, so one server serves every test of every
         * subclass.
         */
        val server by lazy { SdkServer("0123456789abcdef").start() }
        /**
         * First read in the first startGame, so it keeps the original toyo value that later tests
         * restore.
         */
        val toyo by lazy { server.config.getString("toyo") }
    }

    lateinit var game: Activity
    val events = mutableListOf<String>()

    @Before
    fun startGame() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        Landevo_SDKAndroid.onCreate(game)
        SdkSettings.serverUrl = server.url()
        SdkSettings.platform = ""
        BusinessInfo.gameListener = { name, _ -> events += name }
        // Undoes config changes made by earlier tests, such as the toyo values NoticeToyoTest
        // sets.
        server.config.put("bind_types", "fb,huawei,gg").put("toyo", toyo)
        init()
    }

    fun init() = answer<Landevo_DataInit> { Landevo_SDK.init("1.0", it) }

    /** Logs the user before out and a new guest in; answers the guest's uid. */
    fun login(): String {
        if (BusinessInfo.loginState.isLoggedIn()) answer<Any> { Landevo_SDK.logoutNonUI(false, it) }
        answer<Landevo_DataLogin> { Landevo_SDK.login("guest", it) }
        return BusinessInfo.loginState.userId.value!!
    }

    /** Calls fn with a callback and waits for its (code, message). */
    fun <T> answer(fn: (Landevo_SDKCallback<T>) -> Unit): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        fn(Landevo_SDKCallback { code, message, _ -> result = code to message })
        // Callbacks posted to the main thread only run while until idles the looper.
        until { result != null }
        return result!!
    }

    /**
     * Runs up to 250 rounds of an idle then a 20 ms sleep, roughly five seconds, before failing.
     * The sleep gives background work, such as server answers, time to progress.
     */
    fun until(cond: () -> Boolean) {
        repeat(250) {
            shadowOf(getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** The account screen as the game opens it, with its user info answered. */
    fun openAccount(): Activity {
        Landevo_MaodianSDK.showAccountView()
        shadowOf(getMainLooper()).idle()
        // Takes the intent the SDK started from the game activity and builds the receiver activity
        // from it.
        val intent = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(Landevo_ReceiverActivity::class.java, intent).setup().get()
    }

    fun loaded() = until { !ShadowDialog.getLatestDialog().isShowing }

    fun dialog(): AlertDialog {
        shadowOf(getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    fun message(): String = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    val Activity.root: View get() = window.decorView

    @Suppress("UNCHECKED_CAST")
    fun <V : View> View.find(name: String): V = findViewById<View>(ResourceHelper.getViewId(context, name)) as V

    fun <V : View> AlertDialog.find(name: String): V = window!!.decorView.find(name)

    fun View.click(name: String) = find<View>(name).performClick()

    fun AlertDialog.click(name: String) = window!!.decorView.click(name)
}
