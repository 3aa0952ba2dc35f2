/*
 * Checks the SDK's dialogs as a game sees them: MaodianHandler's notice and update dialogs on
 * their own layout, the AlertDialog-based PlainNoticeDialog and ExitDialog, and the toyo dialog
 * built from an image at the server's toyo address. Each step opens a dialog and reads it through
 * the GameTest helpers or Robolectric shadows. It then clicks the dialog's buttons and checks what
 * each click started, ran or answered on the EventBus.
 */
package com.landevo.sdk.business.maodian

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper.getMainLooper
import android.text.Layout
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.landevo.sdk.R
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.helper.dialog.ExitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.landevo.sdk.helper.dialog.NoticeDialog as PlainNoticeDialog

class NoticeToyoTest : GameTest() {
    /**
     * single fails unless the rendered text carries exactly one AlignmentSpan, and the cast fails
     * on text that is not Spanned.
     */
    private fun alignment(text: CharSequence) = (text as Spanned).getSpans(0, text.length, AlignmentSpan::class.java).single().alignment

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Idles after the click so that handlers the click posted to the main thread run before the
     * next check.
     */
    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(getMainLooper()).idle()
    }

    private fun visibility(dialog: AlertDialog, vararg names: String) = names.map { dialog.find<View>(it).visibility }

    @Test
    fun noticesShowTheirHtmlOrUpdateTextsAndButtonsAndUpdatesRunTheirAction() {
        val ok = "btn_landevo_notice_ok"
        val close = "btn_landevo_notice_close"
        // CSS text-align right comes out as ALIGN_OPPOSITE; the plain dialog below checks the same
        // with no spaces around the colon.
        MaodianHandler.showNotice("News", "<p style=\"text-align : right\">Hi</p>", false)
        val notice = dialog()
        assertEquals("News", notice.find<TextView>("tv_landevo_notice_title").text)
        val content = notice.find<TextView>("tv_landevo_notice_content").text
        assertEquals("Hi", content.trim().toString())
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, alignment(content))
        notice.click(ok)
        assertFalse(notice.isShowing)
        // A null title falls back to the notice title resource, and a required notice hides both
        // OK and close.
        MaodianHandler.showNotice(null, "down", true)
        val required = dialog()
        assertEquals(game.getString(R.string.landevo_res_text_ui_notice_title), required.find<TextView>("tv_landevo_notice_title").text)
        assertEquals(listOf(View.GONE, View.GONE), visibility(required, ok, close))

        var ran = false
        // Not forced, so close is shown; OK runs the given lambda.
        MaodianHandler.showUpdateNotice(false, "http://game.example/app", { ran = true })
        val update = dialog()
        assertEquals(game.getString(R.string.landevo_res_text_ui_update_content), update.find<TextView>("tv_landevo_notice_content").text)
        assertEquals(View.VISIBLE, update.find<View>(close).visibility)
        update.click(ok)
        assertTrue(ran)
        update.click(close)
        assertFalse(update.isShowing)
        // Forced hides close, and with an Intent as the action, OK starts that intent from the
        // game activity.
        MaodianHandler.showUpdateNotice(true, "http://game.example/app", Intent("com.example.UPDATE"))
        val forced = dialog()
        assertEquals(View.GONE, forced.find<View>(close).visibility)
        forced.click(ok)
        assertEquals("com.example.UPDATE", shadowOf(game).nextStartedActivity.action)
        // With no action, OK opens the URL itself as the data of the started intent.
        MaodianHandler.showUpdateNotice(false, "http://game.example/app", null)
        dialog().click(ok)
        assertEquals(Uri.parse("http://game.example/app"), shadowOf(game).nextStartedActivity.data)

        PlainNoticeDialog("News", "<p style=\"text-align:right\">Hi</p>", false).show()
        val plain = latest()
        assertEquals("News", shadowOf(plain).title)
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, alignment(shadowOf(plain).message))
        press(plain, AlertDialog.BUTTON_POSITIVE)
        assertFalse(plain.isShowing)
        PlainNoticeDialog(null, "down", true).show()
        assertEquals(View.GONE, latest().getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        var confirmed = false
        // With openUrlAction, the null title becomes the update title and the positive button runs
        // the callback.
        PlainNoticeDialog(null, "", false).openUrlAction("http://game.example/app", { confirmed = true }).show()
        val plainUpdate = latest()
        assertEquals(game.getString(R.string.landevo_res_text_ui_update_title), shadowOf(plainUpdate).title)
        press(plainUpdate, AlertDialog.BUTTON_POSITIVE)
        assertTrue(confirmed)
        press(latest(), AlertDialog.BUTTON_NEGATIVE)

        ExitDialog().showExitDialog()
        val exit = latest()
        assertEquals(LocalizedText[ResultCode.UIExitTitle], shadowOf(exit).title)
        // OK calls exitProcess(0), which would end the test run: it is not pressed
        assertEquals(LocalizedText[ResultCode.UIButtonOK], exit.getButton(AlertDialog.BUTTON_POSITIVE).text)
        press(exit, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(exit.isShowing)
    }

    @Test
    fun toyoDialogShowsTheServersImageInASquareAndAnswersItsButtons() {
        val picked = mutableListOf<Int>()
        val charge = mutableListOf<Pair<Int, String>>()
        // Registers one waiting caller for Charge; across the three buttons only close answers it,
        // with status 0 and the cancel text.
        EventBus.post(EventCategory.Charge.ordinal) { status, message, _ -> charge += status to message }
        for (button in listOf("btn_toyo_btn1", "btn_toyo_btn2", "btn_toyo_close")) {
            val before = latest()
            // The buttons report their index: btn1 gives 0, btn2 gives 1, and close adds nothing
            // to picked.
            MaodianHandler.loadToyoBackground { picked += it }
            // The dialog appears only after its image has loaded, so the test polls until a dialog
            // other than the previous one is showing.
            until { latest() !== before && latest().isShowing }
            val toyo = latest()
            // The layout is a square whose side is 80% of the screen height, cut to an Int: a
            // 1000-pixel height gives 800 by 800.
            val side = (Resources.getSystem().displayMetrics.heightPixels * 0.8).toInt()
            val square = toyo.find<View>("rel_toyo_layout").layoutParams
            assertEquals(listOf(side, side), listOf(square.width, square.height))
            assertEquals(1, (toyo.find<ImageView>("iv_toyo_bg").drawable as BitmapDrawable).bitmap.width)
            toyo.click(button)
            assertFalse(toyo.isShowing)
        }
        assertEquals(listOf(0, 1), picked)
        assertEquals(listOf(0 to LocalizedText.of(ResultCode.ChargeTransactionCancel.ordinal)), charge)

        // With toyo set empty and init run again, a fresh Charge caller gets ChargeTransactionFail
        // at once, before any looper idle.
        server.config.put("toyo", "")
        init()
        // Each round posts a new caller, since a caller that has been answered is not answered
        // again.
        EventBus.post(EventCategory.Charge.ordinal) { status, message, _ -> charge += status to message }
        MaodianHandler.loadToyoBackground { picked += it }
        assertEquals(0 to LocalizedText.of(ResultCode.ChargeTransactionFail.ordinal), charge.last())

        server.config.put("toyo", server.url("/toyo.png"))
        init()
        EventBus.post(EventCategory.Charge.ordinal) { status, message, _ -> charge += status to message }
        val before = latest()
        // Counts the earlier answers so that only those of this load are compared.
        val answered = charge.size
        MaodianHandler.loadToyoBackground { picked += it }
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(0 to LocalizedText.of(ResultCode.ChargeTransactionFail.ordinal)), charge.drop(answered))
        assertSame("no toyo dialog", before, latest())
        // The bus lives for the whole run, so Charge is cleared to keep it from reaching later
        // tests.
        EventBus.clearEvents(intArrayOf(EventCategory.Charge.ordinal))
    }
}
