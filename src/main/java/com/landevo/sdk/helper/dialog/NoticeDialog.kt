/*
 * Shows a modal dialog on the held activity, either as an HTML notice or as an update prompt.
 * Calling openUrlAction before show switches it to update mode and stores the confirm action. In
 * update mode the title and message come from string resources, so the text passed to the
 * constructor is ignored. The required flag controls which buttons appear. Back key and outside
 * touches never close the dialog.
 */
package com.landevo.sdk.helper.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Html
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.logger.Logger2
import com.landevo.sdk.helper.ResourceHelper

/**
 * When required is true, a notice gets no button at all and an update prompt gets no Cancel, so
 * the user cannot dismiss it.
 */
internal open class NoticeDialog(var title: String?, text: String, val required: Boolean) {

    var update = false
    var message = text
    var onConfirm: (() -> Unit)? = null

    /**
     * show notice
     */
    open fun show() {
        // build dialog panel
        val builder =
            AlertDialog.Builder(ActivityHolder.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert)

        // title
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        else builder.setTitle(ResourceHelper.getString(ActivityHolder.activity!!, "landevo_res_text_ui_notice_title"))

        // This title replaces whichever title was set just above.
        if (update) { // update
            builder.setTitle(ResourceHelper.getString(ActivityHolder.activity!!, "landevo_res_text_ui_update_title"))
            builder.setMessage(ResourceHelper.getString(ActivityHolder.activity!!, "landevo_res_text_ui_update_content"))
            // optional update allows cancel
            if (!required) {
                builder.setNegativeButton(
                    ResourceHelper.getString(ActivityHolder.activity!!, "landevo_res_text_ui_button_cancel")
                ) { di, i -> dismissOnClick(di, i) }
            }
            builder.setPositiveButton(
                ResourceHelper.getString(
                    ActivityHolder.activity!!, "landevo_res_text_ui_button_ok"
                )
            ) { di, i -> invokeCallback(this, di, i) }
        } else { // normal notice
            // The pattern allows spaces around the colon, so "text-align : right" becomes
            // "text-align:end" before HTML parsing.
            val rightAlignPattern: Regex = Regex("text-align\\s*:\\s*right")
            builder.setMessage(Html.fromHtml(rightAlignPattern.replace(message, "text-align:end"), Html.FROM_HTML_MODE_COMPACT))
            // required notice (like maintenance) gets no button
            if (!required) {
                builder.setPositiveButton(
                    ResourceHelper.getString(ActivityHolder.activity!!, "landevo_res_text_ui_button_ok")
                ) { di, i -> dismissDialog(di, i) }
            }
        }

        // dialog
        val dialog = builder.create()
        // can not hide by back key
        dialog.setCancelable(false)
        // can not hide by touch outside
        dialog.setCanceledOnTouchOutside(false)

        // show
        if (!ActivityHolder.activity!!.isFinishing) {
            dialog.show()
        }
    }

    /**
     * Must be called before show, which reads update. It returns this for chaining. A null or any
     * other object falls through to opening the url.
     */
    fun openUrlAction(url: String, nextActivity: Any?): NoticeDialog {
        update = true
        if (nextActivity is Function<*>) {
            @Suppress("UNCHECKED_CAST")
            onConfirm = nextActivity as () -> Unit
        } else if (nextActivity is Intent) {
            onConfirm = { startActivityFromIntent(nextActivity) }
        } else {
            onConfirm = { openUrl(url) }
        }
        return this
    }


    companion object {
        private fun dismissDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        private fun dismissOnClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }


        /**
         * Clicking the positive button still dismisses the dialog. Any throwable from the action,
         * such as a failed startActivity, is logged and not rethrown.
         */
        private fun invokeCallback(dialog: NoticeDialog, di: DialogInterface, i: Int) {
            try {
                dialog.onConfirm?.invoke()
            } catch (e: Throwable) {
                Logger2.error(e) { "NoticeDialog updateFn error" }
            }
        }

        private fun openUrl(link: String) {
            // Uri.parse does no validation. If no app handles the link, startActivity throws, and
            // invokeCallback logs the error.
            val intentOpenUrl = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            ActivityHolder.activity!!.startActivity(intentOpenUrl)
        }

        private fun startActivityFromIntent(nextActivity: Intent) {
            ActivityHolder.activity!!.startActivity(nextActivity)
        }
    }
}
