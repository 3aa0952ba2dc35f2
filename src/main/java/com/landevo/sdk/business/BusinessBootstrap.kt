/*
 * Shows the SDK's dialogs and toasts on ActivityHolder's current activity, and does nothing when
 * there is none. At most one loading dialog exists at a time: showLoading stores it in loading,
 * and hideLoading dismisses it and forgets it.
 */
package com.landevo.sdk.business

import android.app.AlertDialog
import android.app.Dialog
import android.widget.ProgressBar
import android.widget.Toast
import com.landevo.sdk.common.ActivityHolder

/**
 * The SDK's shared UI: loading, messages and toasts on the current activity.
 */
object BusinessBootstrap {
    /**
     * The loading dialog on screen, or null; while it is set, showLoading adds no second one.
     */
    private var loading: Dialog? = null

    fun showLoading() {
        val activity = ActivityHolder.activity ?: return
        // A second showLoading while one is up is ignored, so a single hideLoading ends it.
        if (loading != null) return
        loading = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            show()
        }
    }

    fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    fun showMessage(message: String) {
        val activity = ActivityHolder.activity ?: return
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton(LocalizedText[ResultCode.UIButtonOK], null).show()
    }

    fun showToast(message: String) {
        Toast.makeText(ActivityHolder.activity ?: return, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * A charge screen closed without paying: loading ends.
     */
    fun onChargeCancel() = hideLoading()
}
