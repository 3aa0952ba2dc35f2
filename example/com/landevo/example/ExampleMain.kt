/*
 * Builds ExampleActivity under Robolectric against a local SdkServer, catches the intent the
 * account screen was started with, and builds that screen by hand. It then clicks the screen's
 * linked-accounts row and prints the emails the dialog shows. Posted work only runs when the main
 * looper is drained, so every wait goes through idleUntil.
 */
package com.landevo.example

import android.os.Looper
import android.widget.TextView
import com.landevo.sdk.Landevo_ReceiverActivity
import com.landevo.sdk.common.SdkSettings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.SdkServer

/**
 * Runs ExampleActivity under Robolectric against the server stand-in, and prints what the
 * account screen shows: `mvn -B test -Dtest=ExampleMain`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    /**
     * Drains the main looper up to 100 times, 20 ms apart, answering true as soon as done holds
     * and false after roughly two seconds.
     */
    private fun idleUntil(done: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun run() {
        val server = SdkServer("0123456789abcdef").start()
        // Set before the activity is built, since its onCreate sends init's request at once.
        SdkSettings.serverUrl = server.url()
        val game = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        var screen: android.content.Intent? = null
        idleUntil { shadowOf(game).nextStartedActivity?.also { screen = it } != null }
        val account = Robolectric.buildActivity(Landevo_ReceiverActivity::class.java, screen!!).setup().get()
        println("account screen: ${account.javaClass.simpleName} opened")
        // The user opens the linked-accounts dialog, which shows the emails the screen fetched.
        idleUntil { server.posts.any { it.first == "/sdk/user/info" } }
        // Never true, so it runs all 100 rounds and gives queued work its full time to run.
        idleUntil { false }
        account.findViewById<android.view.View>(account.resources.getIdentifier("rel_account_bind", "id", account.packageName)).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        for (type in listOf("fb", "gg")) {
            val email = dialog.findViewById<TextView>(account.resources.getIdentifier("tv_bind_account_$type", "id", account.packageName))
            println("account screen: $type email=\"${email.text}\"")
        }
        server.stop()
    }
}
