/*
 * Wraps a single-line EditText in a ValidatedLayout and maps text style, placeholder, caret color,
 * capitalization, autocorrect and keyboard settings onto it. Most style setters only record a
 * dirty flag and call markNeedsCreate. onCreateChildren then applies just the dirty groups, in a
 * fixed order, because several of them rewrite the same inputType bit set. createChildren adds the
 * EditText and routes the IME Next and Done actions to onNext and onDone. After a text-style
 * change the field can resize itself to the measured text plus padding, and onLayoutRequested
 * places the EditText inside that padding.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.calbeza.gen6.validation.ValidationState
import kotlin.math.ceil

/**
 * A styled single-line [EditText] hosted in a [ValidatedLayout]; style changes are applied when children are created.
 */
open class TextInputField(context: Context) : ValidatedLayout(context), TextInput {
    private val editText: EditText = EditText(context).apply {
        isSingleLine = true
        setBackgroundResource(android.R.color.transparent)
    }
    /**
     * Each flag is set by its property setter and cleared in onCreateChildren once that group has
     * been applied to the EditText.
     */
    private var textFormatDirty: Boolean = false
    private var autoCorrectDirty: Boolean = false
    private var autoCapDirty: Boolean = false
    private var keyboardTypeDirty: Boolean = false
    private var contentTypeDirty: Boolean = false
    private var textDirty: Boolean = false
    private var placeholderDirty: Boolean = false
    private var caretColorDirty: Boolean = false

    var enableAutoCorrection: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            autoCorrectDirty = true
            markNeedsCreate()
        }

    var autoCapitalizationType: TextCapitalization? = null
        set(value) {
            if (field == value) return
            field = value
            autoCapDirty = true
            markNeedsCreate()
        }

    var keyboardType: InputType = InputType.Text
        set(value) {
            if (field == value) return
            field = value
            keyboardTypeDirty = true
            markNeedsCreate()
        }

    var contentType: KeyboardType = KeyboardType.Text
        set(value) {
            if (field == value) return
            field = value
            contentTypeDirty = true
            markNeedsCreate()
        }

    /**
     * Unlike the other setters this has no equality check, so assigning the same color again still
     * queues the caret to be repainted.
     */
    var caretColor: ArgbColor? = null
        set(value) {
            field = value
            caretColorDirty = true
            markNeedsCreate()
        }

    var placeholderTextFormat: TextStyle? = null
        set(value) {
            if (field == value) return
            field = value
            placeholderDirty = true
            markNeedsCreate()
        }

    var placeholder: String = ""
        set(value) {
            // The plain hint is written at once, before the equality check. A formatted hint using
            // placeholderTextFormat replaces it later in onCreateChildren.
            editText.hint = value
            if (field == value) return
            field = value
            placeholderDirty = true
            markNeedsCreate()
            markLayoutDirty()
            notifyPather()
        }

    var paddingLeft: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateFrame()
        }

    var paddingTop: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateFrame()
        }

    /**
     * These are read only when the text style was dirty at the start of onCreateChildren, so
     * toggling them alone does not resize the field.
     */
    var autoSizeToTextWidth: Boolean = false
    var autoSizeToTextHeight: Boolean = false

    /**
     * Forwards edit-text change callbacks registered by higher-level views.
     */
    var delegate: TextWatcher? = null
        set(value) {
            if (field == value) return
            // The previous watcher is removed before the new one is added, so at most one delegate
            // listens to the EditText at a time.
            field?.let { editText.removeTextChangedListener(it) }
            field = value
            value?.let { editText.addTextChangedListener(it) }
        }

    override var textFormat: TextStyle? = null
        set(value) {
            if (field == value) return
            field = value
            textFormatDirty = true
            markNeedsCreate()
        }

    val hasFocus: Boolean
        get() = editText.hasFocus()

    final override fun onCreateChildren() {
        // Captured before the content-type step sets textFormatDirty, so a content-type change
        // alone re-applies the style but does not trigger auto-sizing.
        val didSizeToText = textFormatDirty

        if (contentTypeDirty) {
            contentTypeDirty = false
            editText.inputType = contentType.value
            // Replacing inputType forces the text style to be applied again in the step below.
            textFormatDirty = true
        }

        // Runs after the content-type step, so when both are dirty this inputType wins. The
        // capitalization step below can change its capitalization flags.
        if (keyboardTypeDirty) {
            keyboardTypeDirty = false
            // Both this step and the content-type step replace inputType outright. The
            // capitalization and autocorrect bits are written back only when their own flags are
            // dirty.
            editText.inputType = keyboardType.getInputType()
        }

        if (textFormatDirty) {
            textFormatDirty = false
            textFormat?.let {
                editText.typeface = it.typeface
                editText.setTextColor(it.color.argb)
                editText.gravity = it.alignment.value
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it.fontSize)
                // Any other line-break mode leaves the current ellipsize setting untouched.
                when (it.lineBreakMode) {
                    TextTruncation.TruncateHead -> editText.ellipsize = TextUtils.TruncateAt.START
                    TextTruncation.TruncateTail -> editText.ellipsize = TextUtils.TruncateAt.END
                    TextTruncation.TruncateMiddle -> editText.ellipsize = TextUtils.TruncateAt.MIDDLE
                    else -> {}
                }
            }
        }

        if (placeholderDirty) {
            placeholderDirty = false
            placeholderTextFormat?.let {
                editText.hint = FormattedText(placeholder, it)
            } ?: run {
                editText.hint = placeholder
            }
        }

        if (caretColorDirty) {
            caretColorDirty = false
            caretColor?.let { color ->
                when {
                    // From API 29 the public setter is used, with a rectangle 2 points wide
                    // converted to pixels and filled with the caret color.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        editText.setTextCursorDrawable(GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            setSize(ValidatedLayout.toPixels(2f).toInt(), 0)
                            setColor(color.argb)
                        })
                    }
                    // On API 28 itself neither branch runs, so the caret keeps its default look.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> {
                        // Tints the cursor through TextView's private fields.
                        try {
                            val cursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes").apply { isAccessible = true }.getInt(editText)
                            val editor = TextView::class.java.getDeclaredField("mEditor").apply { isAccessible = true }.get(editText)
                            val drawable = editText.context.getDrawable(cursorDrawableRes)?.apply {
                                setColorFilter(color.argb, PorterDuff.Mode.SRC_IN)
                            }
                            // The editor receives the same tinted drawable in both array slots.
                            // Any reflection failure is swallowed, which leaves the default caret.
                            editor.javaClass.getDeclaredField("mCursorDrawable").apply { isAccessible = true }.set(editor, arrayOf(drawable, drawable))
                        } catch (ex: Exception) {
                            // ignore
                        }
                    }
                }
            }
        }

        // When the keyboard type is not Text, or no capitalization type is set, autoCapDirty stays
        // true and the step is retried on a later pass.
        if (autoCapDirty && keyboardType == InputType.Text) {
            autoCapitalizationType?.let {
                autoCapDirty = false
                val capMask = android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                // All three capitalization flags are cleared before the chosen one is added. For
                // example, TYPE_CLASS_TEXT|CAP_SENTENCES (0x4001) with a value of CAP_WORDS
                // becomes 0x2001.
                editText.inputType = (editText.inputType and capMask.inv()) or it.value
            }
        }

        if (autoCorrectDirty) {
            autoCorrectDirty = false
            // Autocorrect and no-suggestions are treated as opposites: turning one on clears the
            // other.
            editText.inputType = if (enableAutoCorrection) {
                (editText.inputType and android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS.inv()) or
                    android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
            } else {
                (editText.inputType and android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT.inv()) or
                    android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
        }

        if (didSizeToText) {
            // The field's own size is used if it is positive, otherwise the parent's, otherwise 0.
            // With a width of 0, a parent width of 320 and a density of 2, maxWidth becomes 640
            // pixels.
            val parentWidth = if (widthInt > 0) widthInt else parent?.widthInt ?: 0
            editText.maxWidth = ceil(parentWidth.toFloat() * density).toInt()

            val parentHeight = if (heightInt > 0) heightInt else parent?.heightInt ?: 0
            editText.maxHeight = ceil(parentHeight.toFloat() * density).toInt()

            // UNSPECIFIED specs let the EditText report the natural size of its text, capped by
            // the maxWidth and maxHeight just set.
            editText.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            if (autoSizeToTextWidth) {
                // The measured pixels are converted to points and rounded up, then padding is
                // added for both sides.
                width = ceil(ValidatedLayout.fromPixels(editText.measuredWidth.toFloat())) + paddingLeft * 2
            }

            // For example, if the measured height converts to 50.5 points, ceil gives 51, and a
            // paddingTop of 4 makes the height 59.
            if (autoSizeToTextHeight) {
                height = ceil(ValidatedLayout.fromPixels(editText.measuredHeight.toFloat())) + paddingTop * 2
            }
        }
    }

    override fun onLayoutRequested() {
        // Right and bottom subtract the padding from the full size, so the padding applies on both
        // sides, matching the doubling in auto-sizing. A width of 100 with paddingLeft 8 spans 8
        // to 92 points before pixel conversion.
        editText.layout(
            ceil(ValidatedLayout.toPixels(paddingLeft)).toInt(),
            ceil(ValidatedLayout.toPixels(paddingTop)).toInt(),
            ceil(ValidatedLayout.toPixels(width - paddingLeft)).toInt(),
            ceil(ValidatedLayout.toPixels(height - paddingTop)).toInt())
    }

    open fun onNext() {}

    open fun onDone() {}

    /**
     * Declared final only so that subclasses cannot override it; it simply delegates.
     */
    final override fun dispatchKeyEventPreIme(event: KeyEvent?): Boolean {
        return super.dispatchKeyEventPreIme(event)
    }

    override fun createChildren() {
        addView(editText)

        // Returning true consumes Next and Done. Other actions return false and fall through to
        // the EditText's default handling.
        editText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    onNext()
                    true
                }

                EditorInfo.IME_ACTION_DONE -> {
                    onDone()
                    hideKeyboard()
                    true
                }

                else -> false
            }
        }
    }

    final override val formatter: Size get() {
        // The layout is validated first if invalidated, and the size is then read from the
        // EditText's current pixel width and height.
        if (validationState == ValidationState.Invalidated) {
            validate()
        }
        return Size(editText.width, editText.height)
    }

    override var text: String = ""
        get() = editText.text.toString()
        set(value) {
            // The EditText is written before the equality check, so assigning the current value
            // still resets its content.
            editText.setText(value.toString())

            if (field == value) return
            field = value
            textDirty = true
            markNeedsCreate()
            markLayoutDirty()
            notifyPather()
        }

    fun setSelection(index: Int) {
        editText.setSelection(index)
    }

    fun showKeyboard() {
        // Focus is requested first so that the soft keyboard targets this EditText.
        editText.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        // The keyboard is hidden through this view's window token only while the EditText has
        // focus; focus is cleared in every case.
        if (hasFocus) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
        }
        editText.clearFocus()
    }
}
