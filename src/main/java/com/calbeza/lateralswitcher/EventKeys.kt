/*
 * Builds the lateral switcher's event key from a stem. A composite stem with a code label yields
 * "#IP#EV<label>#". Any other stem yields a key built from fields of a second stem, which is found
 * by lead key, language and zone. The result is null when that lookup fails.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.data.CompositeStem
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem

///Build the Event Key for the Lateral Switcher
fun buildEventKey(stem: Stem): String? {
    (stem as? CompositeStem)?.getCodeLabel()?.apply {
        return "#IP#EV$this#"
    }

    // Missing values become empty strings. For example, lead "7", language 2 and zone 3 look up
    // the stem "L7_2_3".
    return DataRegistry.stemStore.getStem("L${stem.data.getString(HashedValue.leadKey) ?: ""}_${DataRegistry.userSettings.languageId}_${DataRegistry.userSettings.zoneId}")?.run {
        "#IP#EV${data.getString(HashedValue.firstKey) ?: ""}${data.getString(HashedValue.secondKey) ?: ""}${data.getString(HashedValue.thirdKey) ?: ""}${data.getString(HashedValue.fourthKey) ?: ""}C${stem.data.getString(HashedValue.suffixKey) ?: ""}#"
    }
}
