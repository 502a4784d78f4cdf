/*
 * Provides the search text box, implementing TextWatcher to report every new query to the
 * SearchDelegate and adding a cleared signal when the text becomes empty. createChildren runs the
 * parent setup, turns off auto-correction and then applies the placeholder, styles and keyboard
 * after a short delay.
 */
package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.calbeza.gen6.ui.PlaceholderTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sitesearchmodule.SearchConfig
import com.calbeza.sitesearchmodule.SearchDelegate

class SearchInputField(context: Context, private val searchDelegate: SearchDelegate) :
    PlaceholderTextView(context), TextWatcher {

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val query = s.toString()
        searchDelegate.onSearchTextChanged(query)
        // Empty text has no inserted characters, so count is 0 and onSearchCleared fires whenever
        // SearchConfig.minSearchLength is above 0.
        if (query == "" && count < SearchConfig.minSearchLength) {
            searchDelegate.onSearchCleared()
        }
    }

    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Only hides the keyboard; no search is submitted from here.
     */
    override fun onNext() {
        hideKeyboard()
    }

    override fun createChildren() {
        super.createChildren()
        delegate = this
        enableAutoCorrection = false
        contentDescription = "sbi"
        // Applied after a short delay so the field is set up before it takes focus.
        after(0.001f) {
            onChanged("searchplaceholder", ModuleName.SiteSearchModule)
            textFormat = searchTextFormat
            placeholderTextFormat = SearchInputCompanion.placeholderTextFormat
            showKeyboard()
        }
    }

    companion object SearchInputCompanion {
        private val boldTextFormatProvider = lazy(BoldTextFormatProvider)
        private val regularTextFormatProvider = lazy(RegularTextFormatProvider)

        /**
         * Typed text is bold 18-point and the placeholder regular 14-point, each style built once
         * on first use.
         */
        private val searchTextFormat: TextStyle get() = boldTextFormatProvider.value
        private val placeholderTextFormat: TextStyle get() = regularTextFormatProvider.value
    }
}
