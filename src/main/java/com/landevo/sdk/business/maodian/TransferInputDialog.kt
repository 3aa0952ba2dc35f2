/*
 * Runs a two-step transfer login: a tips dialog, then an input dialog for account and password
 * that calls LoginManager2.login. callback receives null when the user cancels at either step, and
 * receives the LoginResult after a login that raised no error. A failed login keeps the input
 * dialog open and shows a toast so the user can retry. Each show method builds a new AlertDialog
 * on ActivityHolder.activity, so the show methods and reshowTips can be called again on the same
 * instance.
 */
package com.landevo.sdk.business.maodian

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.login1.LoginManager2
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.helper.ResourceHelper

class TransferInputDialog(
    val callback: (LoginManager2.LoginResult?) -> Unit
) {

    fun showTipsDialog() {
        val tipsDialog = AlertDialog.Builder(
            ActivityHolder.activity!!,
            android.R.style.Theme_Material_Light_Dialog_Alert
        ).create()
        // Not cancelable, so each step ends only through its buttons, and a cancel always reports
        // null.
        tipsDialog.setCancelable(false)
        tipsDialog.setCanceledOnTouchOutside(false)

        val layoutId = ResourceHelper.getLayoutId(
            ActivityHolder.activity!!,
            "landevo_res_maodian_transfer_tips_dialog"
        )
        val view = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)

        tipsDialog.setView(view)

        val okBtn = view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "btn_landevo_transfer_tips_ok"
            )
        )
        val cancelBtn = view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "btn_landevo_transfer_tips_cancel"
            )
        )

        okBtn.setOnClickListener { onTipsOkClick(tipsDialog, it) }
        cancelBtn.setOnClickListener { onTipsCancelClick(tipsDialog, it) }

        // When the activity is finishing, the tips are not shown and callback is not called.
        if (!ActivityHolder.activity!!.isFinishing) {
            tipsDialog.show()

            val window = tipsDialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun onTipsOkClick(dialog: AlertDialog, view: View) {
        // The input dialog is opened before the tips dialog is dismissed; OK on the tips never
        // calls callback itself.
        showInputDialog()
        dialog.dismiss()
    }

    private fun onTipsCancelClick(dialog: AlertDialog, view: View) {
        // Cancel on the tips ends the flow with null, and the input dialog is never shown.
        callback(null)
        dialog.dismiss()
    }

    fun showInputDialog() {
        val inputDialog = AlertDialog.Builder(
            ActivityHolder.activity!!,
            android.R.style.Theme_Material_Light_Dialog_Alert
        ).create()
        inputDialog.setCancelable(false)
        inputDialog.setCanceledOnTouchOutside(false)

        val layoutId = ResourceHelper.getLayoutId(
            ActivityHolder.activity!!,
            "landevo_res_maodian_transfer_input_dialog"
        )
        val view = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)

        inputDialog.setView(view)

        val editId = view.findViewById<EditText>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "ed_landevo_transfer_input_id"
            )
        )
        val editPwd = view.findViewById<EditText>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "ed_landevo_transfer_input_pwd"
            )
        )

        val okBtn = view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "btn_landevo_transfer_input_ok"
            )
        )
        val cancelBtn = view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "btn_landevo_transfer_input_cancel"
            )
        )

        cancelBtn.setOnClickListener { onInputCancelClick(inputDialog, it) }
        // The fields are captured here but read only when OK is pressed, so their text at click
        // time is what gets submitted.
        okBtn.setOnClickListener { onInputOkClick(editId, editPwd, inputDialog, it) }

        if (!ActivityHolder.activity!!.isFinishing) {
            inputDialog.show()

            val window = inputDialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun onInputCancelClick(dialog: AlertDialog, view: View) {
        callback(null)
        dialog.dismiss()
    }

    private fun onInputOkClick(
        editId: EditText,
        editPwd: EditText,
        dialog: AlertDialog,
        view: View
    ) {
        // Both values are trimmed, so "  " counts as empty and blocks submission, and an account
        // of " a " is sent as "a".
        val account = editId.text.toString().trim()
        val password = editPwd.text.toString().trim()

        // When a field is empty, the dialog stays open and no login starts.
        if (account.isEmpty() || password.isEmpty()) {
            Toast.makeText(
                ActivityHolder.activity!!,
                "\u30a2\u30ab\u30a6\u30f3\u30c8\u307e\u305f\u306f\u30d1\u30b9\u30ef\u30fc\u30c9\u306f\u7a7a\u6b04\u306b\u3067\u304d\u307e\u305b\u3093",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The loading indicator shown here is hidden in onLoginResult on both the error and
        // success paths.
        BusinessBootstrap.showLoading()

        LoginManager2.login(account, password) { ex: Throwable?, loginResult: LoginManager2.LoginResult? ->
            onLoginResult(dialog, ex, loginResult)
        }
    }

    private fun onLoginResult(
        dialog: AlertDialog,
        ex: Throwable?,
        loginResult: LoginManager2.LoginResult?
    ) {
        BusinessBootstrap.hideLoading()
        // On error, callback is not called and the input dialog stays open, so the user can
        // correct the fields and press OK again.
        if (ex != null) {
            val errorMsg = ex.message
            // Falls back to the localized LoginFail text when the exception's message is null or
            // "".
            if (errorMsg.isNullOrEmpty()) {
                BusinessBootstrap.showToast(LocalizedText[ResultCode.LoginFail])
            } else {
                BusinessBootstrap.showToast(errorMsg)
            }
            return
        }

        // Posted through MainExecutor so callback and dismiss run there, whichever thread delivers
        // the login result; loginResult is passed on as received.
        MainExecutor.post {
            callback(loginResult)
            dialog.dismiss()
        }
    }

    /**
     * Starts again from the tips step with a newly built dialog rather than reusing an earlier
     * one.
     */
    fun reshowTips() {
        showTipsDialog()
    }
}
