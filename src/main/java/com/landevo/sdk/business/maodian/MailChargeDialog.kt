/*
 * Builds and shows a modal purchase-support form that collects a player name, user ID, purchase
 * time and reason, then passes a prefilled message to a mail app. showChargeMailDialog wires the
 * widgets. Tapping the reason row opens a ListPopup over choices, and the picked entry is written
 * into the reason text view. sendChargeMail later reads that text view, so the displayed reason is
 * what goes into the mail. Validation failures show a Toast, while a missing mail app is reported
 * through BusinessBootstrap.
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.ViewFinder
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.helper.ResourceHelper

class MailChargeDialog {

    // reason of send mail charge
    @JvmField
    val choices = arrayOf(
        "購入した商品がゲームに反映されていない",
        "その他お困りのこと（メールで具体的な質問を明記してください。）"
    )

    /**
     * Each call builds a new dialog, and mailSubject is used unchanged as the mail subject.
     */
    fun showChargeMailDialog(mailSubject: String) {
        val activity = ActivityHolder.activity!!
        val alertDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.activity!!, "landevo_res_maodian_account_mail_charge_dialog")
        val view =
            LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)
        val mailChargeCloseButton =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "btn_send_mail_charge_close", view) as Button
        mailChargeCloseButton.setOnClickListener {
            dismissDialog(alertDialog, it)
        }
        val layGameName =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "ed_send_mail_user_name", view) as EditText
        val layUid =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "ed_send_mail_uid", view) as EditText
        val layChargeTime =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "ed_send_mail_charge_time", view) as EditText
        val tvChargeChoiceDesc = 
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "tv_send_mail_charge_desc1", view) as TextView
        // The reason starts as the first choice, so a mail sent without opening the list carries
        // choices[0].
        tvChargeChoiceDesc.setText(choices[0])
        val rlChargeChoiceLayout = 
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "rl_send_mail_charge_desc_layout", view) as RelativeLayout
        // Passes this instance so the popup reads the same choices array that the default came
        // from.
        rlChargeChoiceLayout.setOnClickListener {
            showReasonList(view, this, tvChargeChoiceDesc, it)
        }
        val checkMailCharge =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "cb_mail_charge_check_box", view) as CheckBox
        val sendMailChargePrivacyTextView =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "tv_send_mail_charge_privacy", view) as TextView
        sendMailChargePrivacyTextView.setOnClickListener {
            openPrivacyPage(it)
        }
        val sendMailChargeButton =
            ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "btn_send_mail_charge_send", view) as Button
        sendMailChargeButton.setOnClickListener {
            sendChargeMail(checkMailCharge, layGameName, layUid, layChargeTime, tvChargeChoiceDesc, mailSubject, alertDialog, it)
        }
        alertDialog.setView(view)
        // If the activity is finishing, no dialog is shown. Otherwise the show call is queued
        // through MainExecutor.
        if (!ActivityHolder.activity!!.isFinishing) {
            MainExecutor.execute {
                showDialogFullWidth(alertDialog)
            }
        }
    }

    companion object {
        private fun dismissDialog(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }

        /**
         * The popup is anchored to the rel_send_mail_charge view inside the dialog layout, looked
         * up directly by id rather than taken from the tapped row.
         */
        private fun showReasonList(
            view: View, mailChargeDialog: MailChargeDialog, mailChargeChoiceTV: TextView, it: View
        ) {
            val activity = ActivityHolder.activity!!
            val relLayout =
                view.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity, "rel_send_mail_charge"))
            ListPopup().showListPopup(
                mailChargeDialog.choices,
                relLayout
            ) {
                setChoiceText(mailChargeChoiceTV, mailChargeDialog, it)
            }
        }

        /**
         * it is the popup position, which indexes choices directly. For example, picking the
         * second row sets the text to choices[1].
         */
        private fun setChoiceText(mailChargeChoiceTV: TextView, mailChargeDialog: MailChargeDialog, it: Int) {
            mailChargeChoiceTV.text = mailChargeDialog.choices[it]
        }

        /**
         * Any Throwable from resolving the activity or starting the viewer is swallowed, so a
         * failed open leaves the dialog as it was.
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

        /**
         * Every input is read at tap time. If a check fails, the dialog stays open with the
         * entered values kept.
         */
        private fun sendChargeMail(
            checkMailCharge: CheckBox,
            layoutGameName: EditText,
            layoutUid: EditText,
            layoutChargeTime: EditText,
            tvChargeChoiceDesc: TextView,
            mailTitle: String,
            alertDialog: AlertDialog,
            view: View
        ) {
            // The checks run in this order: privacy checkbox, player name, user ID, purchase time.
            // The first failure shows one toast and stops. A spaces-only field counts as empty.
            if (!checkMailCharge.isChecked) {
                Toast.makeText(ActivityHolder.activity!!, "プライバシーポリシーを確認してください。", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            if (layoutGameName.getText().isNullOrBlank()) {
                Toast.makeText(
                    ActivityHolder.activity!!,
                    "必須項目（プレイヤー名）が未入力です",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (layoutUid.getText().isNullOrBlank()) {
                Toast.makeText(
                    ActivityHolder.activity!!,
                    "必須項目（ユーザーID）が未入力です",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (layoutChargeTime.getText().isNullOrBlank()) {
                Toast.makeText(
                    ActivityHolder.activity!!,
                    "必須項目（購入した日時）が未入力です",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Each value is trimmed at both ends before it goes into the body. The reason is read
            // from the text view, so it is the last entry picked, or choices[0] if none was
            // picked.
            val layoutGameNameText = layoutGameName.text.trim()
            val layoutUidText = layoutUid.text.trim()
            val tvChargeChoiceDescText = tvChargeChoiceDesc.text.trim()
            val chargeTimeText = layoutChargeTime.text.trim()
            // trimIndent removes the shared indentation and the blank first and last lines. The
            // body therefore runs from the player name line to the closing content label, with
            // nothing after it.
            val message = """
                プレイヤー名: $layoutGameNameText
                
                ユーザーID: $layoutUidText
                
                現在の状況: $tvChargeChoiceDescText
                
                購入した日時: $chargeTimeText
                
                内容:
            """.trimIndent()
            // This is the same mail intent as the feedback form: a mail-message type with
            // recipient, subject and body as extras.
            val intent = Intent(Intent.ACTION_SEND)
            intent.setData(Uri.parse("mailto:"))
            intent.setType("message/rfc822")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@game.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTitle)
            intent.putExtra(Intent.EXTRA_TEXT, message)
            // The chooser opens and the form closes only when some app resolves the intent.
            // Otherwise the form stays open and the install hint is shown.
            if (intent.resolveActivity(ActivityHolder.activity!!.packageManager) != null) {
                ActivityHolder.activity
                    ?.startActivity(Intent.createChooser(intent, ""))
                alertDialog.dismiss()
            } else {
                BusinessBootstrap.showMessage("メールアプリをインストールしてください")
            }
        }

        /**
         * Shows the dialog, then gives its window a transparent background and a size that wraps
         * the content. Both steps are skipped if there is no window.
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
