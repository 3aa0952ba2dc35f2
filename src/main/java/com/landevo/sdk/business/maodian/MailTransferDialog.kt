/*
 * Collects the details a player must supply for a data-transfer mail and hands them to an
 * installed mail app. show() inflates the form, looks up its nine text fields and two check boxes,
 * and binds them into the confirm handler together with the subject it was given. onConfirmClick
 * validates the privacy box and each field in form order, builds a fixed-format body and fires a
 * send intent through a chooser, closing the dialog only when a mail app resolves. The privacy
 * link and the chooser both go through the logging startActivity wrapper, and display is posted to
 * MainExecutor as in the other dialogs.
 */
package com.landevo.sdk.business.maodian

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.ViewFinder
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.helper.ResourceHelper
import com.safedk.android.utils.Logger

class MailTransferDialog {

    /**
     * subject is used unchanged as EXTRA_SUBJECT of the mail; MailTipsDialog passes the selected
     * topic title.
     */
    fun show(subject: String) {
        val activity = ActivityHolder.activity!!
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        // Not cancelable, so the dialog stays until the close button is pressed or a send finds a
        // mail app.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.activity!!, "landevo_res_maodian_account_mail_transfer_dialog")
        val mDialogLayout = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)

        // The id string is looked up by name exactly as written, so it must match the layout
        // resource character for character.
        val btnClose = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "btn_send_mail_transger_close", mDialogLayout) as Button
        btnClose.setOnClickListener { dismissDialog(dialog, it) }

        val edPlayerName = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "ed_send_mail_user_name", mDialogLayout) as EditText

        val edUserID = ViewFinder.findView(ActivityHolder.activity, ResourceHelper,
            ActivityHolder.activity, "ed_send_mail_uid", mDialogLayout) as EditText

        val edDeviceName = ViewFinder.findView(ActivityHolder.activity, ResourceHelper,
            ActivityHolder.activity, "ed_send_mail_device_name", mDialogLayout) as EditText

        val edUserLevel = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity,
            "ed_send_mail_user_level", mDialogLayout) as EditText

        val edStartTime = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity,
            "ed_send_mail_star_time", mDialogLayout) as EditText

        val edEndTime = ViewFinder.findView(ActivityHolder.activity, ResourceHelper,ActivityHolder.activity,
            "ed_send_mail_end_time", mDialogLayout) as EditText

        val edUserAccount1 = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity,
            "ed_send_mail_user_account1", mDialogLayout) as EditText

        val edUserAccount2 = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity,
            "ed_send_mail_user_account2", mDialogLayout) as EditText

        val edUserAccount3 = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity,
            "ed_send_mail_user_account3", mDialogLayout) as EditText

        val cbCharged = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity,
            "cb_send_mail_charged", mDialogLayout) as CheckBox

        val cbMailChargeCheck = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity,
            "cb_mail_charge_check_box", mDialogLayout) as CheckBox

        val tvHyperPrivacy = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity,
            "tv_send_mail_transfer_privacy", mDialogLayout) as TextView
        // Opens the SDK's privacy URL in whatever app handles ACTION_VIEW for it.
        tvHyperPrivacy.setOnClickListener { v -> onPrivacyClick(v) }

        val btnConfirm = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity,
            "btn_send_mail_transfer_send", mDialogLayout) as Button
        // All views are captured now and read only when confirm is tapped, so the values sent are
        // whatever the fields hold at that moment.
        btnConfirm.setOnClickListener { v ->
            onConfirmClick(cbMailChargeCheck, edPlayerName, edUserID,
                edDeviceName, edUserLevel, edUserAccount1, edUserAccount2,
                edUserAccount3, edStartTime, edEndTime,
                cbCharged, subject, dialog, v)
        }

        dialog.setView(mDialogLayout)
        if (!ActivityHolder.activity!!.isFinishing) {
            MainExecutor.post { showDialog(dialog) }
        }
    }

    companion object {

        private fun dismissDialog(dialog: AlertDialog, v: View) {
            dialog.dismiss()
        }

        /**
         * Any failure while starting the viewer, such as a missing activity or no app for the
         * link, is swallowed, and the tap then does nothing.
         */
        private fun onPrivacyClick(v: View) {
            val u = Uri.parse(Landevo_SDK.getPrivacyURL())
            val intent = Intent(Intent.ACTION_VIEW, u)
            try {
                val activity = ActivityHolder.activity!!
                startActivity(activity, intent)
            } catch (ignore: Throwable) {
            }
        }

        private fun onConfirmClick(cbMailChargeCheck: CheckBox, edPlayerName: EditText, edUserID: EditText,
                                   edDeviceName: EditText, edUserLevel: EditText, edUserAccount1: EditText,
                                   edUserAccount2: EditText, edUserAccount3: EditText, edStartTime: EditText,
                                   edEndTime: EditText, cbCharged: CheckBox, subject: String,
                                   dialog: AlertDialog, v: View) {
            // the privacy policy has to be confirmed before anything else
            if (!cbMailChargeCheck.isChecked) {
                // Each failed check shows a message and returns, leaving the dialog open with the
                // user's input kept.
                BusinessBootstrap.showMessage("プライバシーポリシーを確認してください")
                return
            }
            // The checks run in the order the fields appear, and only the first empty field is
            // reported. A field holding only whitespace counts as empty.
            if (edPlayerName.getText() == null || edPlayerName.getText().isBlank()) {
                BusinessBootstrap.showMessage("必須項目（プレイヤー名）が未入力です")
                return
            }
            if (edUserID.getText() == null || edUserID.getText().isBlank()) {
                BusinessBootstrap.showMessage("必須項目（ユーザーID）が未入力です")
                return
            }
            if (edDeviceName.getText() == null || edDeviceName.getText().isBlank()) {
                BusinessBootstrap.showMessage("必須項目（利用機種）が未入力です")
                return
            }
            if (edUserLevel.getText() == null || edUserLevel.getText().isBlank()) {
                BusinessBootstrap.showMessage("必須項目（プレイヤーレベル）が未入力です")
                return
            }
            if (edUserAccount1.getText() == null || edUserAccount1.getText().isBlank()) {
                BusinessBootstrap.showMessage("必須項目（所持キャラクターとレベル1）が未入力です")
                return
            }
            if (edUserAccount2.getText() == null || edUserAccount2.getText().isBlank()) {
                BusinessBootstrap.showMessage("必須項目（所持キャラクターとレベル2）が未入力です")
                return
            }
            if (edUserAccount3.getText() == null || edUserAccount3.getText().isBlank()) {
                BusinessBootstrap.showMessage("必須項目（所持キャラクターとレベル3）が未入力です")
                return
            }
            if (edStartTime.getText() == null || edStartTime.getText().isBlank()) {
                BusinessBootstrap.showMessage("必須項目（ゲームを開始した日時）が未入力です")
                return
            }
            if (edEndTime.getText() == null || edEndTime.getText().isBlank()) {
                BusinessBootstrap.showMessage("必須項目（最後のログイン日時）が未入力です")
                return
            }

            // The line stays empty when the box is unchecked, which leaves a blank line in the
            // body.
            var charge = ""
            if (cbCharged.isChecked()) {
                charge = "購入なし"
            }
            // trim { it <= ' ' } strips leading and trailing spaces and control characters, so "
            // Taro\n" becomes "Taro". trimIndent then removes the shared leading indentation of
            // the template lines.
            val emailBody = """
                プレイヤー名: ${edPlayerName.getText().trim { it <= ' ' }}
                
                ユーザーID: ${edUserID.getText().trim { it <= ' ' }}
                
                利用機種: ${edDeviceName.getText().trim { it <= ' ' }}
                
                プレイヤーレベル: ${edUserLevel.getText().trim { it <= ' ' }}
                
                所持キャラクターとレベル:
                1. ${edUserAccount1.getText().trim { it <= ' ' }}
                2. ${edUserAccount2.getText().trim { it <= ' ' }}
                3. ${edUserAccount3.getText().trim { it <= ' ' }}
                
                ゲームを開始した日時: ${edStartTime.getText().trim { it <= ' ' }}
                
                最後のログイン日時: ${edEndTime.getText().trim { it <= ' ' }}
                
                $charge
                
                備考: 
                
            """.trimIndent()
            // EXTRA_EMAIL takes an array of recipients, here a single one, while EXTRA_SUBJECT and
            // EXTRA_TEXT carry the topic and the built body.
            val intent = Intent(Intent.ACTION_SEND)
            intent.setData(Uri.parse("mailto:"))
            intent.setType("message/rfc822")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@game.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, emailBody)

            // The !! throws if the activity has gone since show().
            val activity = ActivityHolder.activity!!
            // resolveActivity returns null when no installed app handles the intent. In that case
            // only a message is shown and the form stays open with its input.
            if (intent.resolveActivity(activity.packageManager) != null) {
                // The activity is read again and null-checked, but the dialog is dismissed whether
                // or not the chooser started.
                val activity = ActivityHolder.activity
                if (activity != null) {
                    startActivity(activity,
                        Intent.createChooser(intent, ""))
                }
                dialog.dismiss()
            } else {
                BusinessBootstrap.showMessage("メールアプリをインストールしてください")
            }
        }


        /**
         * Accepts null and then does nothing. The window is styled after show() so the layout's
         * own background shows and the dialog wraps its content.
         */
        private fun showDialog(dialog: AlertDialog?) {
            dialog?.show()
            val window = dialog?.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        @JvmStatic
        fun startActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) return;
            activity.startActivity(intent);
        }

    }

}
