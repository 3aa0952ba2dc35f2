/*
 * One host activity for every SDK screen. startInternalActivity puts the screen's class name in
 * the intent, and onCreate builds that class with its no-argument constructor and hands it finish.
 * While alive it holds ActivityHolder.activity. On destroy it gives back the activity it replaced,
 * unless something newer has taken the slot.
 */
package com.landevo.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.landevo.sdk.common.ActivityHolder

/**
 * Hosts an SDK screen (an InternalActivity) and is the current activity while it is on top.
 */
class Landevo_ReceiverActivity : Activity() {
    abstract class InternalActivity {
        abstract fun onCreate(finish: () -> Unit)
    }

    private var previous: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        previous = ActivityHolder.activity
        ActivityHolder.activity = this
        // A missing extra, an unknown class or a class that isn't an InternalActivity throws here.
        val screen = Class.forName(intent.getStringExtra(EXTRA_SCREEN)!!).getDeclaredConstructor().newInstance()
        (screen as InternalActivity).onCreate(::finish)
    }

    override fun onResume() {
        super.onResume()
        ActivityHolder.activity = this
    }

    override fun onDestroy() {
        super.onDestroy()
        if (ActivityHolder.activity === this) ActivityHolder.activity = previous
    }

    companion object {
        private const val EXTRA_SCREEN = "landevo_screen"

        fun startInternalActivity(screen: Class<out InternalActivity>) {
            val activity = ActivityHolder.activity!!
            activity.startActivity(Intent(activity, Landevo_ReceiverActivity::class.java).putExtra(EXTRA_SCREEN, screen.name))
        }
    }
}
