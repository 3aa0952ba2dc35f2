/*
 * Builds and shows a modal feedback form that collects a player name and user ID, then passes a
 * prefilled message to a mail app. showFeedbackMailDialog inflates the layout, finds each widget
 * by resource name through ViewFinder, and wires three click handlers to the companion functions.
 * The send handler reads the checkbox and text fields only when it is tapped, so the views hold
 * the form state until then. The !! dereferences of ActivityHolder.activity throw if it is null at
 * any of these steps.
 */
package com.landevo.sdk.business.maodian

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.ViewFinder
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.helper.ResourceHelper

class FeedbackMailDialog {

    /**
     * Each call builds a new dialog. The dialog is created before the listeners so the close and
     * send handlers can capture it, and mailSubject is used unchanged as the mail subject.
     */
    fun showFeedbackMailDialog(mailSubject: String) {
        val activity = ActivityHolder.activity!!
        val alertDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()

        // cannot cancel the alert dialog by clicking other place or tapping back key
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)

        // Layout and view IDs are resolved by name at run time, so these names must exist among
        // the app's resources.
        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.activity!!, "landevo_res_maodian_account_mail_feedback_dialog")

        val view =
            LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)
        val layGameName =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "ed_send_mail_user_name", view) as EditText
        val layUid =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "ed_send_mail_uid", view) as EditText
        val checkMailFeedback =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "cb_mail_bugs_check_box", view) as CheckBox
        val tvSendMailFeedbackPrivacy =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "tv_send_mail_feedback_privacy", view) as TextView
        tvSendMailFeedbackPrivacy.setOnClickListener {
            openPrivacyPage(it)
        }
        val mailFeedbackCloseButton =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "btn_send_mail_feedback_close", view) as Button
        mailFeedbackCloseButton.setOnClickListener {
            dismissDialog(alertDialog, it)
        }
        val btnSendMailFeedbackSend =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "btn_send_mail_feedback_send", view) as Button
        btnSendMailFeedbackSend.setOnClickListener {
            sendFeedbackMail(checkMailFeedback, layGameName, layUid, mailSubject, alertDialog, it)
        }
        alertDialog.setView(view)
        // If the activity is finishing, the dialog is built but never shown. Otherwise the show
        // call is queued through MainExecutor instead of running inline.
        if (!ActivityHolder.activity!!.isFinishing) {
            MainExecutor.execute {
                showDialogFullWidth(alertDialog)
            }
        }
    }

    companion object {
        /**
         * Any Throwable is swallowed, including one from a missing viewer app or a null activity,
         * so a failed open leaves the dialog as it was.
         */
        private fun openPrivacyPage(view: View) {
            val web = Uri.parse(Landevo_SDK.getPrivacyURL())

            try {
                ActivityHolder.activity!!.startActivity(
                    Intent(Intent.ACTION_VIEW, web)
                )
            } catch (_: Throwable) {
            }
        }

        private fun dismissDialog(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }

        /**
         * The inputs are read at tap time. If a check fails, the dialog stays open with the
         * entered values kept so the user can tap again.
         */
        private fun sendFeedbackMail(
            checkMailFeedback: CheckBox,
            layoutGameName: EditText,
            layoutUid: EditText,
            mailTitle: String,
            alertDialog: AlertDialog,
            view: View
        ) {
            // The checks run in order: privacy checkbox, player name, user ID. Only the first
            // failure is reported. A spaces-only value counts as empty.
            if (!checkMailFeedback.isChecked) {
                BusinessBootstrap.showMessage("プライバシーポリシーを確認してください。")
                return
            }
            if (layoutGameName.getText().isNullOrBlank()) {
                BusinessBootstrap.showMessage("必須項目（プレイヤー名）が未入力です")
                return
            }
            if (layoutUid.getText().isNullOrBlank()) {
                BusinessBootstrap.showMessage("必須項目（ユーザーID）が未入力です")
                return
            }
            // Only the ends are trimmed, so "  abc " goes into the body as "abc".
            val layoutGameNameText = layoutGameName.text.trim()
            val layoutUidText = layoutUid.text.trim()
            // trimIndent removes the shared indentation and the blank first and last lines. The
            // body therefore starts at the player name line and ends with a line break after the
            // comments label.
            val message = """
                プレイヤー名: $layoutGameNameText
                                
                ユーザーID: $layoutUidText
                
                ご意見・ご要望:
                
            """.trimIndent()
            // ACTION_SEND with type message/rfc822 targets mail apps. The recipient, subject and
            // body go in as standard extras.
            val intent = Intent(Intent.ACTION_SEND)
            intent.setData(Uri.parse("mailto:"))
            intent.setType("message/rfc822")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@game.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTitle)
            intent.putExtra(Intent.EXTRA_TEXT, message)
            // resolveActivity returns null when no app accepts the intent. In that case the dialog
            // stays open and the install hint is shown; otherwise the chooser opens and the form
            // closes.
            if (intent.resolveActivity(ActivityHolder.activity!!.packageManager) != null) {
                ActivityHolder.activity
                    ?.startActivity(Intent.createChooser(intent, ""))
                alertDialog.dismiss()
            } else {
                BusinessBootstrap.showMessage("メールアプリをインストールしてください")
            }
        }

        /**
         * Shows the dialog first, then gives its window a transparent background so the layout's
         * own background shows through, and a size that wraps the content. Each step is skipped if
         * the dialog has no window.
         */
        private fun showDialogFullWidth(dialog: AlertDialog) {
            dialog.show()
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent)
            }
            if (window != null) {
                window.setLayout(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

}
