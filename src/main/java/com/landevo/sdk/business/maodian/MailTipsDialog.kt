/*
 * Shows a non-cancelable mail-topic picker dialog: the user picks one of four subjects from a
 * popup list, and pressing send opens the matching follow-up mail dialog and closes this one.
 * show() builds the view from a named layout, wires the close button, the subject row and the send
 * button, and posts the actual display to MainExecutor. The companion holds the click handlers.
 * They share state only through the titles array and the subject TextView, whose text is both what
 * the popup writes and what onSendClick matches.
 */
package com.landevo.sdk.business.maodian

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.landevo.sdk.business.ViewFinder
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.helper.ResourceHelper

class MailTipsDialog {

    @JvmField
    val titles = arrayOf("アイテム購入時に問題が発生した",
        "データ引継ぎについて", "不具合について", "ご意見・ご要望")

    fun show() {
        // Throws NullPointerException if no activity is held at the time show() is called.
        val activity = ActivityHolder.activity!!
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        // With both flags off, back presses and outside taps do nothing, so only the close and
        // send buttons dismiss the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.activity!!, "landevo_res_maodian_account_mail_tips_dialog")
        val mDialogLayout = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)

        val rlMailABG = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "rel_send_mail_tips", mDialogLayout) as RelativeLayout
        val btnClose = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "btn_send_mail_tips_close", mDialogLayout) as Button
        btnClose.setOnClickListener { dismissDialog(dialog, it) }

        val tvSubject = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "tv_mail_tips_subject", mDialogLayout) as TextView

        val rlMailTipsSubject = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "rel_mail_tips_subject", mDialogLayout) as RelativeLayout
        rlMailTipsSubject.setOnClickListener { onSubjectClick(this, rlMailABG, tvSubject, it) }

        val btnSend = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "btn_send_mail_tips_ok", mDialogLayout) as Button
        btnSend.setOnClickListener { onSendClick(tvSubject, this, dialog, it) }

        tvSubject.text = titles[0]

        dialog.setView(mDialogLayout)
        // isFinishing is checked now, when the show is posted, not later when the posted task
        // runs.
        if (!ActivityHolder.activity!!.isFinishing) {
            MainExecutor.post { showDialog(dialog) }
        }
    }

    companion object {

        private fun showDialog(dialog: AlertDialog) {
            dialog.show()
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        /**
         * The popup anchors at rlMailABG and its callback gets an index into titles, which
         * setSubjectText copies into tvSubject for onSendClick to read.
         */
        private fun onSubjectClick(tips: MailTipsDialog, rlMailABG: RelativeLayout, tvSubject: TextView, v: View) {
            ListPopup().showListPopup(tips.titles, rlMailABG) { index -> setSubjectText(tvSubject, tips, index) }
        }

        private fun setSubjectText(tvSubject: TextView, tips: MailTipsDialog, index: Int) {
            tvSubject.text = tips.titles[index]
        }

        /**
         * Titles are compared in order. If the text matches none of them, no follow-up dialog
         * opens, but this dialog is still dismissed.
         */
        private fun onSendClick(tvSubject: TextView, tips: MailTipsDialog, dialog: AlertDialog, v: View) {
            val text = tvSubject.getText()
            if (text == tips.titles[0]) {
                MailChargeDialog().showChargeMailDialog(tvSubject.getText().toString())
            } else if (text == tips.titles[1]) {
                MailTransferDialog().show(tvSubject.getText().toString())
            } else if (text == tips.titles[2]) {
                BugReportDialog().showMailDialog(tvSubject.getText().toString())
            } else if (text == tips.titles[3]) {
                FeedbackMailDialog().showFeedbackMailDialog(tvSubject.getText().toString())
            }
            dismissDialog(dialog, v);
        }

        private fun dismissDialog(dialog: AlertDialog, v: View) {
            dialog.dismiss()
        }

    }

}
