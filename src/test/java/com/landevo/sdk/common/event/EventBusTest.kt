/*
 * Tests EventBus ordering rules. A posted event runs only when all its dependency categories are
 * complete, and a successful sendResult or a sticky emit completes a category. Clearing forgets
 * both completion and queued events, and a waiting caller gets one answer with its code's text.
 * handler wraps registrations in an EventHandler that ignores its queue and has no records, and
 * record logs each run's category in ran.
 */
package com.landevo.sdk.common.event

import android.app.Activity
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.eventHookCanNotLogout
import com.landevo.sdk.common.ActivityHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The bus is one object for the whole run, so each test uses categories of its own (100 and up).
 */
@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private val ran = mutableListOf<Int>()

    private fun handler(vararg registrations: EventRegistration<*, *>) = object : EventHandler {
        override fun registrations() = registrations.toList()
        override fun bindQueue(queue: EventHandle) {}
        override fun eventRecords() = emptyList<EventRecord<*>>()
    }

    private fun record(id: Int, data: Any?, context: EventHandlerContext) {
        ran.add(id)
    }

    @Test
    fun eventWaitsForItsDependenciesAndRunsOnceTheyComplete() {
        // 101 waits on both 100 and 102, so completing 100 alone runs nothing.
        EventBus.add(handler(EventRegistrationSimple(101, ::record).dependsOn(intArrayOf(100, 102))))
        EventBus.post(101)
        EventBus.sendResult(100, 1, ResultCode.Success.ordinal)
        assertEquals(listOf<Int>(), ran)
        EventBus.sendResult(102, 0, ResultCode.Fail.ordinal)
        assertEquals("a failure does not complete a category", listOf<Int>(), ran)
        EventBus.sendResult(102, 1, ResultCode.Success.ordinal)
        assertEquals(listOf(101), ran)
    }

    @Test
    fun stickyEmitCompletesAndClearEventsMakesItWaitAgain() {
        EventBus.add(handler(EventRegistrationNoGuard(111, ::record).dependsOn(110)))
        // A non-sticky emit made before the post does not complete 110 for it.
        EventBus.emit(110, sticky = false)
        EventBus.post(111)
        assertEquals(listOf<Int>(), ran)
        EventBus.emit(110, sticky = true)
        assertEquals(listOf(111), ran)

        // 110 is incomplete again, so the two posts queue. Clearing 111 drops them, and only the
        // third post runs on the next sticky emit.
        EventBus.clearEvents(intArrayOf(110))
        EventBus.post(111)
        EventBus.post(111)
        EventBus.clearEvents(intArrayOf(111))
        EventBus.post(111)
        assertEquals(listOf(111), ran)
        EventBus.emit(110, sticky = true)
        assertEquals("queued events of a cleared category are forgotten", listOf(111, 111), ran)
    }

    @Test
    fun logoutWaitsWhileAGuardedLoginRuns() {
        EventBus.emit(EventCategory.CanLogout.ordinal, sticky = true)
        // While 120 runs under eventHookCanNotLogout, 121 waits on CanLogout even though CanLogout
        // was emitted sticky. A result for 120, here a failure, lets 121 run.
        EventBus.add(
            handler(
                EventRegistrationWithGuard<Any?>(120, ::record, ::eventHookCanNotLogout, 0),
                EventRegistrationSimple(121, ::record).dependsOn(EventCategory.CanLogout.ordinal),
            ),
        )
        EventBus.post(120)
        EventBus.post(121)
        assertEquals(listOf(120), ran)
        EventBus.sendResult(120, 0, ResultCode.LoginFail.ordinal)
        assertEquals(listOf(120, 121), ran)
    }

    @Test
    fun resultReachesTheWaitingCallerWithTheTextOfItsCode() {
        // The expected text comes from this activity's resources, looked up by name.
        ActivityHolder.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<Triple<Int, String, Any?>>()
        EventBus.post(130) { status, message, data -> answers.add(Triple(status, message, data)) }
        EventBus.sendResult(130, 0, ResultCode.LoginFail.ordinal, "x")
        // The caller was already answered by the first result, so this second one reaches no one.
        EventBus.sendResult(130, 1, ResultCode.Success.ordinal)
        val text = ActivityHolder.activity!!.getString(
            ActivityHolder.activity!!.resources.getIdentifier("landevo_res_text_login_fail", "string", ActivityHolder.activity!!.packageName),
        )
        assertEquals("answered once", listOf(Triple(0, text, "x")), answers)
    }
}
