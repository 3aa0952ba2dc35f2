/*
 * Runs the ad flows under Robolectric from the game-facing Landevo_SDK calls: starting the Bigo
 * SDK, preloading, showing and stopping the app open ad, and showing, hiding and resuming the
 * banner with its bid choice. Each test builds a new activity, calls onCreate and marks Init as
 * successful, so ad work that waits for Init can go ahead. Results reach the test in three ways:
 * show answers through the VideoAdShowOptions callback, events posted to the server and read by
 * events(), and the win and loss notices BidRecorder captures. idle() moves the main looper's
 * clock forward, and that clock drives delayed loads and the 30 s banner choice.
 */
package com.landevo.sdk.business.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.Landevo_SDKAndroid
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.ads.BannerManager.ShowOptions
import com.landevo.sdk.business.ads.bigo.BigoPlatform
import com.landevo.sdk.common.SdkSettings
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.helper.ResourceHelper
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.api.Bid
import stub.server.SdkServer
import java.util.concurrent.TimeUnit

/**
 * Records what the SDK tells the ad service about banner bids: (win|loss, own price, other price).
 */
@Implements(Bid::class)
class BidRecorder {
    /**
     * The Bid this shadow stands for, injected by Robolectric so that its price can be read when
     * the SDK notifies it.
     */
    @RealObject
    private lateinit var bid: Bid

    /**
     * Replaces Bid.notifyWin and records the winner's own price with the second price it was told;
     * name is ignored.
     */
    @Implementation
    fun notifyWin(second: Double, name: String) = told.add(Triple("win", bid.price, second))

    /**
     * Replaces Bid.notifyLoss and records the loser's own price with the winning price it was
     * told, so a test can check that both sides of one choice agree.
     */
    @Implementation
    fun notifyLoss(first: Double, name: String, reason: Int) = told.add(Triple("loss", bid.price, first))

    companion object {
        // Shared by every Bid and every test, in the order the notices came; start() clears it
        // before each test.
        val told = mutableListOf<Triple<String, Double, Double>>()
    }
}

/**
 * Handlers and singletons live for the whole run: each test starts from the game's onCreate and
 * leaves no ad loading or kept.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BidRecorder::class])
class AdsTest {
    /**
     * JUnit makes a new AdsTest for each test method, so each test gets its own server, and stop()
     * ends it.
     */
    private val server = SdkServer("0123456789abcdef").start()
    private lateinit var activity: Activity
    /**
     * Each show answer as (code, message); the tests expect 1 for a shown ad and 0 for a stop or a
     * failure.
     */
    private val answers = mutableListOf<Pair<Int, String>>()
    /**
     * The callback's third argument is ignored.
     */
    private val options = VideoAdShowOptions { code, message, _ -> answers += code to message }

    @Before
    fun start() {
        // Set before onCreate so this test's requests go to this test's server.
        SdkSettings.serverUrl = server.url()
        BidRecorder.told.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Landevo_SDKAndroid.onCreate(activity)
        // Init is marked successful directly rather than through an init call, so handlers waiting
        // on Init run at the next idle.
        EventBus.sendResult(EventCategory.Init.ordinal, 1, ResultCode.Success.ordinal)
    }

    @After
    fun stop() = server.stop()

    /**
     * Moves the main looper clock forward by seconds and runs every task that is then due; 0 runs
     * only what is already due.
     */
    private fun idle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    private fun text(name: String) = ResourceHelper.getString(activity, name)

    /** The data of the `name` events the server got, once there are count of them (at most 5 s). */
    private fun events(name: String, count: Int = 1): List<JSONObject> {
        // Polls for up to 5 s and returns whatever it has found by then, possibly fewer than
        // count, so a caller's single() or index fails instead of hanging; toList() takes a
        // snapshot of the posts before filtering.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            val found = server.posts.toList().filter { it.first == "/flowsdk/event" && it.second["event"] == name }
                .map { it.second.getJSONObject("data") }
            if (found.size >= count || System.currentTimeMillis() > end) return found
            // Idling between polls lets main-thread work that posts events run, and the sleep
            // gives the server time to record the posts.
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * JSONObject.opt gives null for a missing key, so a missing field shows up as null in the
     * compared list.
     */
    private fun fields(data: JSONObject, vararg names: String) = names.map { data.opt(it) }

    /**
     * A normal initBanner starts the SDK and creates all three ad holders. When the SDK's static
     * context is cleared and the app id resolves to "", initSdk leaves the SDK uninitialized and
     * all three holders null.
     */
    @Test
    fun bigoStartsWithTheResourceIdsButNotWithAnEmptyAppId() {
        Landevo_SDK.initBanner(false)
        idle()
        assertTrue(BigoAdSdk.isInitialized())
        listOf(BigoPlatform.rewardVideo, BigoPlatform.interstitial, BigoPlatform.banner).forEach(::assertNotNull)
        // Reads the private static field by reflection; the finally block restores both this field
        // and the real config, so later tests in the same run still see a started SDK.
        val sdkContext = BigoAdSdk::class.java.getDeclaredField("context").apply { isAccessible = true }
        val kept = sdkContext.get(null)
        try {
            sdkContext.set(null, null)
            // loadConfig takes a lookup from resource name to value; only the app id is replaced
            // with "", and every other name still comes from resources.
            BigoPlatform.loadConfig { if (it == "landevo_res_AD_BIGO_APP_ID") "" else text(it) }
            BigoPlatform.initSdk(0)
            assertFalse(BigoAdSdk.isInitialized())
            assertEquals(listOf(null, null, null), listOf(BigoPlatform.rewardVideo, BigoPlatform.interstitial, BigoPlatform.banner))
        } finally {
            sdkContext.set(null, kept)
            BigoPlatform.loadConfig(::text)
        }
    }

    /**
     * preloadAppOpenAd does nothing until Init completes. After that, a show answers at once from
     * the preloaded ad, and the later ad events are only posted to the server.
     */
    @Test
    fun appOpenAdPreloadsAfterInitAndItsShowAnswersOnce() {
        val preload = EventCategory.AdAppOpenPreload.ordinal
        // Clearing Init as well as the preload makes the preload wait for a new Init result.
        EventBus.clearEvents(intArrayOf(EventCategory.Init.ordinal, preload))
        Landevo_SDK.preloadAppOpenAd()
        idle()
        assertFalse("waits for Init", EventBus.isComplete(preload))
        EventBus.sendResult(EventCategory.Init.ordinal, 1, ResultCode.Success.ordinal)
        idle()
        assertTrue(EventBus.isComplete(preload))
        Landevo_SDK.showAppOpenAd(options)
        // The answer is checked before any idle, so it must arrive synchronously inside
        // showAppOpenAd.
        assertEquals("the preloaded ad shows at once", listOf(1 to text("landevo_res_text_success")), answers)
        idle()
        val impression = events("ad_impression").single()
        // The app open ad reports type "1" and uses the interstitial slot.
        assertEquals(listOf("1", "bigo", "slot_interstitial"), fields(impression, "type", "platform", "slot_id"))
        assertEquals("later ad events are only logged", 1, answers.size)
    }

    /**
     * A stop made before the looper runs answers 0 with the stop text and posts open_stop. The ad
     * that loads afterwards is kept, so the next show answers 1 at once.
     */
    @Test
    fun stopWhileAShowWaitsAnswersTheStopTextAndBlocksTheAd() {
        Landevo_SDK.showAppOpenAd(options)
        Landevo_SDK.stopAppOpenAd()
        idle()
        assertEquals(listOf(0 to text("landevo_res_text_ad_app_open_stop")), answers)
        val stop = events("open_stop").single()
        assertEquals(listOf("1", "slot_interstitial", "bigo"), fields(stop, "type", "ad_id", "ad_type"))
        Landevo_SDK.showAppOpenAd(options)
        assertEquals("the blocked ad is kept for the next show", 1, answers.last().first)
        // Runs the remaining work so that no load is left pending for the next test.
        idle()
    }

    /**
     * With an empty interstitial unit id, a stop made before the looper runs answers with the stop
     * text. A stop made after the looper has run answers nothing more: the only answer is the Fail
     * text. Each case has exactly one entry.
     */
    @Test
    fun aShowWhoseLoadFailsAnswersOnceWhetherStoppedBeforeOrAfterTheFailure() {
        val slot = BigoPlatform.interstitialUnitId
        BigoPlatform.interstitialUnitId = ""
        try {
            Landevo_SDK.showAppOpenAd(options)
            Landevo_SDK.stopAppOpenAd()
            idle()
            assertEquals(listOf(0 to text("landevo_res_text_ad_app_open_stop")), answers)
            answers.clear()
            Landevo_SDK.showAppOpenAd(options)
            idle()
            Landevo_SDK.stopAppOpenAd()
            idle()
            assertEquals(listOf(0 to LocalizedText[ResultCode.Fail]), answers)
        } finally {
            // Restored in finally so later tests load ads normally.
            BigoPlatform.interstitialUnitId = slot
        }
    }

    /**
     * initBanner(true) followed by a show with false puts the center container at TOP and shows
     * left and right containers that each hold one child; initBanner(false) removes both side
     * containers.
     */
    @Test
    fun sideContainersOnlyWhenPortraitIsDisabled() {
        Landevo_SDK.initBanner(true)
        idle()
        Landevo_SDK.showBanner(ShowOptions(false, "side"))
        val sides = listOf(AdFallback.getLeftContainer()!!, AdFallback.getRightContainer()!!)
        assertEquals(Gravity.TOP, (AdFallback.getCenterContainer()!!.layoutParams as FrameLayout.LayoutParams).gravity)
        sides.forEach { assertTrue(it.isShown && it.childCount == 1) }
        Landevo_SDK.initBanner(false)
        assertEquals(listOf(null, null), listOf(AdFallback.getLeftContainer(), AdFallback.getRightContainer()))
        // Lets the banner work that was started finish before the next test.
        idle()
    }

    /**
     * A show with true puts the banner at the bottom and posts impression type "4" with a show_id.
     * The next choice happens exactly 30 s later, between two loads, and its winning price appears
     * on the second impression.
     */
    @Test
    fun bannerShowsTracksItsImpressionAndIsChosenAgainFromFreshLoads() {
        Landevo_SDK.initBanner(false)
        idle()
        Landevo_SDK.showBanner(ShowOptions(true, "lobby"))
        idle()
        val center = AdFallback.getCenterContainer()!!
        assertEquals(Gravity.BOTTOM, (center.layoutParams as FrameLayout.LayoutParams).gravity)
        assertTrue(center.isShown && center.childCount == 1)
        val first = events("ad_impression").single()
        assertEquals(listOf("4", "lobby", "slot_banner"), fields(first, "type", "placement", "slot_id"))
        assertTrue(first.getString("show_id").isNotEmpty())
        idle(29)
        assertEquals("nothing chosen before 30 s", 0, BidRecorder.told.size)
        // The 30th second is the one that triggers the choice.
        idle(1)
        // Candidates: the load started by the show and the one 10 s later.
        assertEquals(2, BidRecorder.told.size)
        val (win, loss) = BidRecorder.told
        assertEquals(listOf("win", "loss"), listOf(win.first, loss.first))
        // Each side is told the other's price. For example, prices 2.0 and 1.5 give ("win", 2.0,
        // 1.5) and ("loss", 1.5, 2.0).
        assertTrue(win.second > loss.second && win.third == loss.second && loss.third == win.second)
        // A delta of 0.0 requires the second impression to carry exactly the winner's price.
        assertEquals(win.second, events("ad_impression", 2)[1].getDouble("price"), 0.0)
    }

    /**
     * hideBanner makes the center container INVISIBLE and stops choices: 31 s pass with no notice.
     * resumeBanner shows the container again and makes a choice synchronously, with no idle
     * needed.
     */
    @Test
    fun hideEndsTheCycleAndResumeShowsAgain() {
        Landevo_SDK.initBanner(false)
        idle()
        Landevo_SDK.showBanner(ShowOptions(true, "lobby"))
        idle()
        Landevo_SDK.hideBanner()
        val center = AdFallback.getCenterContainer()!!
        assertEquals(View.INVISIBLE, center.visibility)
        idle(31)
        assertEquals("not chosen again while hidden", 0, BidRecorder.told.size)
        Landevo_SDK.resumeBanner()
        assertTrue(center.isShown)
        assertEquals("chosen again on resume", 2, BidRecorder.told.size)
        // Lets the work scheduled by the resume run before the next test.
        idle()
    }
}
