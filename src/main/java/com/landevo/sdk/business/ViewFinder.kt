/*
 * Finds a child view by its resource name, resolving the id through ResourceHelper with context,
 * or with activity when context is null.
 */
package com.landevo.sdk.business

import android.app.Activity
import android.content.Context
import android.view.View
import com.landevo.sdk.helper.ResourceHelper

object ViewFinder {
    /**
     * The view under view whose id is named name in context's package.
     */
    fun findView(activity: Activity?, helper: ResourceHelper, context: Context?, name: String, view: View): View =
        view.findViewById<View>(helper.getViewId(context ?: activity!!, name))
}
