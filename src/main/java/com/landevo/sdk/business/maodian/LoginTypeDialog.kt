/*
 * Builds a modal login chooser from an inflated layout on the activity held by ActivityHolder,
 * making visible only the buttons for the given types and, when the config allows closing, the
 * close button. A type button reports through fn only once the agreement checkbox is ticked;
 * otherwise isAgreementChecked shows a toast and the dialog stays open. The agreement and privacy
 * texts open the SDK's URLs in a viewer activity. Every view is found by resource name through
 * ResourceHelper, so the layout must define each id that is looked up, including one button per
 * passed type.
 */
package com.landevo.sdk.business.maodian

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.login1.AccountType
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.helper.ResourceHelper

/**
 * Each type shows the button whose id is "btn_landevo_login_dialog_" plus the type's string form.
 * fn gets (type, false) on a pick and (null, true) on close.
 */
internal class LoginTypeDialog(
    val types: List<AccountType>, val fn: (AccountType?, Boolean) -> Unit
) {

    fun showDialog() {
        // Back presses and outside touches cannot dismiss the dialog, so it ends only through the
        // close button or a type pick, and each of those calls fn before dismissing.
        val alertDialog = AlertDialog.Builder(
            ActivityHolder.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert
        ).create().apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        val view = LayoutInflater.from(ActivityHolder.activity).inflate(
            ResourceHelper.getLayoutId(
                ActivityHolder.activity!!, resName = "landevo_res_maodian_login_dailog"
            ), null
        )
        // When closing is not allowed the close button keeps the visibility set in the layout and
        // gets no listener here.
        if (BusinessInfo.config().isLoginCloseable()) view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!, resName = "btn_login_dialog_close"
            )
        ).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                fn.invoke(null, true)
                alertDialog.dismiss()
            }
        }
        val checkbox = view.findViewById<CheckBox>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!, resName = "cb_landevo_login_dialog_checkbox"
            )
        )
        val agreement = view.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!, resName = "tv_landevo_login_dialog_privacy_1"
            )
        )
        val privacy = view.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!, resName = "tv_landevo_login_dialog_privacy_2"
            )
        )
        agreement.setOnClickListener {
            openUserAgreement(it)
        }
        privacy.setOnClickListener {
            openPrivacyPolicy(it)
        }
        types.forEach { type ->
            view.findViewById<Button>(
                ResourceHelper.getViewId(
                    ActivityHolder.activity!!, resName = "btn_landevo_login_dialog_$type"
                )
            ).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // With the box unticked the click only shows the toast; fn is not called and
                    // the dialog stays open for another try.
                    if (!isAgreementChecked(checkbox)) {
                        return@setOnClickListener
                    }
                    fn.invoke(type, false)
                    alertDialog.dismiss()
                }
            }
        }
        alertDialog.setView(view)
        // The finishing check runs now, on the calling thread, while the show itself is posted to
        // MainExecutor; if the activity is finishing nothing is shown and fn is never called.
        if (!ActivityHolder.activity!!.isFinishing) {
            MainExecutor.execute {
                alertDialog.show()
                // The window background is made transparent so the layout's own background shapes
                // the dialog, and the size wraps the content.
                alertDialog.window?.run {
                    setBackgroundDrawableResource(android.R.color.transparent)
                    setLayout(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT
                    )
                }
            }
        }
    }

    /**
     * Returns whether the box is ticked; when it is not, shows a short toast built as confirm tip,
     * a space, the user-agreement text, an ampersand, then the privacy text.
     */
    fun isAgreementChecked(checkbox: CheckBox): Boolean {
        if (!checkbox.isChecked) {
            Toast.makeText(
                ActivityHolder.activity!!,
                (ResourceHelper.getString(
                    ActivityHolder.activity!!, "landevo_res_text_ui_login_confirm_tips"
                ) + " " + ResourceHelper.getString(
                    ActivityHolder.activity!!, "landevo_res_text_ui_login_checkbox_user_agreement"
                ) + "&" + ResourceHelper.getString(
                    ActivityHolder.activity!!, "landevo_res_text_ui_login_checkbox_privacy_agreement"
                )),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        return true
    }

    companion object {
        /**
         * Any Throwable from starting the viewer, such as no app handling the URL or a null
         * activity, is swallowed so the dialog keeps running.
         */
        private fun openUserAgreement(view: View) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Landevo_SDK.getUserURL()))
            try {
                ActivityHolder.activity!!.run {
                    startActivity(intent)
                }
            } catch (_: Throwable) {
            }
        }

        /**
         * Handles failures the same way as openUserAgreement, using the privacy URL instead.
         */
        private fun openPrivacyPolicy(view: View) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Landevo_SDK.getPrivacyURL()))
            try {
                ActivityHolder.activity!!.run {
                    startActivity(intent)
                }
            } catch (_: Throwable) {
            }
        }
    }
}
