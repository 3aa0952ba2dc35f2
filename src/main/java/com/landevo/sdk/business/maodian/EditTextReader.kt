/*
 * Reads an EditText's current text for the SDK's input forms, trimmed.
 */
package com.landevo.sdk.business.maodian

import android.widget.EditText

object EditTextReader {

    @JvmStatic
    fun read(view: EditText): CharSequence {
        // Strips leading and trailing whitespace, so blank input gives an empty sequence.
        return view.text.trim()
    }

}
