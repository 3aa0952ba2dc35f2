/*
 * Walks the account screen's mail flow for each of four subjects. The tips dialog picks a subject
 * from a popup list. That subject's form is then checked field by field through its send button,
 * and finally it sends. form holds the whole walk, and the test only supplies each form's ids,
 * expected messages and expected mail body.
 */
package com.landevo.sdk.business.maodian

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SendMailTest : GameTest() {
    /**
     * Matches the intent the form looks up, so a resolve info added for it makes a mail app
     * visible to the package manager.
     */
    private val mail = Intent(Intent.ACTION_SEND).setType("message/rfc822")
    private val privacy = "プライバシーポリシーを確認してください"

    /**
     * The expected message for a required field, built around the field's label.
     */
    private fun need(field: String) = "必須項目（$field）が未入力です"

    /**
     * Subject and popup choices sit in the newest PopupWindow's ListView; the item click passes no
     * view and id 0.
     */
    private fun pick(index: Int) = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        .find<ListView>("lv_pop_listView").performItemClick(null, index, 0)

    /**
     * Picks subject [index] in MailTipsDialog, then on its form: the send button shows each
     * step's message until the step's view is filled (an EditText with its id's last part);
     * [more] is filled, [popup] picks the entry; then send without and with a mail app.
     */
    private fun form(
        screen: Activity, index: Int, send: String, toasts: Boolean, steps: List<Pair<String, String>>,
        body: String, more: List<String> = listOf(), popup: Pair<String, Int>? = null,
    ) {
        screen.root.click("rel_account_send_mail")
        val tips = dialog()
        tips.click("rel_mail_tips_subject")
        pick(index)
        val subject = MailTipsDialog().titles[index]
        assertEquals(subject, tips.find<TextView>("tv_mail_tips_subject").text)
        tips.click("btn_send_mail_tips_ok")
        val form = dialog()
        assertFalse(tips.isShowing)
        popup?.let { form.click(it.first); pick(it.second) }
        // Check boxes are ticked, and text fields get their id minus ed_send_mail_, so
        // ed_send_mail_uid holds uid; this is why the bodies contain bare names.
        fun fill(name: String) = when (val view = form.find<TextView>(name)) {
            is CheckBox -> view.isChecked = true
            else -> (view as EditText).setText(name.removePrefix("ed_send_mail_"))
        }
        // Each send reports the first unfilled step, so steps must follow the form's own checking
        // order; filling that step moves the next click on to the following one.
        for ((name, message) in steps) {
            form.click(send)
            assertEquals(message, if (toasts) ShadowToast.getTextOfLatestToast() else message())
            fill(name)
        }
        more.forEach(::fill)
        form.click(send)
        assertEquals("メールアプリをインストールしてください", message())
        assertTrue(form.isShowing)
        val packages = shadowOf(game.packageManager)
        // A resolver for the mail intent exists only for this click, so the next form again starts
        // with no mail app.
        packages.addResolveInfoForIntent(mail, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Mail" } })
        form.click(send)
        packages.removeResolveInfosForIntent(mail, "mail.app")
        // Started from the account activity rather than the game, as a chooser wrapping the send
        // intent.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(subject, sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(body, sent.getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(form.isShowing)
    }

    @Test
    fun eachSubjectOpensItsFormWhichChecksItsFieldsAndSendsTheMail() {
        login()
        val screen = openAccount()
        val name = "ed_send_mail_user_name" to need("プレイヤー名")
        val uid = "ed_send_mail_uid" to need("ユーザーID")
        // This form reports missing fields by toast, while the others report them by dialog.
        form(
            screen, 0, "btn_send_mail_charge_send", true,
            listOf("cb_mail_charge_check_box" to "$privacy。", name, uid, "ed_send_mail_charge_time" to need("購入した日時")),
            "プレイヤー名: user_name\n\nユーザーID: uid\n\n現在の状況: その他お困りのこと（メールで具体的な質問を明記してください。）\n\n" +
                "購入した日時: charge_time\n\n内容:",
            popup = "rl_send_mail_charge_desc_layout" to 1,
        )
        // The three character fields come from 1..3, giving ed_send_mail_user_account1 to 3.
        // cb_send_mail_charged is not a required step and is only ticked after the steps.
        form(
            screen, 1, "btn_send_mail_transfer_send", false,
            listOf("cb_mail_charge_check_box" to privacy, name, uid, "ed_send_mail_device_name" to need("利用機種"),
                "ed_send_mail_user_level" to need("プレイヤーレベル")) +
                (1..3).map { "ed_send_mail_user_account$it" to need("所持キャラクターとレベル$it") } +
                listOf("ed_send_mail_star_time" to need("ゲームを開始した日時"), "ed_send_mail_end_time" to need("最後のログイン日時")),
            "プレイヤー名: user_name\n\nユーザーID: uid\n\n利用機種: device_name\n\nプレイヤーレベル: user_level\n\n所持キャラクターとレベル:\n" +
                "1. user_account1\n2. user_account2\n3. user_account3\n\nゲームを開始した日時: star_time\n\n最後のログイン日時: end_time\n\n購入なし\n\n備考: \n",
            listOf("cb_send_mail_charged"),
        )
        // Two network boxes are ticked, operator_2 as a step and operator_4 as more, and the body
        // expects au;Wi-Fi for them. Popup entry 1 puts iOS before the OS version.
        form(
            screen, 2, "btn_send_mail_bugs_send", false,
            listOf("cb_mail_bugs_check_box" to "$privacy。", name, uid, "ed_send_mail_device_name" to need("利用機種"),
                "ed_send_mail_start_time" to need("発生した日時"), "ed_send_mail_user_operate_desc" to need("発生した問題の詳細"),
                "ed_send_mail_device_system_version" to need("ご利用OSのバージョン"), "cb_mail_bugs_operator_2_check_box" to need("通信環境")),
            "プレイヤー名: user_name\n\nユーザーID: uid\n\n発生した日時: start_time\n\n発生前後に行った操作: \n\n発生した問題の詳細: user_operate_desc\n\n" +
                "利用機種: device_name\n\nご利用OSのバージョン: iOS device_system_version\n\n通信環境: au;Wi-Fi\n\n" +
                "エラーメッセージ文（表示されている場合）:\n\n\n内容:",
            listOf("cb_mail_bugs_operator_4_check_box"), "rl_send_mail_system_desc_layout" to 1,
        )
        // Feedback needs only three fields, and its body has a line of 16 spaces after the player
        // name.
        form(
            screen, 3, "btn_send_mail_feedback_send", false,
            listOf("cb_mail_bugs_check_box" to "$privacy。", name, uid),
            "プレイヤー名: user_name\n${" ".repeat(16)}\nユーザーID: uid\n\nご意見・ご要望:\n",
        )
    }
}
