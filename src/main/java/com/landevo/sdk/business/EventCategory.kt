/*
 * Names the SDK's event ids and result codes, both used by their ordinals, so reordering either
 * enum changes the numbers sent over EventBus and read by LocalizedText.of. LocalizedText turns a
 * ResultCode into the text of its string resource, and eventHookCanNotLogout opens and closes the
 * CanLogout gate.
 */
package com.landevo.sdk.business

import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.event.EventBus

/**
 * The SDK's event categories; an event's id is its ordinal.
 */
enum class EventCategory {
    Init, Login, Logout, LogoutNonUI, SetRegion, FAIDReady, Link, Unlink, TransferGet, SwitchAccount,
    CustomerService, CustomerServiceDot, PushRoleData, CanLogout, Charge,
    AdAppOpenPreload, AdAppOpenShow, AdAppOpenStop, BannerInit, BannerShow, BannerHide, BannerResume,
}

enum class ResultCode {
    Success, Fail, Unknown, NotReady, LinkTypeInValid, LoginNoSupport, LoginFail,
    ChargeTransactionFail, ChargeTransactionCancel, AdAppOpenStop,
    UIExitTitle, UIExitContent, UIButtonOK, UIButtonCancel,
}

/**
 * The text of a ResultCode, from the string resource named after it (UIButtonOK ->
 * landevo_res_text_ui_button_ok); the code's name when there is none.
 */
object LocalizedText {
    operator fun get(code: ResultCode): String {
        // The two regexes split camel case: UIButtonOK becomes UIButton_OK, then UI_Button_OK, and
        // lowercase gives ui_button_ok.
        val name = "landevo_res_text_" + code.name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
            .replace(Regex("([A-Z])([A-Z][a-z])"), "$1_$2").lowercase()
        // Without an activity, or when getIdentifier answers 0 for a missing resource, the code's
        // own name is the text.
        val context = ActivityHolder.activity ?: return code.name
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) code.name else context.getString(id)
    }

    /**
     * code must be a ResultCode ordinal; entries[code] throws IndexOutOfBoundsException for any
     * other value.
     */
    fun of(code: Int): String = get(ResultCode.entries[code])
}

/**
 * The guard of Login, Link and Unlink: while one runs, CanLogout is not complete, so Logout,
 * LogoutNonUI and SwitchAccount wait for it.
 */
fun eventHookCanNotLogout(running: Boolean) {
    if (running) {
        EventBus.clearEvents(intArrayOf(EventCategory.CanLogout.ordinal))
    } else {
        EventBus.emit(EventCategory.CanLogout.ordinal, sticky = true)
    }
}
