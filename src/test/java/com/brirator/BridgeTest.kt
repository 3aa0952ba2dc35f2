/*
 * Robolectric tests that drive JPInitManager through SdkEventManager the way a game would, then
 * check what comes back: results on the game's own subscriber, state in ActivityHolder and
 * ContextUtil, dialogs and started activities through Robolectric shadows, and requests recorded
 * by the local SdkServer. Each test starts with a fresh activity announced through the create
 * lifecycle event. Callbacks posted to the main looper run only when it is idled, so waitFor keeps
 * idling while polling. Push counts are compared against a count taken before the action, because
 * every test shares the server and its recorded posts.
 */
package com.brirator

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import com.brirator.core.constant.EventType
import com.brirator.core.constant.LifecycleEventType
import com.brirator.core.entity.BasicInfo
import com.brirator.core.entity.role.RoleInfo
import com.brirator.core.entity.role.RoleType
import com.brirator.core.event.AdsEventsEvent
import com.brirator.core.event.AppReviewEvent
import com.brirator.core.event.ExitGameEvent
import com.brirator.core.event.ExitGameResultEvent
import com.brirator.core.event.LifecycleEvent
import com.brirator.core.event.SdkEventManager
import com.brirator.core.event.SplashEvent
import com.brirator.core.event.SplashResultEvent
import com.brirator.core.event.UpdateRoleInfoEvent
import com.brirator.core.util.ContextUtil
import com.brirator.core.util.SharedPreferencesUtils
import com.brirator.jpgoogle.JPInitManager
import com.brirator.task.init.bean.ReqInitEvent
import com.brirator.task.init.bean.ReqInitResultEvent
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.SdkSettings
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stub.server.SdkServer
import java.net.ServerSocket
import java.time.Duration

/**
 * JPInitManager's handlers as a game drives them: events posted on SdkEventManager, results heard by
 * the game's own subscriber, pushes seen by the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    companion object {
        /**
         * Started lazily on first use and then shared by every test in the class, so its posts
         * accumulate across tests.
         */
        val server by lazy { SdkServer("0123456789abcdef").start() }
    }

    /** The game's subscriber: every result event it hears. */
    class Game {
        val heard = mutableListOf<Any>()

        @Subscribe fun splash(e: SplashResultEvent) = heard.add(e)

        @Subscribe fun init(e: ReqInitResultEvent) = heard.add(e)

        @Subscribe fun exit(e: ExitGameResultEvent) = heard.add(e)
    }

    private val game = Game()
    private lateinit var controller: ActivityController<Activity>
    private val activity get() = controller.get()

    private fun post(event: Any) = SdkEventManager.postEvent(event)

    private fun life(type: LifecycleEventType, a: Activity) = post(LifecycleEvent(type, a))

    /**
     * Up to 250 rounds of idling the main looper, checking and sleeping 20 ms, about five seconds,
     * before failing.
     */
    private fun waitFor(what: () -> Boolean) {
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The data of each event push of that name the server got. */
    private fun pushed(name: String) = server.posts.toList()
        .filter { it.first == "/flowsdk/event" && it.second.optString("event") == name }
        .map { it.second.getJSONObject("data").toString() }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    @Before
    fun setUp() {
        // Points the SDK at the local server before anything is posted.
        SdkSettings.serverUrl = server.url()
        // Called only so that the manager exists before the first event is posted.
        JPInitManager.getInstance()
        SdkEventManager.register(game)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        // The first activity is made current through the same lifecycle event a game sends.
        life(LifecycleEventType.onGameActivityCreate, activity)
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(game)

    @Test
    fun lifecycleReachesTheSdkAndTheCurrentActivityFollows() {
        assertEquals(activity, ActivityHolder.activity)
        assertEquals(activity, ContextUtil.getCurrentActivity())
        // The game opens a second activity: a pauses, b starts, a stops and is destroyed.
        life(LifecycleEventType.onGameActivityPause, activity)
        val b = Robolectric.buildActivity(Activity::class.java).setup()
        life(LifecycleEventType.onGameActivityCreate, b.get())
        post(LifecycleEvent(LifecycleEventType.onGameActivityResult, b.get(), 7, 8, null))
        life(LifecycleEventType.onGameActivityResume, b.get())
        life(LifecycleEventType.onGameActivityStop, activity)
        // The first activity is really torn down before its destroy event is posted.
        controller.pause().stop().destroy()
        life(LifecycleEventType.onGameActivityDestroy, activity)
        // After a's destroy, the current activity is b, the one created and resumed last.
        assertEquals(b.get(), ActivityHolder.activity)
        assertEquals(b.get(), ContextUtil.getCurrentActivity())
        val logs = ShadowLog.getLogsForTag("LandevoSDK").map { it.msg }
        // The SDK logs the pause with the activity's class name, the stop, and the result's
        // request code 7, result code 8 and null data.
        assertTrue(logs.toString(), logs.containsAll(listOf("onPause ${activity.localClassName}", "onStop", "onActivityResult 7 8 null")))
        b.pause().stop().destroy()
        life(LifecycleEventType.onGameActivityDestroy, b.get())
        // Destroying the last known activity leaves neither holder pointing at anything.
        assertEquals(null, ActivityHolder.activity)
        assertEquals(null, ContextUtil.getCurrentActivity())
    }

    @Test
    fun splashShowsInTheViewGroupThenPostsItsResult() {
        val group = FrameLayout(activity)
        post(SplashEvent(activity, group))
        // The image is added during the post itself, before the looper runs.
        assertNotNull((group.getChildAt(0) as ImageView).drawable)
        assertTrue(game.heard.isEmpty())
        // Advancing the main looper's clock by one second removes the view and delivers exactly
        // one result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, group.childCount)
        assertTrue(game.heard.single() is SplashResultEvent)
    }

    @Test
    fun initSuccessStoresTheDidAndTracksActivation() {
        // Counted first because earlier tests may already have pushed this event to the shared
        // server.
        val before = pushed("create_sdkac").size
        post(ReqInitEvent())
        waitFor { game.heard.isNotEmpty() }
        // Code 0 is what a successful init reports.
        assertEquals(0, (game.heard.single() as ReqInitResultEvent).res.code)
        val did = SharedPreferencesUtils.getString("CHANNEL_DID")
        assertTrue(did.isNotEmpty())
        // The stored DID and BasicInfo's unique id must be the same value.
        assertEquals(did, BasicInfo.getInstance().uniqueId)
        // The activation push may arrive after the result, so it is awaited separately.
        waitFor { pushed("create_sdkac").size > before }
    }

    @Test
    fun initFailurePosts100000PlusTheCodeAndStillTracks() {
        val before = pushed("create_sdkac").size
        // Binding port 0 picks a free port, and closing it right away leaves nothing listening
        // there, so the request is refused.
        SdkSettings.serverUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        post(ReqInitEvent())
        // The request has left for the closed port; the push after the answer reaches the server.
        SdkSettings.serverUrl = server.url()
        waitFor { game.heard.isNotEmpty() }
        // With no answer at all, the result code is exactly 100000.
        assertEquals(100000, (game.heard.single() as ReqInitResultEvent).res.code)
        waitFor { pushed("create_sdkac").size > before }
    }

    @Test
    fun roleInfoPushesByTypeAndLoginRecoversCharges() {
        fun role(type: RoleType, id: String, name: String?, level: Int) =
            post(UpdateRoleInfoEvent(RoleInfo(type, "r$id", "s$id", name, "srv1", level)))
        fun recoveryShown(): Boolean {
            // Only a showing dialog counts, and dismissing it keeps the next check from seeing the
            // same one again.
            val shown = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return false
            shown.dismiss()
            return shadowOf(shown).message == "There are no purchases to restore."
        }
        // The second id string, s1, is what the session keeps as the role id.
        role(RoleType.ROLE_LOGIN, "1", "hero", 3)
        assertEquals("s1", BusinessInfo.session.roleId.value)
        assertTrue(recoveryShown())
        role(RoleType.ROLE_LOGIN, "2", null, 3)
        assertEquals("a missing name skips pushRoleData", "s1", BusinessInfo.session.roleId.value)
        assertTrue("loginService runs anyway", recoveryShown())
        // Of these three, only the level-up to 5 should produce a role_lv push, and the creation
        // the single create_role push.
        role(RoleType.ROLE_LEVELUP, "1", "hero", 0)
        role(RoleType.ROLE_CREATED, "1", "hero", 1)
        role(RoleType.ROLE_LEVELUP, "1", "hero", 5)
        waitFor { pushed("role_lv").isNotEmpty() && pushed("create_role").isNotEmpty() }
        waitFor { server.posts.any { it.first == "/flowsdk/report" && it.second.getJSONObject("data").optString("role_id") == "s1" } }
        // Gives late duplicate pushes time to arrive, so the exact-list checks below can catch
        // them.
        Thread.sleep(200)
        assertEquals(listOf("""{"level":"5"}"""), pushed("role_lv"))
        // create_role carries the first id, r1, while the report below uses the second, s1.
        assertEquals(listOf("""{"roleid":"r1"}"""), pushed("create_role"))
        val report = server.posts.filter { it.first == "/flowsdk/report" }.map { it.second.getJSONObject("data") }
        assertEquals(listOf("s1"), report.map { it.getString("role_id") })
        // Comparing the whole object's text rules out extra fields and checks that level is sent
        // as the string 3.
        assertEquals(JSONObject(mapOf("role_id" to "s1", "role_name" to "hero", "server_id" to "srv1", "level" to "3")).toString(),
            report.single().toString())
    }

    @Test
    fun adsEventPushesItsNameAndParamsOrAnEmptyMap() {
        post(AdsEventsEvent("ad_done", mapOf("place" to "shop")))
        post(AdsEventsEvent("ad_open", null))
        waitFor { pushed("ad_done").isNotEmpty() && pushed("ad_open").isNotEmpty() }
        assertEquals(listOf("""{"place":"shop"}"""), pushed("ad_done"))
        // Null parameters are pushed as an empty object.
        assertEquals(listOf("{}"), pushed("ad_open"))
    }

    @Test
    fun appReviewOpensTheStorePage() {
        post(AppReviewEvent())
        // The store intent is already recorded when the post returns, without idling the looper.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=${activity.packageName}", intent.dataString)
    }

    @Test
    fun exitDialogContinueOnlyClosesAndExitPostsTheResult() {
        post(ExitGameEvent())
        val dialog = latestDialog()
        assertEquals("ゲームを終了しますか？", shadowOf(dialog).message)
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        // Idling after the outside touch lets any close it posted happen before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("an outside touch does not close it", dialog.isShowing)
        val continueButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("続ける", continueButton.text)
        continueButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(game.heard.isEmpty())

        post(ExitGameEvent())
        // The second post shows a new dialog, and its negative button ends the game.
        val exitButton = latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("終了", exitButton.text)
        exitButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(latestDialog().isShowing)
        // The earlier continue added nothing, so the exit result must be the only one heard.
        val result = game.heard.single() as ExitGameResultEvent
        assertTrue(result.isExit)
        assertEquals(EventType.EXIT_RES, result.eventType)
    }
}
