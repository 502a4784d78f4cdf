/*
 * Text field for entering searches that watches its own edits and reports each change to a
 * SearchDelegate. It registers itself as the text watcher and turns off autocorrection. After a
 * short delay it applies its placeholder key and its bold size-14 ivory and oatmeal styles.
 * Pressing next hides the keyboard.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.PlaceholderTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class SearchInputView(context: Context, private val searchDelegate: SearchDelegate) : PlaceholderTextView(context), TextWatcher {
    override fun createChildren() {
        super.createChildren()
        delegate = this
        enableAutoCorrection = false
        contentDescription = "sbi"
        val placeholderKey = "searchbet365placeholder"

        // Placeholder and styles are applied after a 0.001 delay instead of directly, and then
        // layout is marked dirty so the new formats get measured.
        after(0.001f) {
            onChanged(placeholderKey, ModuleName.SiteSearchModule)
            textFormat = textStyle
            placeholderTextFormat = placeholderStyle
            markLayoutDirty()
        }
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        val text = sequence.toString()
        searchDelegate.onSearchTextChanged(text)
        // onSearchCleared fires only when the text is now empty and count, the number of
        // characters just inserted, is below SearchConfig.minSearchLength. For example, deleting
        // the last character gives count 0.
        if (text.isEmpty()) {
            if (count < SearchConfig.minSearchLength) {
                searchDelegate.onSearchCleared()
            }
        }
    }

    override fun beforeTextChanged (sequence: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged (editable: Editable?) {}
    override fun onNext()  { hideKeyboard() }

    companion object {
        private val textStyle by lazy {
            TextStyle(
                    Typeface.DEFAULT_BOLD,
                    14f,
                    ThemeColors.ivory,
                    Gravity.Natural
            )
        }

        private val placeholderStyle by lazy {
            TextStyle(
                    Typeface.DEFAULT_BOLD,
                    14f,
                    ThemeColors.oatmeal,
                    Gravity.Natural
            )
        }
    }
}
