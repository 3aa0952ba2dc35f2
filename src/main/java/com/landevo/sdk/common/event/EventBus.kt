/*
 * Runs the SDK's work as events keyed by integer categories. Handlers come in through add and
 * events through post, and runQueued is the one place that starts handlers; it is called after
 * every change that could unblock a queued event. Completion is undone only by clearEvents, and
 * callbacks and guards are kept per category until the next sendResult. The shared collections are
 * touched only under the object's lock, and handlers run outside it.
 */
package com.landevo.sdk.common.event

import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.common.executor.MainExecutor

/**
 * What a handler is handed beside its event's id and data.
 */
object EventHandlerContext

/**
 * A one-off target for EventBus.dispatch; thread 1 runs it on the main thread.
 */
class EventHandle(val id: Int, val thread: Int, internal val fn: (Int, Any?, EventHandlerContext) -> Unit)

/**
 * A category that every registration of a handler also depends on.
 */
class EventRecord<T>(val category: Int)

/**
 * Runs handler for each event of category once the categories it depends on are complete.
 * thread 1 runs it on the main thread, 0 on the posting thread. A guard is told true when the
 * handler starts and false when the category's result is sent.
 */
open class EventRegistration<T, R>(
    val category: Int,
    val handler: (Int, T, EventHandlerContext) -> R,
    val guard: ((Boolean) -> Unit)? = null,
    val thread: Int = 1,
) {
    /**
     * Replaced, not extended, by each dependsOn call: dependsOn(3).dependsOn(4) leaves only [4].
     */
    var dependencies = IntArray(0)
        private set

    fun dependsOn(categories: IntArray) = apply { dependencies = categories }

    fun dependsOn(category: Int) = dependsOn(intArrayOf(category))
}

open class EventRegistrationSimple<T>(category: Int, handler: (Int, T, EventHandlerContext) -> Unit) :
    EventRegistration<T, Unit>(category, handler)

class EventRegistrationNoGuard<T>(category: Int, handler: (Int, T, EventHandlerContext) -> Unit) :
    EventRegistrationSimple<T>(category, handler)

class EventRegistrationWithGuard<T>(
    category: Int,
    handler: (Int, T, EventHandlerContext) -> Unit,
    guard: (Boolean) -> Unit,
    thread: Int = 1,
) : EventRegistration<T, Unit>(category, handler, guard, thread)

interface EventHandler {
    fun registrations(): List<EventRegistration<*, *>>

    fun bindQueue(queue: EventHandle)

    fun eventRecords(): List<EventRecord<*>>
}

/**
 * The SDK's event bus. An event posted for a category runs its handler once the categories it
 * depends on are complete (a success result or a sticky emit), else it waits queued. A result
 * answers the callers waiting on that category.
 */
object EventBus {
    /**
     * A registration with its full dependency list: its own dependencies plus the handler's event
     * records.
     */
    private class Registered(val registration: EventRegistration<*, *>, val dependencies: IntArray)

    private val handlers = mutableMapOf<Int, Registered>()
    private val complete = mutableSetOf<Int>()
    private val queued = mutableListOf<Pair<Int, Any?>>()
    private val waiting = mutableMapOf<Int, MutableList<(Int, String, Any?) -> Unit>>()
    private val guards = mutableMapOf<Int, (Boolean) -> Unit>()
    private var nextHandle = 0

    fun add(handler: EventHandler) {
        val records = handler.eventRecords().map { it.category }
        synchronized(this) {
            handler.registrations().forEach {
                // A second registration for the same category replaces the first, even one added
                // by another handler.
                handlers[it.category] = Registered(it, it.dependencies + records)
            }
        }
        // The bound handle runs on the dispatching thread and treats its data as a category to
        // post; data that is not an Int fails the cast.
        handler.bindQueue(register(0) { _: Int, data: Any?, _: EventHandlerContext -> post(data as Int) })
        // Events posted before this handler arrived may now have a handler to run.
        runQueued()
    }

    fun isComplete(category: Int) = synchronized(this) { category in complete }

    /**
     * Posts an event, and answers callback with its category's next result.
     */
    fun post(category: Int, data: Any? = null, callback: ((Int, String, Any?) -> Unit)? = null) {
        synchronized(this) {
            // The callback is stored before the event is queued, so a result sent from within the
            // handler still reaches it.
            if (callback != null) waiting.getOrPut(category) { mutableListOf() }.add(callback)
            queued.add(category to data)
        }
        runQueued()
    }

    /**
     * Answers the callers waiting on category with (status, text of code, data); a success
     * (status 1) completes the category.
     */
    fun sendResult(category: Int, status: Int, code: Int, data: Any? = null) {
        val callbacks: List<(Int, String, Any?) -> Unit>
        val guard: ((Boolean) -> Unit)?
        synchronized(this) {
            // Each callback hears one result only; a later result needs a new post with its own
            // callback.
            callbacks = waiting.remove(category).orEmpty()
            guard = guards.remove(category)
            if (status == 1) complete.add(category)
        }
        // The guard and callbacks run outside the lock, so they may post or send results again.
        guard?.invoke(false)
        val message = LocalizedText.of(code)
        callbacks.forEach { it(status, message, data) }
        runQueued()
    }

    fun emit(category: Int, data: Any? = null, sticky: Boolean = false) {
        if (!sticky) return
        // Completes the category without answering anyone waiting, which can still unblock queued
        // dependents.
        synchronized(this) { complete.add(category) }
        runQueued()
    }

    /**
     * Forgets the categories' completion and their queued events.
     */
    fun clearEvents(categories: IntArray) {
        synchronized(this) {
            complete.removeAll(categories.toSet())
            // Their waiting callbacks stay and hear the category's next result.
            queued.removeAll { it.first in categories }
        }
    }

    fun <T> register(thread: Int, fn: (Int, T, EventHandlerContext) -> Unit): EventHandle {
        @Suppress("UNCHECKED_CAST")
        return EventHandle(synchronized(this) { nextHandle++ }, thread, fn as (Int, Any?, EventHandlerContext) -> Unit)
    }

    fun dispatch(handle: EventHandle, data: Any?) {
        run(handle.thread) { handle.fn(handle.id, data, EventHandlerContext) }
    }

    private fun run(thread: Int, fn: () -> Unit) {
        // On the main thread the work runs before this returns; on any other thread it is posted
        // and this returns at once.
        if (thread == 1) MainExecutor.execute(fn) else fn()
    }

    /**
     * Runs, in order, each queued event whose handler is registered and whose dependencies are
     * complete.
     */
    private fun runQueued() {
        while (true) {
            val (event, registered) = synchronized(this) {
                // Picks the first runnable event, not the first queued: with the queue [(5, a),
                // (7, b)] and 5 depending on an incomplete 3, (7, b) runs and (5, a) keeps its
                // place.
                val index = queued.indexOfFirst { (category, _) ->
                    handlers[category]?.dependencies?.all { it in complete } == true
                }
                // Nothing can run, so the loop ends; events for categories without a handler stay
                // queued until add.
                if (index < 0) return
                val event = queued.removeAt(index)
                val registered = handlers.getValue(event.first)
                // A later event of the same category overwrites the stored guard, so sendResult
                // calls only the latest.
                registered.registration.guard?.let { guards[event.first] = it }
                event to registered
            }
            registered.registration.guard?.invoke(true)
            @Suppress("UNCHECKED_CAST")
            val handler = registered.registration.handler as (Int, Any?, EventHandlerContext) -> Any?
            run(registered.registration.thread) { handler(event.first, event.second, EventHandlerContext) }
        }
    }
}
