/*
 * Builds a strip of small fixture icons from a stem's data fields: video or audio, neutral venue,
 * charity, map advantage and, when the config value lists the stem's lateral tag, a lateral
 * switcher image. Setting stem registers the view as a delegate of that stem. onCreateChildren
 * then reads the stem once, appends each chosen view into iconContainer and widens the view for
 * each one. onLayoutRequested positions whichever views ended up in the container, and
 * hasIconFlags lets callers test a stem without building the view.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction

class FixtureIconView(context: Context) : LayoutContainer(context), StemAware {

    var iconContainer = ValidatedLayout(context)

    var imageName: String? = null
    var padding = 7f
    /**
     * Cleared only inside the stem check, so a call made while stem is null builds nothing and the
     * next call tries again; once cleared, icons are never rebuilt.
     */
    private var pendingUpdate = true
    /**
     * Shared by the video or audio icon and the lateral switcher image; the lateral branch renames
     * and resizes this same view.
     */
    val icon by lazy { BitmapView(context) }

    companion object {
        // True when the stem has a positive count and the current id is not among its '#'-separated tags
        private fun checkRestrictedStem(stem: Stem): Boolean {
            var result = false
            val tags = stem.data.getString(HashedValue.tagsKey)
            // A tag list without any '#' is never matched, so result stays false; for example tags
            // "GB#IE" with countryId "IE" gives true, so the stem is not restricted.
            if (tags != null && tags.contains("#")) {
                tags.split("#").let {
                    if (it.isNotEmpty()) {
                        result = it.contains(DataRegistry.userSettings.countryId)
                    }
                }
            }
            // A missing or non-numeric count becomes 0, which means the stem is never treated as
            // restricted.
            val count = stem.data.getString(HashedValue.countKey)?.toIntOrNull() ?: 0
            return result == false && count > 0
        }

        /**
         * Tests only that a key is present, not its value, so an audio value of "0" returns true
         * here although onCreateChildren shows no audio icon for it.
         */
        fun hasIconFlags(stem: Stem): Boolean {
            return if (checkRestrictedStem(stem)) {
                true
            } else {
                stem.data.getString(HashedValue.audioKey) != null ||
                    stem.data.getString(HashedValue.videoKey) != null ||
                    stem.data.getString(HashedValue.neutralVenueKey) != null ||
                    stem.data.getString(HashedValue.mapAdvantageKey) != null ||
                    stem.data.getString(HashedValue.charityKey) != null
            }
        }
    }

    private val neutralVenueIcon by lazy { BitmapView(context) }
    private val charityIcon by lazy { BitmapView(context) }
    private val mapAdvantageFixtureIcon by lazy { MapAdvantageIcon(context) }

    /**
     * The old stem drops this view as a delegate before the new one gains it; pendingUpdate is not
     * reset, so icons built earlier stay as they were.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    override fun onCreateChildren() {
        if (pendingUpdate) {
            stem?.let { stem ->
                pendingUpdate = false
                // A restricted stem shows the video icon and its audio value is not read.
                if (checkRestrictedStem(stem)) {
                    imageName = "fixtureicons/Video.png"
                } else {
                    if (stem.data.getString(HashedValue.audioKey) != null) {
                        // The audio icon needs a value that parses to a positive integer; "0" or
                        // text leaves imageName null.
                        val audio = stem.data.getString(HashedValue.audioKey)?.toIntOrNull() ?: 0
                        if (audio > 0) {
                            imageName = "fixtureicons/Audio.png"
                        }
                    }
                }

                iconContainer.percentWidth = WidthFraction.Full.value
                appendChild(iconContainer)

                if (imageName != null) {
                    icon.name = imageName ?: ""
                    iconContainer.appendChild(icon)
                    // Each icon adds its width plus padding, so a 16-wide icon with the default
                    // padding of 7 adds 23.
                    width += icon.width + padding
                }
                // neutral venue
                stem.data.getString(HashedValue.neutralVenueKey)?.let {
                    // A non-numeric or zero value adds no neutral venue icon.
                    it.toIntOrNull()?.let {
                        if (it > 0) {
                            neutralVenueIcon.name = "fixtureicons/NeutralVenue.png"
                            iconContainer.appendChild(neutralVenueIcon)
                            width += neutralVenueIcon.width + padding
                        }
                    }
                }

                // charity
                if (stem.data.getString(HashedValue.charityKey) == "1") {
                    // Only the exact string "1" shows this icon; "2" or "true" shows nothing,
                    // unlike the numeric test used for neutral venue.
                    charityIcon.name = "fixtureicons/Charity.png"
                    iconContainer.appendChild(charityIcon)
                    width += charityIcon.width + padding
                }
                // Any value, even an empty string, adds the icon and becomes its team name.
                stem.data.getString(HashedValue.mapAdvantageKey)?.let { team ->
                    mapAdvantageFixtureIcon.teamName = team
                    iconContainer.appendChild(mapAdvantageFixtureIcon)
                    width += mapAdvantageFixtureIcon.width + padding
                }

                // lateral switcher icon, shown when the tag is listed in the config value
                val tag = stem.data.getString(HashedValue.lateralKey)
                val configView = DataRegistry.configHolder?.getString(HashedValue.configKey)
                // contains is a substring test on the config string, so tag "ab" also matches a
                // config value "xabx".
                if (tag != null && configView != null && configView.contains(tag)) {
                    // Replaces the width summed above instead of adding to it.
                    width = 20f
                    icon.y += 2
                    icon.name = "lateralswitcher/${tag}.png"
                    icon.height = icon.naturalHeight
                    icon.width = icon.naturalWidth
                    iconContainer.appendChild(icon)
                }
            }
        }
    }

    // Places the icons added to the icon container from left to right
    override fun onLayoutRequested() {
        super.onLayoutRequested()
        iconContainer.height = height

        // Starts at padding, so the first icon is inset; with a 16-wide icon and padding 7 it sits
        // at x 7 and the next icon at x 30.
        var previous = padding
        if (iconContainer.children.contains(icon)) {
            icon.x = previous
            previous = icon.x + icon.width + padding
            ValidatedLayout.alignOps.centerVertically(iconContainer, icon)
        }
        if (iconContainer.children.contains(neutralVenueIcon)) {
            ValidatedLayout.alignOps.centerVertically(iconContainer, neutralVenueIcon)
            val left = previous
            neutralVenueIcon.x = left
            previous = neutralVenueIcon.x + neutralVenueIcon.width + padding
        }
        if (iconContainer.children.contains(charityIcon)) {
            ValidatedLayout.alignOps.centerVertically(iconContainer, charityIcon)
            charityIcon.x = previous
            previous = charityIcon.x + charityIcon.width + padding
        }
        if (iconContainer.children.contains(mapAdvantageFixtureIcon)) {
            ValidatedLayout.alignOps.centerVertically(iconContainer, mapAdvantageFixtureIcon)
            // Sets the map advantage icon 7 left of the running position, and unlike the other
            // icons it does not advance previous.
            mapAdvantageFixtureIcon.x = previous - 7
        }
    }

    override fun createChildren() {
        // Fixed height; onLayoutRequested copies it onto iconContainer.
        height = 20f
        markTransparent()
    }
}
