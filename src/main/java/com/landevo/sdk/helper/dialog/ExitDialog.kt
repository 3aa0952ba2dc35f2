/*
 * Shows a modal exit confirmation on the activity held by ActivityHolder, with localized title,
 * message and two buttons. OK ends the whole process and Cancel only closes the dialog. Back key
 * and outside touches cannot close it, so the user must press one of the two buttons.
 */
package com.landevo.sdk.helper.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.common.ActivityHolder
import kotlin.system.exitProcess

internal class ExitDialog {
    fun showExitDialog() {
        // build dialog panel
        val builder = AlertDialog.Builder(ActivityHolder.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert)
        // title
        builder.setTitle(LocalizedText[ResultCode.UIExitTitle])
        // message
        builder.setMessage(LocalizedText[ResultCode.UIExitContent])
        // button
        // OK
        builder.setPositiveButton(LocalizedText[ResultCode.UIButtonOK]) { di, i -> exitApp(di, i) }
        // Cancel
        builder.setNegativeButton(LocalizedText[ResultCode.UIButtonCancel]) { di, i -> dismissDialog(di, i) }
        // dialog
        val dialog = builder.create()
        // can not hide by back key
        dialog.setCancelable(false)
        // can not hide by touch outside
        dialog.setCanceledOnTouchOutside(false)

        // show
        if (!ActivityHolder.activity!!.isFinishing) {
            // Skipped while the activity is finishing, so the dialog is never attached to a window
            // that is being torn down.
            dialog.show()
        }

    }

    companion object {

        private fun exitApp(di: DialogInterface, i: Int) {
            // Stops the whole process, not just the activity, and reports status 0.
            exitProcess(0)
        }

        private fun dismissDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }

    }

}
