/*
 * Asks the user to confirm a transfer target, shown by uid and displayName, and reports the answer
 * through callback. Cancel reports false at once. OK either reports true directly or, when
 * BusinessInfo.accountSwitch is enabled, opens a CurrentUserDialog whose answer is forwarded
 * instead. On both paths this dialog is dismissed after its button is handled.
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

class TransferConfirmDialog(
    val uid: String,
    val displayName: String,
    val callback: (Boolean) -> Unit
) {

    fun showDialog() {
        val dialog = AlertDialog.Builder(
            ActivityHolder.activity!!,
            android.R.style.Theme_Material_Light_Dialog_Alert
        ).create()
        // Back presses and outside taps are disabled, so only the buttons close the dialog and
        // produce a result.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val layoutId = ResourceHelper.getLayoutId(
            ActivityHolder.activity!!,
            "landevo_res_maodian_transfer_confirm_dialog"
        )
        val view = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)

        dialog.setView(view)

        val displayNameTv = view.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "tv_landevo_transfer_confirm_displayname"
            )
        )
        val uidTv = view.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "tv_landevo_confirm1_uid"
            )
        )
        // These labels show the constructor values, not BusinessInfo.currentUser, which
        // CurrentUserDialog displays.
        uidTv.text = "UID: $uid"
        displayNameTv.text = "ユーザー名：" + displayName

        val okBtn = view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "btn_landevo_transfer_confirm_ok"
            )
        )
        val cancelBtn = view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "btn_landevo_transfer_confirm_cancel"
            )
        )

        cancelBtn.setOnClickListener {
            onCancelClick(dialog, it)
        }
        okBtn.setOnClickListener {
            onConfirmClick(dialog, it)
        }

        // If the activity is finishing, nothing is shown and callback is never called.
        if (!ActivityHolder.activity!!.isFinishing) {

            dialog.show()

            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }


    private fun onCancelClick(dialog: AlertDialog, view: View) {
        notifyResult(false)
        dialog.dismiss()
    }

    private fun onConfirmClick(dialog: AlertDialog, view: View) {
        // Example: with the switch enabled, OK here reports nothing yet. A later OK in
        // CurrentUserDialog reports true and its Cancel reports false, so the final answer can
        // still be false.
        if (BusinessInfo.accountSwitch.isEnabled()) {
            CurrentUserDialog { isOk ->
                notifyResult(isOk)
            }.showDialog()
        } else {
            notifyResult(true)
        }
        // This dialog is dismissed right after CurrentUserDialog is shown; the second dialog does
        // not need this one to stay open.
        dialog.dismiss()
    }

    /**
     * Both the direct path and the CurrentUserDialog path report through this method.
     */
    private fun notifyResult(isOk: Boolean) {
        callback(isOk)
    }
}
