/*
 * Provides the default LoginHandler behaviour and the built-in account-picker dialog. Most hooks
 * do nothing, the agreement check always passes, and login data is wrapped in a plain
 * LoginSessionWrapper. showLoginButtons first lets the ad platform present the choice itself. If
 * it does not, the method builds a dialog from layout and drawable resources looked up by name,
 * and shows only the requested account buttons plus one language-specific agreement row. The
 * caller's callback gets (type, false) for a login button that passes the agreement checkbox, or
 * (null, true) for cancel, and each of these also dismisses the dialog.
 */
package com.landevo.sdk.business.login1

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.ProviderHolder
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.Language
import com.landevo.sdk.common.logger.Logger2
import com.landevo.sdk.helper.ResourceHelper

open class BaseLoginPlatform : LoginHandler {

    override fun onDataTypeChanged(data: LoginData, type: AccountType) {}

    override val isEnabled: Boolean
        get() = true

    override val title: String?
        get() = null

    override fun reset() {}

    override fun wrapData(data: LoginData): LoginSessionWrapper {
        return LoginSessionWrapper(data)
    }

    /**
     * Calls fn(true) at once whatever joining is, so callers never wait on user consent here.
     */
    override fun checkAgreement(joining: Boolean, fn: (Boolean) -> Unit) {
        fn(true)
    }

    override fun onUserChanged(uid: String, message: String?) {}

    override fun onStatusChanged(status: String) {}

    /**
     * Passes fn straight to checkLinkedListAccount, which delivers the Int result.
     */
    override fun checkLinkedList(fn: (Int) -> Unit) {
        checkLinkedListAccount(fn)
    }

    /**
     * Uses the body that LoginHandler itself supplies, named explicitly through the
     * super<LoginHandler> qualifier.
     */
    override fun convertString(value: String?): String {
        return super<LoginHandler>.convertString(value)
    }

    override fun showLoginButtons(types: List<AccountType>, fn: (AccountType?, Boolean) -> Unit) {
        Logger2.info { loginButtonsTypeMessage(types) }
        // A non-null ad platform that returns true takes over showing the choice and calling fn. A
        // null platform or a false result falls through to the built-in dialog.
        if (ProviderHolder.adPlatform?.showAccountTypes(types, fn) == true) {
            return
        }
        // Every step below reads ActivityHolder.activity with !!, so it must be non-null for the
        // whole call or a NullPointerException is thrown.
        val dialog = Dialog(ActivityHolder.activity!!)
        val view = LayoutInflater.from(ActivityHolder.activity!!).inflate(ResourceHelper.getLayoutId(ActivityHolder.activity!!, "landevo_res_login_dialog"), null)
        // Picks one of two resource sets, for example "landevo_res_login_cb_ja" when
        // Language.contains("ja") is true, otherwise "landevo_res_login_cb_def". Only that set's
        // agreement row is made visible.
        val suffix = if (Language.contains("ja")) "ja" else "def"
        view.findViewById<RelativeLayout>(ResourceHelper.getViewId(ActivityHolder.activity!!, "landevo_res_login_agree_$suffix")).visibility = View.VISIBLE
        val cancel = view.findViewById<Button>(ResourceHelper.getViewId(ActivityHolder.activity!!, "landevo_res_login_button_cancel"))
        // The cancel button appears only when the business config enables it. It stays wired
        // either way.
        if (BusinessInfo.config().isCancelEnabled()) {
            cancel.visibility = View.VISIBLE
        } else {
            cancel.visibility = View.GONE
        }
        cancel.setOnClickListener {
            onGuestClick(fn, dialog, it)
        }
        val box = view.findViewById<CheckBox>(ResourceHelper.getViewId(ActivityHolder.activity!!, "landevo_res_login_cb_$suffix"))
        val agreement = view.findViewById<TextView>(ResourceHelper.getViewId(ActivityHolder.activity!!, "landevo_res_login_text_agreement_$suffix"))
        val privacy = view.findViewById<TextView>(ResourceHelper.getViewId(ActivityHolder.activity!!, "landevo_res_login_text_privacy_$suffix"))
        agreement.setOnClickListener { openUserAgreement(it) }
        privacy.setOnClickListener { openPrivacyPolicy(it) }
        // The button id is built from each type's string form. Types whose view is not found in
        // the layout are skipped and stay hidden.
        types.forEach {
            val button = view.findViewById<View>(ResourceHelper.getViewId(ActivityHolder.activity!!, "landevo_res_login_button_$it"))
                ?: return@forEach
            button.visibility = View.VISIBLE
            when (it) {
                AccountType.gg -> {
                    button.setBackgroundResource(ResourceHelper.getDrawableId(ActivityHolder.activity!!, "landevo_res_login_btn_gg"))
                }
                AccountType.fb -> {
                    button.setBackgroundResource(ResourceHelper.getDrawableId(ActivityHolder.activity!!, "landevo_res_login_btn_fb"))
                }
                // The guest button keeps the background defined in the layout.
                AccountType.guest -> {
                    // do nothing
                }
                // For huawei the drawable goes onto a separate ImageView rather than onto the
                // button's background.
                AccountType.huawei -> {
                    view.findViewById<ImageView>(ResourceHelper.getViewId(ActivityHolder.activity!!, "landevo_res_login_button_huawei_res")).setImageResource(ResourceHelper.getDrawableId(ActivityHolder.activity!!, "landevo_res_login_btn_huawei"))
                }
                else -> {
                    Logger2.warn { buttonTypeMessage(it) }
                    return@forEach
                }
            }
            button.setOnClickListener { clicked -> onLoginButtonClick(box, fn, it, dialog, clicked) }
        }
        dialog.setContentView(view)
        // Runs after setContentView, so the view has layout params. Reassigning them makes the
        // content as wide as the display.
        view.layoutParams = view.layoutParams.also {
            it.width = (ActivityHolder.activity!!.resources.displayMetrics.widthPixels)
        }
        dialog.window?.setGravity(Gravity.CENTER)
        dialog.show()
        // The transparent background and zero dim are set after show().
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setDimAmount(0f)
        // Outside touches and the back key cannot close the dialog, so it only closes through
        // cancel or a login button that passes the checkbox.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
    }

    companion object {

        private fun loginButtonsTypeMessage(type: List<AccountType>): String {
            return "showLoginButtonListDialog, type - $type"
        }

        private fun buttonTypeMessage(type: AccountType): String {
            return "showLoginButtonsDialog type not support set background type=$type"
        }

        private fun onGuestClick(fn: (AccountType?, Boolean) -> Unit, dialog: Dialog, it: View) {
            // fn(null, true) runs before dismiss, marking the guest or cancel path with no account
            // type.
            fn(null, true)
            dialog.dismiss()
        }

        private fun onLoginButtonClick(
            box: CheckBox,
            fn: (AccountType?, Boolean) -> Unit,
            it: AccountType,
            dialog: Dialog,
            view: View
        ) {
            // While the agreement box is unchecked, a toast combining three string resources is
            // shown and the method returns. The dialog stays open and fn is not called.
            if (!box.isChecked) {
                val tips = ResourceHelper.getString(ActivityHolder.activity!!, "landevo_res_text_ui_login_confirm_tips")
                val agreement = ResourceHelper.getString(ActivityHolder.activity!!, "landevo_res_text_ui_login_checkbox_user_agreement")
                val and = ResourceHelper.getString(ActivityHolder.activity!!, "landevo_res_text_ui_login_checkbox_privacy_agreement")
                Toast.makeText(ActivityHolder.activity!!, "$tips $agreement&$and", Toast.LENGTH_SHORT).show()
                return
            }
            fn(it, false)
            dialog.dismiss()
        }

        private fun openUserAgreement(view: View) {
            // Opens the URL with ACTION_VIEW. Any Throwable from starting the activity, such as no
            // app to handle it, is swallowed.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Landevo_SDK.getUserURL()))
            try {
                ActivityHolder.activity!!.startActivity(intent)
            } catch (e: Throwable) { }
        }

        private fun openPrivacyPolicy(view: View) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Landevo_SDK.getPrivacyURL()))
            try {
                ActivityHolder.activity!!.startActivity(intent)
            } catch (e: Throwable) { }
        }

    }

}
