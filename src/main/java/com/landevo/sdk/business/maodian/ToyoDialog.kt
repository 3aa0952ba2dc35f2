/*
 * Shows a square, non-cancelable two-choice dialog over an optional bitmap and reports the user's
 * choice to a callback. show() sizes the root layout from the screen size, wires a close button
 * and two choice buttons, and posts the display to MainExecutor. The two choice buttons call fn
 * with 0 or 1 and close the dialog. The close button never calls fn and instead reports a
 * cancelled charge through BusinessBootstrap and EventBus.
 */
package com.landevo.sdk.business.maodian

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.ViewFinder
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.helper.DeviceInfo
import com.landevo.sdk.helper.ResourceHelper

class ToyoDialog {

    fun show(bitmap: Bitmap?, fn: (Int) -> Unit) {
        // square side: 80% of the second dimension of the "AxB" screen size
        val size = DeviceInfo.screenSize().split("x", limit = 2)
        // Example: "1080x1920" gives 1920 × 0.8 = 1536.0, so width and height become 1536 px after
        // toInt(). A size without an "x" or with a non-numeric part throws here, before any dialog
        // is built.
        val h = size[1].trim().toInt().times(0.8)
        val activity = ActivityHolder.activity!!
        val dialog = AlertDialog.Builder(activity,
            android.R.style.Theme_Material_Light_Dialog_Alert).create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.activity!!, "landevo_res_maodian_toyo_p_dialog")
        val mDialogLayout = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)
        val rbToyoBg = ViewFinder.findView(ActivityHolder.activity, ResourceHelper,
            ActivityHolder.activity, "rel_toyo_layout", mDialogLayout) as RelativeLayout
        val layoutParams: ViewGroup.LayoutParams = rbToyoBg.layoutParams
        layoutParams.width = (h).toInt()
        layoutParams.height = (h).toInt()
        // Reassigning the params makes the view apply the new width and height.
        rbToyoBg.layoutParams = layoutParams

        val ivBg =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "iv_toyo_bg", mDialogLayout) as ImageView
        // With a null bitmap the image view keeps whatever the layout gave it.
        if (bitmap != null) {
            ivBg.setImageBitmap(bitmap)
        }
        val btnClose = ViewFinder.findView(ActivityHolder.activity, ResourceHelper,
            ActivityHolder.activity, "btn_toyo_close", mDialogLayout) as Button
        btnClose.setOnClickListener { onCloseClick(dialog, it) }
        val btnOne = ViewFinder.findView(ActivityHolder.activity, ResourceHelper,
            ActivityHolder.activity, "btn_toyo_btn1", mDialogLayout) as Button
        btnOne.setOnClickListener { onFirstButtonClick(fn, dialog, it) }
        val btnTwo = ViewFinder.findView(ActivityHolder.activity, ResourceHelper,
            ActivityHolder.activity, "btn_toyo_btn2", mDialogLayout) as Button
        btnTwo.setOnClickListener { onSecondButtonClick(fn, dialog, it) }
        dialog.setView(mDialogLayout)
        if (!ActivityHolder.activity!!.isFinishing) {
            MainExecutor.post { showDialog(dialog) }
        }
    }

    companion object {

        private fun onCloseClick(dialog: AlertDialog, v: View) {
            // Cancellation goes out through two channels: to BusinessBootstrap, and on EventBus as
            // a Charge result with ChargeTransactionCancel.
            BusinessBootstrap.onChargeCancel()

            EventBus.sendResult(EventCategory.Charge.ordinal,
                0, ResultCode.ChargeTransactionCancel.ordinal, null)
            dialog.dismiss()
        }

        /**
         * fn runs before dismiss, so the dialog is still showing while the callback executes.
         */
        private fun onFirstButtonClick(fn: (Int) -> Unit, dialog: AlertDialog, v: View) {
            fn(0)
            dialog.dismiss()
        }

        private fun onSecondButtonClick(fn: (Int) -> Unit, dialog: AlertDialog, v: View) {
            fn(1)
            dialog.dismiss()
        }

        /**
         * The window is adjusted only after show(), making its background transparent and sizing
         * it to wrap the square layout.
         */
        private fun showDialog(dialog: AlertDialog) {
            dialog.show()
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    }

}
