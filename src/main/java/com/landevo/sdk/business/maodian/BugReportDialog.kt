/*
 * Shows a modal bug-report form built from a named layout resource, checks its required fields,
 * and hands the entries to an email app as a prefilled message. showMailDialog inflates the
 * layout, wires the close, privacy-link, OS-picker and send buttons, then posts the dialog to the
 * main executor. On send, the checks run first, then the field values are joined into a fixed
 * template and sent through a chooser. The network checkboxes live in a shared field map whose
 * keys become the text listed for the network line.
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
import android.widget.RelativeLayout
import android.widget.TextView
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.ViewFinder
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.helper.ResourceHelper
import com.safedk.android.utils.Logger

class BugReportDialog {

    /**
     * Entries for the OS picker; index 0 is the default shown when the dialog opens.
     */
    @JvmField
    val osOptions = arrayOf("Android", "iOS")
    /**
     * Filled by each showMailDialog call; the same five keys are put again each time, so it always
     * holds the checkboxes of the most recent dialog. As a mutableMapOf it keeps insertion order,
     * which sets the order of names in the joined network text.
     */
    @JvmField
    val networkCheckBoxes: MutableMap<String, CheckBox> = mutableMapOf()

    /**
     * The subject is passed unchanged as the mail subject; ActivityHolder.activity must be
     * non-null throughout, or the !! calls throw.
     */
    fun showMailDialog(subject: String) {

        val alertDialog = AlertDialog.Builder(ActivityHolder.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()

        // With both flags off, the back key and outside touches do nothing, so the dialog closes
        // only through the close button or a send that finds an email app.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)

        val layout = ResourceHelper.getLayoutId(
            ActivityHolder.activity!!,
            "landevo_res_maodian_account_mail_bugs_dialog"
        )

        // Inflated with no parent, so the root's size comes from the WRAP_CONTENT layout set in
        // showDialog after the dialog is shown.
        val view = LayoutInflater.from(ActivityHolder.activity).inflate(layout, null)

        (viewsById(view, "btn_send_mail_bugs_close") as Button).setOnClickListener { dismissDialog(alertDialog, it) }

        // Each cast throws ClassCastException if the named view has a different type in the
        // layout.
        val edPlayerName: EditText = viewsById(view, "ed_send_mail_user_name") as EditText
        val edUid: EditText = viewsById(view, "ed_send_mail_uid") as EditText
        val edStartTime: EditText = viewsById(view, "ed_send_mail_start_time") as EditText
        val edStartStep: EditText = viewsById(view, "ed_send_mail_user_start_operate") as EditText
        val edOperateDesc: EditText = viewsById(view, "ed_send_mail_user_operate_desc") as EditText
        val edPhoneModel: EditText = viewsById(view, "ed_send_mail_device_name") as EditText
        val tvSystem: TextView = viewsById(view, "tv_send_mail_system") as TextView
        val edSystemVersion: EditText = viewsById(view, "ed_send_mail_device_system_version") as EditText
        val cbNetWorkNtt: CheckBox = viewsById(view, "cb_mail_bugs_operator_1_check_box") as CheckBox
        val cbNetWorkAu: CheckBox = viewsById(view, "cb_mail_bugs_operator_2_check_box") as CheckBox
        val cbNetWorkSoftbank: CheckBox = viewsById(view, "cb_mail_bugs_operator_3_check_box") as CheckBox
        val cbNetWorkWiFi: CheckBox = viewsById(view, "cb_mail_bugs_operator_4_check_box") as CheckBox
        val cbNetWorkOther: CheckBox = viewsById(view, "cb_mail_bugs_operator_5_check_box") as CheckBox
        val edActualResult: EditText = viewsById(view, "ed_send_mail_bugs_log") as EditText
        val cbPrivacyCheckBox: CheckBox = viewsById(view, "cb_mail_bugs_check_box") as CheckBox

        (viewsById(view, "tv_send_mail_bugs_privacy") as TextView).setOnClickListener {
            // Any failure to open the privacy URL is swallowed, leaving the dialog as it was.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Landevo_SDK.getPrivacyURL()))
            try {
                startActivity(ActivityHolder.activity!!, intent)
            } catch (e: Throwable) {
            }
        }

        val rlSystem: RelativeLayout = viewsById(view, "rl_send_mail_system_desc_layout") as RelativeLayout

        rlSystem.setOnClickListener{
            // The popup is anchored to the view named "rel_send_mail_bugs", and its callback index
            // selects the entry copied into tvSystem.
            ListPopup().showListPopup(osOptions, view.findViewById(ResourceHelper.getViewId(ActivityHolder.activity!!, "rel_send_mail_bugs"))) {

                tvSystem.text = osOptions[it]

            }
        }

        // Sets the default before any selection, so the OS line is never blank.
        tvSystem.text = osOptions[0]
        networkCheckBoxes["NTT\u30c9\u30b3\u30e2"] = cbNetWorkNtt
        networkCheckBoxes["au"] = cbNetWorkAu
        networkCheckBoxes["Softbank"] = cbNetWorkSoftbank
        networkCheckBoxes["Wi-Fi"] = cbNetWorkWiFi
        networkCheckBoxes["\u305d\u306e\u4ed6"] = cbNetWorkOther

        (viewsById(view, "btn_send_mail_bugs_send") as Button).setOnClickListener {

            // Checks run in this order and only the first failing one is reported. Whitespace-only
            // input counts as empty.
            if (!cbPrivacyCheckBox.isChecked) {
                BusinessBootstrap.showMessage(
                        "プライバシーポリシーを確認してください。"
                    )
                return@setOnClickListener
            }
            if (edPlayerName.text.isNullOrBlank()) {
                BusinessBootstrap.showMessage("必須項目（プレイヤー名）が未入力です")
                return@setOnClickListener
            }
            if (edUid.text.isNullOrBlank()) {
                BusinessBootstrap.showMessage("必須項目（ユーザーID）が未入力です")
                return@setOnClickListener
            }
            if (edPhoneModel.text.isNullOrBlank()) {
                BusinessBootstrap.showMessage("必須項目（利用機種）が未入力です")
                return@setOnClickListener
            }
            if (edStartTime.text.isNullOrBlank()) {
                BusinessBootstrap.showMessage("必須項目（発生した日時）が未入力です")
                return@setOnClickListener
            }
            if (edOperateDesc.text.isNullOrBlank()) {

                BusinessBootstrap.showMessage("必須項目（発生した問題の詳細）が未入力です")
                return@setOnClickListener
            }
            if (edSystemVersion.text.isNullOrBlank()) {
                BusinessBootstrap.showMessage("必須項目（ご利用OSのバージョン）が未入力です")
                return@setOnClickListener
            }
            if (hasCheckedItem(networkCheckBoxes) == false) {
                BusinessBootstrap.showMessage("必須項目（通信環境）が未入力です")
                return@setOnClickListener
            }

            val playerName = EditTextReader.read(edPlayerName)
            val uid = EditTextReader.read(edUid)
            val startTime = EditTextReader.read(edStartTime)
            val iHappenStep = EditTextReader.read(edStartStep)
            val iHappenDescription = EditTextReader.read(edOperateDesc)
            val phoneModel = EditTextReader.read(edPhoneModel)
            // The OS name comes from the picker, so the version line reads, for example, "Android
            // 13" when the user typed 13.
            val system = tvSystem.text
            val systemVersion = EditTextReader.read(edSystemVersion)

            // Required-check above guarantees at least one name here, e.g. "au;Wi-Fi".
            val checkedNetworks = joinCheckedKeys(networkCheckBoxes)
            val error = EditTextReader.read(edActualResult)

            // An optional field left blank still gives its label line, with nothing after it. Only
            // the template's own indent is removed, so a value's later lines keep their own.
            val text = """
                プレイヤー名: $playerName
                
                ユーザーID: $uid
                
                発生した日時: $startTime
                
                発生前後に行った操作: $iHappenStep
                
                発生した問題の詳細: $iHappenDescription
                
                利用機種: $phoneModel
                
                ご利用OSのバージョン: $system $systemVersion
                
                通信環境: $checkedNetworks
                
                エラーメッセージ文（表示されている場合）:
                $error
                
                内容:
            """.lines().drop(1).dropLast(1).joinToString("\n") { it.removePrefix(" ".repeat(16)) }

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.type = "message/rfc822"

            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, text)

            ActivityHolder.activity!!.let {

                // resolveActivity returns null when no installed app handles this send intent; the
                // user then gets a message and the dialog stays open with its input kept.
                if (emailIntent.resolveActivity(it.getPackageManager()) != null) {
                    ActivityHolder.activity?.let { activity ->
                        startActivity(
                            activity,
                            Intent.createChooser(
                                emailIntent, ""
                            )
                        )
                    }
                    // Dismissed right after the chooser is started, whether or not the user
                    // finishes sending.
                    alertDialog.dismiss()
                } else {
                    BusinessBootstrap.showMessage("メールアプリをインストールしてください")
                }
            }

        }


        alertDialog.setView(view)

        // Skips showing when the activity is already finishing; the show itself is posted through
        // MainExecutor.
        if(!ActivityHolder.activity!!.isFinishing) {
            MainExecutor.execute { showDialog(alertDialog) }
        }
    }

    /**
     * 获取所有被勾选的 CheckBox 的 Key（文字），拼接成一个字符串
     *
     */
    fun joinCheckedKeys(map: Map<String, CheckBox>): String {
        // Builds ";"-prefixed pieces, then strips the first separator: with au and Wi-Fi checked
        // it goes ";au;Wi-Fi" to "au;Wi-Fi". With nothing checked, or an empty map, the result is
        // "".
        var result = ""

        for ((key, checkBox) in map) {
            if (checkBox.isChecked) {
                result += ";" + key
            }
        }
        if (result.startsWith(";")) {
            result = result.substring(1)
        }
        return result.trim()
    }

    /**
     * Returns true as soon as the map has any checked box; an empty map or all unchecked gives
     * false.
     */
    fun hasCheckedItem(map: Map<String, CheckBox>): Boolean {
        val checkedKeys = mutableListOf<String>()
        for ((key, checkBox) in map) {
            if (checkBox.isChecked) {
                checkedKeys.add(key)
            }
        }
        return checkedKeys.isNotEmpty()
    }

    // Looks up a view of the dialog layout by its resource name, using the current activity
    private fun viewsById(view: View, name: String): View {
        val activity = ActivityHolder.activity
        return ViewFinder.findView(activity, ResourceHelper, activity, name, view)
    }

    companion object {
        /**
         * Must run after show(), since the window's background and size are set on the shown
         * window; a null window leaves the defaults.
         */
        private fun showDialog(alertDialog: AlertDialog) {
            alertDialog.show()

            val window = alertDialog.window
            // With the frame transparent, only the inflated layout's own background is drawn.
            window?.setBackgroundDrawableResource(android.R.color.transparent)  // dialog背景透明

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        /**
         * Closes without sending; the typed input is not kept anywhere.
         */
        private fun dismissDialog(alertDialog: AlertDialog, view: View) {
            alertDialog.dismiss()
        }

        @JvmStatic
        fun startActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
