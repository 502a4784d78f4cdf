/*
 * Builds a members-menu section from its stem. Margins in the stem's data set up a vertical
 * layout. Visible child stems of type 2 or 3 become rows or bar views, and each is inserted at its
 * index value or appended. MembersMenuRow shows an image and a title taken from its stem, and
 * chooses its text style by whether an alt value is present. On tap, after a delay, it opens a URL
 * built from the configured domain and the stem's link. The section and its rows do nothing in
 * createChildren until a stem is set.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemView
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

/**
 * Builds rows from child stems like MembersMenuHeader, but a child may also be placed at a given
 * index.
 */
class MembersMenuSection(context: Context) : MembersMenuHeader.MembersMenuItem(context) {

    /**
     * Moves delegate registration from the old stem to the new one before storing it, as in
     * MembersMenuHeader.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }


    /**
     * Children of any other type, or with no type, are not shown.
     */
    private val itemTypes: Map<String, KClass<out StemView>> = mapOf(
        "2" to MembersMenuRow::class,
        "3" to StemBarView::class
    )

    override fun createChildren() {
        val stem = this.stem ?: return

        percentWidth = WidthFraction.Full.value


        val layoutTop = stem.data[HashedValue.topMargin]?.toFloatOrNull() ?: 0f
        val layoutBottom = stem.data[HashedValue.bottomMargin]?.toFloatOrNull() ?: 0f
        val layoutLeft = stem.data[HashedValue.leftMargin]?.toFloatOrNull() ?: 0f
        val layoutRight = stem.data[HashedValue.rightMargin]?.toFloatOrNull() ?: 0f


        layout = verticalLayout(layoutBottom, layoutLeft, layoutTop, layoutRight)

        for (child in stem.visibleChildren) {
            val type = child.data[HashedValue.type] ?: ""


            // The mapped class must have a Context-only primary constructor. The stem is assigned
            // first because the index is read back through it.
            itemTypes[type]?.primaryConstructor?.call(context)?.also {
                it.stem = child
                // An index value places the child at that position (0 if unparsable); otherwise it is appended.
                val index = it.stem?.data?.get(HashedValue.index)
                if(index != null) {
                    insertChild(it, index.toIntOrNull() ?: 0)
                } else {
                    appendChild(it)
                }
            }
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {

        graphics.fillRect(rect, ThemeColors.gunmetal)
    }

    /**
     * A full-width row 25 high, with an image container added before the title.
     */
    class MembersMenuRow(context: Context) : StemView(context) {
        override var stem: Stem? = null
        private val title = AttributedTextView(context)
        val image = BitmapView(context)
        private val imageContainer = ValidatedLayout(context)

        override fun createChildren() {
            // Without a title value the row adds no children and keeps its default size.
            val titleValue = stem?.data?.get(HashedValue.titleKey) ?: return

            percentWidth = WidthFraction.Full.value
            height = 25f

            title.onChanged(titleValue, ModuleName.MembersMenuModule)
            title.height = 25f

            imageContainer.percentWidth = WidthFraction.Full.value

            appendChild(imageContainer)
            imageContainer.appendChild(image)
            appendChild(title)

            val name = stem?.data?.get(HashedValue.imageKey)
            if(name != null) {
                // For example, an image value of gold gives the asset name membersmodule/gold.png.
                // With no image value, the image keeps whatever name it had.
                val imageName = "membersmodule/$name.png"
                image.name = imageName
            }
        }

        override fun onLayoutRequested() {
            // Keeps the title as wide as the row on every layout pass.
            title.width = width
        }

        private companion object {
            /**
             * The styles are shared by all rows and built on first use. The two styles differ only
             * in colour.
             */
            val normalFormat: TextStyle by lazy {
                TextStyle(
                    typeface = Typeface.DEFAULT,
                    fontSize = 10f,
                    color = ThemeColors.coffee,
                    alignment = Gravity.Center,
                    lineSpacing = 1.4f
                )
            }

            val altFormat: TextStyle by lazy {
                TextStyle(
                    typeface = Typeface.DEFAULT,
                    fontSize = 10f,
                    color = ThemeColors.ashen,
                    alignment = Gravity.Center,
                    lineSpacing = 1.4f
                )
            }
        }


        // Runs the inherited handler, then opens the stem's link after a short delay.
        override var tapHandler: ((TapEvent) -> Unit)? = { tapEvent ->
            super.tapHandler?.invoke(tapEvent)

            FlowLayouts.layout?.onTapCompleted()
            after(0.3f) {
                // The stem and link are read when the delay ends. If either is missing by then, no
                // navigation happens.
                val stem = this@MembersMenuRow.stem ?: return@after
                val link = stem.data[HashedValue.linkKey] ?: return@after
                val navURL = DataRegistry.config.domain.toHostWithScheme().replace("www", link)
                // The alt value, if any, is appended to the end of the URL. Otherwise nothing is
                // added.
                val payURL = navURL + (stem.data[HashedValue.altKey] ?: "")

                if (payURL.isNotEmpty()) Navigator.instance.navigateTo(payURL)

            }
        }

        /**
         * A row whose data has an alt value uses normalFormat (coffee). A row without one, or with
         * no stem, uses altFormat (ashen).
         */
        override fun onCreateChildren() {
            val data = stem?.data

            if (data?.get(HashedValue.altKey) != null) {
                title.textFormat = normalFormat
            } else {
                title.textFormat = altFormat
            }
        }

    }



}
