/*
 * Shows an account-management screen inside the SDK's receiver activity, with rows for linking,
 * transfer, charge recovery, deletion, mail and logout. onCreate takes the current activity from
 * ActivityHolder, sets the layout, wires each row to a handler and fetches the bound fb and gg
 * emails. The emails travel through EventBus: observeAccountInfo registers a handler, and the
 * network callback later dispatches either null or an email pair to it. The fbEmail and ggEmail
 * fields are shared state, filled by that handler, read by the bind dialog and cleared on unlink.
 * Every dialog is built on the stored activity and is shown through MainExecutor.post only while
 * the activity is not finishing.
 */
package com.landevo.sdk.business.maodian

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.landevo.sdk.Landevo_DataTransferInfo
import com.landevo.sdk.Landevo_ReceiverActivity
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.Landevo_TransferInfoOptions
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.business.NetworkManager
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.ViewFinder
import com.landevo.sdk.business.login1.AccountType
import com.landevo.sdk.business.login1.LoginFlagProvider
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.ErrorInfo
import com.landevo.sdk.common.ErrorReporter
import com.landevo.sdk.common.SdkSettings
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.event.EventHandlerContext
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.common.http.HttpError
import com.landevo.sdk.common.http.HttpRequest
import com.landevo.sdk.common.http.HttpResponse
import com.landevo.sdk.common.logger.Logger2
import com.landevo.sdk.common.util.JsonUtils
import com.landevo.sdk.common.util.exit
import com.landevo.sdk.helper.ResourceHelper
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 描述：账号管理
 */
class AccountManageActivity : Landevo_ReceiverActivity.InternalActivity() {
    /**
     * Set by onCreate and invoked by the close button, a successful logout or a successful delete;
     * while it is null those calls do nothing.
     */
    private var finishCallback: (() -> Unit)? = null

    /**
     * Set once in onCreate; every method dereferences it with !!, so any handler that runs before
     * onCreate throws.
     */
    private var activity: Activity? = null
    /**
     * Cached emails. A dispatched pair overwrites both, even with nulls, and an unlink clears only
     * its own type's value.
     */
    private var fbEmail: String? = null
    private var ggEmail: String? = null

    /**
     * The order matters: activity must be set before setContentView and initViews, because both
     * look up resources and views through it. The first fetch passes no text views, so it only
     * fills the cached emails.
     */
    override fun onCreate(finish: () -> Unit) {
        this.finishCallback = finish
        // Throws if ActivityHolder holds no activity at this point.
        activity = ActivityHolder.activity!!

        activity!!.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        activity!!.setContentView(ResourceHelper.getLayoutId(activity!!, "landevo_res_maodian_account_dialog"))
        initViews()

        observeAccountInfo(null, null)
    }

    /**
     * 请求用户信息，并把返回的绑定邮箱填入传入的输入框
     */
    private fun observeAccountInfo(email_fb: TextView?, email_gg: TextView?) {
        // The handler below hides the loading indicator whenever it is called, whether it receives
        // a null or a pair.
        BusinessBootstrap.showLoading()
        // A null payload means the request failed and leaves the cached emails and the given text
        // views unchanged.
        val eventHandle = EventBus.register(1) { _: Int, email: Pair<String?, String?>?, context1: EventHandlerContext ->
            BusinessBootstrap.hideLoading()
            if (email == null) {
                return@register
            }
            fbEmail = email.first
            ggEmail = email.second
            email_fb?.text = fbEmail
            email_gg?.text = ggEmail
        }

        // The request is built only after LoginFlagProvider delivers the flag; the body is the
        // flag plus an empty data field.
        LoginFlagProvider.fetch { flag ->
            val request = HttpRequest("POST", BusinessInfo.apiUrl("/sdk/user/info"), 1)
            val params = mutableMapOf<String, Any>("flag" to flag)
            params.putAll(mapOf("data" to ""))
            // The callback also receives a map whose time entry is compared against the returned
            // data below.
            NetworkManager.request(request, params, 7, true) { error: HttpError?, response: HttpResponse?, map: Map<String, Any?> ->
                if (error != null) {
                    EventBus.dispatch(eventHandle, null)
                    return@request
                }
                // On a non-error response the code assumes both the response and its JSON are
                // present, and throws otherwise.
                val jsonObject = response!!.json()!!
                val content = JsonUtils.getJsonObject(jsonObject, "content")
                if (content == null) {
                    ErrorReporter.report(ErrorInfo("requestUserInfo_fail", "content empty"))
                    EventBus.dispatch(eventHandle, null)
                    return@request
                }
                // When content has no data string the time and status check is skipped and the
                // emails are read directly.
                val data = JsonUtils.getString(content, "data")
                if (data != null) {
                    // A missing time key yields the string "null", which then cannot match a real
                    // first field.
                    val time = map["time"].toString()
                    // Example: with time "123", fields ["123","1"] pass, ["123"] passes because a
                    // missing status defaults to "1", ["123","0"] fails, and an empty list fails
                    // because its first field is null.
                    val fields = NetworkManager.splitData(data)
                    // 时间戳不一致或状态不为 1 时，上报并延迟退出应用
                    if (fields.getOrNull(0) != time || fields.getOrElse(1) { "1" } != "1") {
                        ErrorReporter.report(ErrorInfo("userInfoHandleContent_fail", "data[status]!=1"))
                        // This path returns without dispatching, so the registered handler is not
                        // called.
                        MainExecutor.postDelayed(3.0.toDuration(DurationUnit.SECONDS), ::exit)
                        return@request
                    }
                }
                // Either email may be null; the pair is dispatched as is.
                val fbMail = JsonUtils.getString(content, "fb_email")
                val ggMail = JsonUtils.getString(content, "gg_email")
                EventBus.dispatch(eventHandle, Pair(fbMail, ggMail))
            }
        }
    }

    private fun initViews() {
        val rel_bind = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_bind"))
        val rel_get_transfer = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_get_transfer"))
        val rel_recovery = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_recovery"))
        val rel_del = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_account_del"))
        val rel_logout = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_logout"))
        val rel_send_mail = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_send_mail"))

        // On the dmm platform only the transfer and recovery rows stay visible. Listeners are
        // still attached below, but a GONE view receives no clicks.
        if (SdkSettings.platform == "dmm") {
            rel_bind.visibility = View.GONE
            rel_del.visibility = View.GONE
            rel_logout.visibility = View.GONE
            rel_send_mail.visibility = View.GONE
        }

        rel_bind.setOnClickListener(this::onBindClick)
        rel_get_transfer.setOnClickListener(this::onTransferClick)
        rel_recovery.setOnClickListener(this::onChargeRecoveryClick)
        rel_del.setOnClickListener(this::onDeleteClick)
        rel_send_mail.setOnClickListener(this::onSendMailClick)
        rel_logout.setOnClickListener(this::onLogoutClick)

        val btn_close = activity!!.findViewById<Button>(ResourceHelper.getViewId(activity!!, "btn_account_close"))
        btn_close.setOnClickListener(this::onFinishClick)
    }

    private fun onFinishClick(view: View) {
        finishCallback?.invoke()
    }

    private fun onChargeRecoveryClick(view: View) {
        Landevo_SDK.chargeRecovery()
    }

    private fun onLogoutClick(view: View) {
        // Code 1 counts as success: the screen closes first, then the logout event is broadcast.
        // Any other code leaves the screen open and toasts the message.
        Landevo_SDK.logout { resultCode: Int, msg: String, data: Any? ->
            if (resultCode == 1) {
                finishCallback?.invoke()
                BusinessInfo.dispatchEvent("logout", null)
            } else {
                Toast.makeText(activity!!, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 删除
     */
    private fun onDeleteClick(view: View) {
        showDeleteDialog()
    }

    /**
     * 移行流程
     */
    private fun onTransferClick(view: View) {
        showTransferDialog()
    }

    /**
     * 发送邮件
     */
    private fun onSendMailClick(view: View) {
        MailTipsDialog().show()
    }

    /**
     * 展示账号删除提示框
     */
    private fun showDeleteDialog() {
        // The delete, transfer and bind dialogs share one pattern: they cannot be dismissed by an
        // outside touch and close only through their own buttons.
        val dialog = AlertDialog.Builder(activity!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        dialog.setCanceledOnTouchOutside(false)
        val view = LayoutInflater.from(activity!!).inflate(ResourceHelper.getLayoutId(activity!!, "landevo_res_maodian_account_del_tip"), null)
        val btn_del_ok = ViewFinder.findView(activity!!, ResourceHelper, activity!!, "btn_del_ok", view) as Button
        val btn_del_cancel = ViewFinder.findView(activity!!, ResourceHelper, activity!!, "btn_del_cancel", view) as Button
        btn_del_ok.setOnClickListener {
            // Deletion goes through Landevo_SDK.logout with true. On code 1 the dialog closes, the
            // logout event fires and the screen finishes. Otherwise the dialog stays open for a
            // retry.
            Landevo_SDK.logout(true) { code: Int, msg: String, data: Any? ->
                if (code == 1) {
                    dialog.dismiss()
                    Toast.makeText(activity!!, msg, Toast.LENGTH_SHORT).show()
                    BusinessInfo.dispatchEvent("logout", null)
                    finishCallback?.invoke()
                } else {
                    Toast.makeText(activity!!, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
        btn_del_cancel.setOnClickListener { view -> dialog.dismiss() }
        dialog.setView(view)
        if (!activity!!.isFinishing) {
            // The transparent background and WRAP_CONTENT size are set after show() in the same
            // posted block, so they apply to the window of the dialog that is shown.
            MainExecutor.post { dialog.show();dialog.window?.setBackgroundDrawableResource(android.R.color.transparent);dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT) }
        }
    }

    /**
     * 展示移行流程弹窗
     */
    private fun showTransferDialog() {
        val dialog = AlertDialog.Builder(activity!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        dialog.setCanceledOnTouchOutside(false)
        val view = LayoutInflater.from(activity!!).inflate(ResourceHelper.getLayoutId(activity!!, "landevo_res_maodian_account_get_transfer"), null)
        val pb_transfer_view = ViewFinder.findView(activity!!, ResourceHelper, activity!!, "pb_transfer_view", view) as ProgressBar
        val btn_transfer_reset_paw = ViewFinder.findView(activity!!, ResourceHelper, activity!!, "btn_transfer_reset_paw", view) as Button
        val btn_transfer_close = ViewFinder.findView(activity!!, ResourceHelper, activity!!, "btn_transfer_close", view) as Button
        val tv_transfer_transfer_id = ViewFinder.findView(activity!!, ResourceHelper, activity!!, "tv_transfer_transfer_id", view) as TextView
        val tv_transfer_transfer_pwd = ViewFinder.findView(activity!!, ResourceHelper, activity!!, "tv_transfer_transfer_pwd", view) as TextView
        btn_transfer_reset_paw.setOnClickListener(label@{
            // The progress bar is shown and the button disabled before the request, which blocks a
            // second tap while one is pending.
            pb_transfer_view.visibility = View.VISIBLE
            btn_transfer_reset_paw.isEnabled = false

            val session = BusinessInfo.session
            val roleId = session.roleId.value
            val roleName = session.roleName.value
            // The transfer request needs both the role id and the role name. Without them the
            // problem is reported, no request is sent and the button can be tapped again.
            if (roleId.isNullOrEmpty() || roleName.isNullOrEmpty()) {
                ErrorReporter.report(Exception("btnReset onClick - roleId or roleName is null"))
                pb_transfer_view.visibility = View.GONE
                btn_transfer_reset_paw.isEnabled = true
                return@label
            }

            Landevo_SDK.getTransferInfo(
                Landevo_TransferInfoOptions(roleId, roleName, true)
            ) { isSuccess: Int, msg: String, data: Landevo_DataTransferInfo? ->
                pb_transfer_view.visibility = View.GONE
                if (data?.id.isNullOrEmpty() || data?.pwd.isNullOrEmpty()) {
                    btn_transfer_reset_paw.isEnabled = true
                    Toast.makeText(activity!!, LocalizedText.of(ResultCode.Fail.ordinal), Toast.LENGTH_SHORT).show()
                    return@getTransferInfo
                }
                tv_transfer_transfer_id.text = data?.id
                tv_transfer_transfer_pwd.text = data?.pwd
                // After a success the button stays disabled and is restyled as completed, so
                // issuing again requires reopening the dialog.
                btn_transfer_reset_paw.apply {
                    text = "引継ぎパスワード発行完了"
                    setTextColor(Color.GREEN)
                    background = null
                }
            }
        })
        btn_transfer_close.setOnClickListener { view -> dialog.dismiss() }
        dialog.setView(view)
        if (!activity!!.isFinishing) {
            MainExecutor.post { dialog.show();dialog.window?.setBackgroundDrawableResource(android.R.color.transparent);dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT) }
        }
    }

    private fun linkThirdParty(type: AccountType, function: (Boolean) -> Unit) {
        // The callback is invoked only on code 1, and always with true. A failure only shows a
        // toast, so the caller's callback never runs.
        Landevo_SDK.link(type.name) { resultCode: Int, msg: String, data: Any? ->
            Logger2.debug { "bindThirdParty, type: ${type.name}, isSuccess: $resultCode }" }
            if (resultCode == 1) {
                function(true)
            } else {
                Toast.makeText(activity!!, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun unlinkThirdParty(type: AccountType, function: (Boolean) -> Unit) {
        // Same contract as linkThirdParty, for unlinking.
        Landevo_SDK.unlink(type.name) { resultCode: Int, msg: String, data: Any? ->
            Logger2.debug { "unBindThirdParty, type: ${type.name}, isSuccess: $resultCode }" }
            if (resultCode == 1) {
                function(true)
            } else {
                Toast.makeText(activity!!, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 绑定状态弹窗
     */
    private fun showBindDialog() {
        val dialog = AlertDialog.Builder(activity!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        dialog.setCanceledOnTouchOutside(false)
        val view = LayoutInflater.from(activity!!).inflate(ResourceHelper.getLayoutId(activity!!, "landevo_res_maodian_account_bind_dialog"), null)
        // The linked list and the server's bind types are read once when the dialog opens and are
        // not refreshed while it stays open.
        val bindList = Landevo_SDK.getLinkedList()
        val btn_bind_close = ViewFinder.findView(activity!!, ResourceHelper, activity!!, "btn_bind_close", view) as Button
        btn_bind_close.setOnClickListener { view -> dialog.dismiss() }
        val serverBindList = BusinessInfo.config().bindTypes()

        // Rows appear in the fixed order fb, huawei, gg, and only for types the server config
        // lists. A type AccountType.parse cannot map is dropped.
        listOf("fb", "huawei", "gg").mapNotNull {
            if (serverBindList.contains(it)) AccountType.parse(it) else null
        }.forEach { type ->
            val rel_bind_bind_view = view.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_bind_bind_view_$type"))
            val btn_bind_bind_state = view.findViewById<Button>(ResourceHelper.getViewId(activity!!, "btn_bind_bind_state_$type"))
            val tv_bind_account = view.findViewById<TextView>(ResourceHelper.getViewId(activity!!, "tv_bind_account_$type"))
            // Only fb and gg rows show an email; other types keep the layout's default text.
            when (type) {
                AccountType.fb -> tv_bind_account.text = fbEmail
                AccountType.gg -> tv_bind_account.text = ggEmail
                else -> {}
            }
            rel_bind_bind_view.visibility = View.VISIBLE
            // The bound state is a local captured by the click listener, so repeated clicks
            // toggle between unlink and link. The starting state comes from matching type.name
            // against the SDK's linked list.
            var isBind = false
            if (bindList.contains(type.name)) {
                isBind = true
                btn_bind_bind_state.text = "連携解除"
            } else {
                btn_bind_bind_state.text = "連携"
            }

            btn_bind_bind_state.setOnClickListener {
                when (isBind) {
                    true -> unlinkThirdParty(type) {
                        if (!it) return@unlinkThirdParty
                        isBind = false
                        btn_bind_bind_state.text = "連携"
                        // The row text and this type's stored email are cleared, so a reopened
                        // dialog does not show the unlinked email.
                        tv_bind_account.text = ""
                        if (type == AccountType.fb) fbEmail = null
                        if (type == AccountType.gg) ggEmail = null
                    }
                    false -> linkThirdParty(type) {
                        if (!it) return@linkThirdParty
                        isBind = true
                        btn_bind_bind_state.text = "連携解除"
                        // 绑定成功 1 秒后重新拉取绑定邮箱
                        MainExecutor.postDelayed(1.toDuration(DurationUnit.SECONDS)) {
                            if (type == AccountType.fb) observeAccountInfo(tv_bind_account, null)
                            if (type == AccountType.gg) observeAccountInfo(null, tv_bind_account)
                        }
                    }
                }
            }
        }

        dialog.setView(view)
        if (!activity!!.isFinishing) {
            MainExecutor.post { dialog.show();dialog.window?.setBackgroundDrawableResource(android.R.color.transparent);dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT) }
        }
    }

    /**
     * 绑定
     */
    private fun onBindClick(view: View) {
        showBindDialog()
    }

}
