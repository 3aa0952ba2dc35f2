/*
 * Shows a non-cancelable notice on the held activity from an inflated layout, extending the helper
 * NoticeDialog and steered by its inherited update, required, message and onConfirm values. In
 * update mode fixed strings are shown, the ok button runs onConfirm, and required hides the close
 * button. Otherwise the title falls back to a default string, the message is rendered from HTML
 * into the content view, and required hides both buttons so nothing in this class can close the
 * dialog. linkifyUrls rebuilds the content's UrlClickSpan spans and enables link clicks.
 */
package com.landevo.sdk.business.maodian

import android.app.AlertDialog
import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.logger.Logger2
import com.landevo.sdk.helper.ResourceHelper

/**
 * update selects fixed update strings. Otherwise title and text are shown, with text parsed as
 * HTML.
 */
internal class NoticeDialog(
    title: String?,
    text: String,
    required: Boolean
) :
    com.landevo.sdk.helper.dialog.NoticeDialog(title, text, required) {

    override fun show() {
        val dialog = AlertDialog.Builder(
            ActivityHolder.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert
        ).create().apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        val view: View = LayoutInflater.from(ActivityHolder.activity).inflate(
            ResourceHelper.getLayoutId(
                ActivityHolder.activity!!, resName = "landevo_res_maodian_notice_dialog"
            ), null
        )
        dialog.setView(view)
        val closeButton: Button = view.findViewById(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!, resName = "btn_landevo_notice_close"
            )
        )
        // This default dismiss listener stays on the close button unless a later branch replaces
        // it or hides the button.
        closeButton.setOnClickListener { dialog.dismiss() }
        val titleTv = view.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!, resName = "tv_landevo_notice_title"
            )
        )
        val contentTv = view.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!, resName = "tv_landevo_notice_content"
            )
        )
        val okButton = view.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!, resName = "btn_landevo_notice_ok"
            )
        )
        // In update mode the ok button never dismisses the dialog itself; a required update stays
        // on screen unless onConfirm leaves it.
        if (update) {
            titleTv.text = ResourceHelper.getString(
                ActivityHolder.activity!!, "landevo_res_text_ui_update_title"
            )
            contentTv.text = ResourceHelper.getString(
                ActivityHolder.activity!!, "landevo_res_text_ui_update_content"
            )
            contentTv.textSize = 16f
            if (required) {
                closeButton.visibility = View.GONE
            } else {
                closeButton.visibility = View.VISIBLE
                closeButton.setOnClickListener {
                    dialog.dismiss()
                }
            }
            okButton.setOnClickListener {
                try {
                    onConfirm?.invoke()
                } catch (t: Throwable) {
                    Logger2.error(t) { "NoticeDialog updateFn error" }
                }
            }
        } else {
            if (title.isNullOrEmpty()) {
                titleTv.text = ResourceHelper.getString(
                    ActivityHolder.activity!!, "landevo_res_text_ui_notice_title"
                )
            } else {
                titleTv.text = title
            }
            // Example: "text-align: right" becomes "text-align:end", an alignment value that
            // Html.fromHtml handles, so right-aligned paragraphs keep their alignment in the
            // parsed text.
            val value = message.replace(Regex("text-align\\s*:\\s*right"), "text-align:end")
            val spanned = Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT)
            linkifyUrls(ActivityHolder.activity!!, contentTv)
            contentTv.text = spanned
            // Since cancelling is disabled, a required notice with both buttons hidden cannot be
            // closed by the user.
            if (required) {
                okButton.visibility = View.GONE
                closeButton.visibility = View.GONE
            } else {
                okButton.visibility = View.VISIBLE
                okButton.setOnClickListener {
                    dialog.dismiss()
                }
            }
        }
        // Unlike LoginTypeDialog, the show is not posted, so show must be called on the main
        // thread.
        if (!ActivityHolder.activity!!.isFinishing) {
            dialog.show()
            dialog.window?.run {
                setBackgroundDrawableResource(android.R.color.transparent)
                setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    /**
     * Sets LinkMovementMethod so clickable spans receive taps, then, for Spannable text, copies
     * it, strips every span from the copy and re-adds only UrlClickSpan spans as new instances
     * bound to context at their original ranges; all other styling is dropped. Example: a span
     * over 5..12 returns over 5..12 as exclusive-inclusive, so text inserted at 12 would extend
     * it. Text that is not Spannable only gets the movement method.
     */
    fun linkifyUrls(context: Context, textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
        val text = textView.text
        if (text is Spannable) {
            val spanControl = SpannableStringBuilder(text)
            val spans = text.getSpans(0, text.length, UrlClickSpan::class.java)
            spanControl.clearSpans()
            spans.forEach { span ->
                val url = span.mUrl
                spanControl.setSpan(
                    UrlClickSpan(url, context),
                    text.getSpanStart(span),
                    text.getSpanEnd(span),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
            textView.text = spanControl
        }
    }

    /**
     * Pairs a URL with a context for the spans that linkifyUrls re-creates.
     */
    class UrlClickSpan(val mUrl: String, val mContext: Context) :
        ClickableSpan() {

        override fun onClick(widget: View) {
        }
    }
}
