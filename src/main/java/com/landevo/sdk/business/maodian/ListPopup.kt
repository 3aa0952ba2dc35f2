/*
 * Shows a list of strings in a popup centred over a given view and reports the tapped index to a
 * callback. showListPopup inflates the popup layout and fills its ListView through
 * TextItemAdapter. After the callback runs, the popup is dismissed.
 */
package com.landevo.sdk.business.maodian

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.landevo.sdk.business.ViewFinder
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.helper.ResourceHelper

class ListPopup {
    /**
     * fn receives the zero-based position in listData, because the adapter is built from the same
     * array. For example, tapping the second row calls fn(1).
     */
    fun showListPopup(
        listData: Array<String>, parentView: View,
        fn: (Int) -> Unit
    ) {
        val activity = ActivityHolder.activity!!
        val layoutInflater = activity
            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.activity!!, "landevo_res_maodian_account_mail_pop")
        val layout =
            layoutInflater.inflate(layoutId, null)
        val pop = PopupWindow(
            layout, LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // If the popup closes any way other than an item click, fn is not called.
        pop.setOutsideTouchable(true)
        pop.setFocusable(true)
        val listView = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "lv_pop_listView", layout) as ListView
        listView.setAdapter(TextItemAdapter(listData))
        listView.setOnItemClickListener { parent, view, position, id ->
            fn(position)
            pop.dismiss()
        }
        pop.showAtLocation(parentView, Gravity.CENTER, 0, 0)
    }

    /**
     * The row layout is also passed to ArrayAdapter, but getView inflates it itself. Each row gets
     * a fresh view whose text view shows items[position]. ActivityHolder.activity must be non-null
     * when the adapter is created.
     */
    class TextItemAdapter(val items: Array<String>) : ArrayAdapter<String>(
        ActivityHolder.activity!!,
        ResourceHelper.getLayoutId(
            ActivityHolder.activity!!,
            "landevo_res_maodian_account_mail_text_item"
        ), items
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val layoutInflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layoutId = ResourceHelper.getLayoutId(
                ActivityHolder.activity!!, "landevo_res_maodian_account_mail_text_item"
            )
            val view = layoutInflater.inflate(layoutId, null)
            val textView = ViewFinder.findView(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "tv_send_mail_item_textView", view) as TextView
            textView.setText(items[position])
            return view
        }
    }
}
