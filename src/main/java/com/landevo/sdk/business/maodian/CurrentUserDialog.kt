/*
 * Shows a modal dialog with the current user's UID and display name, taken from
 * BusinessInfo.currentUser, and reports the user's choice through callback: false for cancel and
 * true for OK. showDialog builds the dialog on ActivityHolder.activity, which must be non-null
 * when it is called. Each click handler invokes callback once and then dismisses the dialog.
 */
package com.landevo.sdk.business.maodian

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.helper.ResourceHelper

class CurrentUserDialog(
    val callback: (Boolean) -> Unit
) {

    fun showDialog() {
        val dialog = AlertDialog.Builder(
            ActivityHolder.activity!!,
            android.R.style.Theme_Material_Light_Dialog_Alert).create()
        // Back presses and outside taps are disabled, so the dialog closes only through its two
        // buttons, and each button calls callback.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val layoutId = ResourceHelper.getLayoutId(
            ActivityHolder.activity!!,
            "landevo_res_maodian_transfer_current_user_info_dialog"
        )
        val view = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)

        dialog.setView(view)

        val uidTv = view.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "tv_landevo_current_user_uid"
            )
        )
        val nameTv = view.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "tv_landevo_current_user_displayname"
            )
        )

        // The values are read when showDialog runs, so the labels show whoever is current at that
        // moment.
        uidTv.text = "UID:" + BusinessInfo.currentUser.uid()
        nameTv.text = "ユーザー名:" + BusinessInfo.currentUser.displayName()

        val cancelBtn = view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "btn_landevo_current_user_cancel"
            )
        )
        val okBtn = view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "btn_landevo_current_user_ok"
            )
        )

        cancelBtn.setOnClickListener { onCancelClick(dialog, it) }
        okBtn.setOnClickListener { onConfirmClick(dialog, it) }

        // When the activity is finishing, the dialog is never shown, so no button can be pressed
        // and callback is not invoked.
        if (!ActivityHolder.activity!!.isFinishing) {
            dialog.show()

            // The transparent background lets the inflated layout draw its own frame, and the
            // window wraps its content instead of taking the theme's default width.
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun onCancelClick(dialog: AlertDialog, it: View) {
        // callback runs before dismiss, while the dialog is still on screen.
        callback(false)
        dialog.dismiss()
    }

    private fun onConfirmClick(dialog: AlertDialog, it: View) {
        callback(true)
        dialog.dismiss()
    }
}
