/*
 * Builds a vertical list of rows from a classification stem: for each shown competition, a header
 * row followed by one row per fixture, each either a plain button or an in-play view chosen by
 * classification. competitionIndexMap keeps each competition's header row so later fixture
 * insertions can compute their row positions. Setting stem registers this panel as delegate on the
 * classification stem, which is the stem itself when keyed CLASSIFICATION and otherwise its
 * parent. That stem then calls back through onStemAdded, onStemReplaced and onStemAttached.
 * createChildren populates from that classification stem, so stem must be set first.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import kotlin.reflect.full.primaryConstructor

open class LateralSwitcher2(context: Context) : SwitcherPanel(context), StemChangeListener {
  private var classificationStem: Stem? = null
  private var currentStem: Stem? = null
  private val supportedTypes = listOf("1", "2")
  /**
   * Keyed by the value HashedValue.k reads from a competition, with "" when that is null; holds
   * the row index of that competition's header.
   */
  private val competitionIndexMap: MutableMap<String, Int> by lazy { LinkedHashMap<String, Int>() }

  /**
   * With no index the button is appended and notifyPather is not called; with an index it is
   * inserted at that row and notifyPather runs. The button copies the current scaleFactor, so
   * callers set it before calling.
   */
  open fun appendMenuItem(stem: Stem, index: Int? = null) {
    val view = SwitcherButton(context)
    view.stem = stem
    view.lineColor = lineColor
    view.enforcedScaleFactor = scaleFactor
    view.delegate = this
    if (index == null) {
      appendChild(view)
      return
    }

    insertChild(view, index)
    notifyPather()
  }

  open fun insertInPlayMenuItem(classification: String, stem: Stem, index: Int? = null) {
    // The view class is looked up by classification in MessageTypes.types and built through its
    // primary constructor; an unknown classification adds nothing.
    val view = MessageTypes.types[classification]?.primaryConstructor?.call(context) ?: return
    view.stem = stem
    view.delegate = this
    index?.run { insertChild(view, this) } ?: appendChild(view)
    // Every view except the active one starts expanded.
    if (view.id != activeId) view.setExpanded(true)
  }

  open fun addCompetitionHeader(competition: Stem) {
    val view = LateralTitleView(context)
    val scheme = competition.data.getString(HashedValue.DISPLAY_TYPE) ?: ""
    // Display types "1" and "2" with at least one fixture lower the panel scale to 0.7, which the
    // fixtures appended afterwards copy; type "2" also labels the header from the COMPETITION
    // attribute.
    if (competition.children.size > 0 && supportedTypes.contains(scheme)) {
      if (scheme == "2") view.text.stemAttributeName = HashedValue.COMPETITION
      scaleFactor = 0.7f
    }
    view.percentWidth = WidthFraction.Full.value
    view.stem = competition
    view.height = 45f
    view.delegate = this
    appendChild(view)
    val index = children.indexOf(view)
    // A header not found among children is recorded as row 0.
    competitionIndexMap[HashedValue.k(competition.data) ?: ""] = if (index > -1) index else 0
  }

  open fun addFixtures(competition: Stem) {
    competition.children.forEach {
      titles.add(HashedValue.readTitle(it.data) ?: "")
      val classificationKey = competition.data.getString(HashedValue.CLASSIFICATION_ID) ?: ""
      val competitionId = HashedValue.k(competition.data) ?: ""
      // A fixture counts as in-play when the competition id contains "OV" and its classification
      // has a registered view; only in-play fixtures of unsupported display types skip the plain
      // button.
      val isInPlay = competitionId.contains("OV") && MessageTypes.types[classificationKey] != null
      if (isInPlay && !supportedTypes.contains(competition.data.getString(HashedValue.DISPLAY_TYPE))) {
        insertInPlayMenuItem(classificationKey, it)
        return@forEach
      }
      // A scaleFactor of 0 means unset, so it is computed once and then reused for later fixtures.
      if (scaleFactor == 0f) scaleFactor = getTextScaleFactor()
      appendMenuItem(it)
    }
  }

  final override fun onStemAttached(competition: Stem) {
    competitionIndexMap.remove(HashedValue.k(competition.data) ?: "")
  }

  final override fun hasMultipleStems(stem: Stem): Boolean {
    // A CLASSIFICATION stem is checked against its own children, and any other stem against its
    // parent's children.
    val parent = if (stem.key == HashedValue.CLASSIFICATION) stem else stem.parent
    return (parent?.children?.size ?: 0) > 1
  }

  override fun onStemAdded(stem: Stem, insertStem: Stem) {
    return if (insertStem.key == HashedValue.COMPETITION) addOrderedItem(stem, insertStem) else addPlainItem(stem, insertStem)
  }

  final override fun onStemReplaced(competition: Stem, fixture: Stem) {
    val classificationKey = HashedValue.b(competition.data) ?: ""
    val competitionKey = HashedValue.k(competition.data) ?: ""
    val newOrder = fixture.data.getString(HashedValue.ORDER) ?: ""
    if (newOrder.isEmpty() || competitionKey.isNullOrEmpty() || classificationKey.isEmpty()) {
      return ErrorReporter.trace("There is data missing from the Stem", "ID: ${HashedValue.b(competition.data) ?: ""}, TOPIC_ID: ${competition.data.getString(HashedValue.TOPIC_ID) ?: ""}, ORDER: ${fixture.data.getString(HashedValue.ORDER) ?: ""}")
    }

    val order = newOrder.toIntOrNull() ?: return InfoReporter.log(LogGroup.GENERAL_ENTRY, "Order attribute can't be correctly parsed from Stem")
    val compOrder = competitionIndexMap[competitionKey] ?: return InfoReporter.log(LogGroup.GENERAL_ENTRY, "Unable to retreive the competition TOPIC_ID from our lookup")
    val sizeBefore = children.size

    // Example: header at row 5, 3 fixtures, order 2 is the last one, so it lands at 5+2+1=8; a
    // non-last fixture is placed at 5+3=8, after the existing fixture rows.
    when (competition.children.size == order + 1) {
      true -> if (supportedTypes.contains(fixture.data.getString(HashedValue.DISPLAY_TYPE) ?: "")) {
        scaleFactor = 0.7f
        appendMenuItem(fixture, compOrder + order + 1)
      } else insertInPlayMenuItem(classificationKey, fixture, compOrder + order + 1)
      else -> insertInPlayMenuItem(classificationKey, fixture, compOrder + competition.children.size)
    }
    // Headers of later competitions move down by one row when a fixture was inserted.
    if (children.size > sizeBefore) {
      competitionIndexMap.entries.forEach { if (it.value > compOrder) it.setValue(it.value + 1) }
    }
  }

  /**
   * Supported display types group by their COMPETITION attribute; others use the title read from
   * the parent stem, or "" without a parent.
   */
  final override fun getParentKey(stem: Stem): String =
    if (supportedTypes.contains(stem.data.getString(HashedValue.DISPLAY_TYPE) ?: "")) stem.data.getString(HashedValue.COMPETITION) ?: ""
    else stem.parent?.data?.let { HashedValue.readTitle(it) } ?: ""

  override var stem: Stem?
    get() = this.currentStem
    set(value) {
      // Reassigning the same stem is ignored, so delegates are not removed and re-added.
      if (value == this.currentStem) return

      this.currentStem?.removeDelegate(this)
      this.currentStem = value
      setClassificationStem(if (value?.key == HashedValue.CLASSIFICATION) value else value?.parent)
    }

  private fun addPlainItem(parent: Stem, stem: Stem) {
    val insertionIndex = stem.data.getString(HashedValue.ORDER) ?: "0"
    val view = SwitcherButton(context)
    view.stem = stem
    view.delegate = this
    // A missing ORDER inserts at row 0, and a non-numeric ORDER is logged and nothing is inserted.
    val index = insertionIndex.toIntOrNull() ?: return InfoReporter.log(LogGroup.GENERAL_ENTRY, "Order attribute can't be correctly parsed from Stem")
    insertChild(view, index)
    notifyPather()
  }

  private fun addOrderedItem(parent: Stem, stem: Stem) {
    val competitionKey = HashedValue.k(stem.data)
    val newOrder = stem.data.getString(HashedValue.ORDER)
    if (competitionKey == null || newOrder == null) {
      ErrorReporter.trace("There is data missing from the Stem", "ID: ${HashedValue.b(parent.data) ?: ""}, TOPIC_ID: ${parent.data.getString(HashedValue.TOPIC_ID) ?: ""}, ORDER: ${stem.data.getString(HashedValue.ORDER) ?: ""}")
      return
    }
    val order = newOrder.toIntOrNull() ?: return InfoReporter.log(LogGroup.GENERAL_ENTRY, "Order attribute can't be correctly parsed from Stem")
    var index = 0
    // Each earlier competition occupies one header row plus one row per fixture, e.g. competitions
    // with 2 and 3 fixtures put the match at row 3+4=7; without a match nothing is recorded and
    // the header goes after all counted rows.
    for (fixture in parent.children) {
      val fixtureOrder = fixture.data.getString(HashedValue.ORDER)?.toIntOrNull()
      if (fixtureOrder == order) {
        competitionIndexMap[competitionKey] = index
        break
      }
      index += fixture.children.size + 1
    }
    val view = LateralTitleView(context)
    view.delegate = this
    view.stem = stem
    insertChild(view, index)
  }

  private fun shouldDisplayCompetition(competition: Stem, classStem: Stem): Boolean {
    // A group header is shown only when a next competition exists and is not itself a group
    // header.
    if (competition.data.getString(HashedValue.GROUP_HEADER) == "1") {
      val index = classStem.children.indexOf(competition) + 1
      if (index >= classStem.children.size) return false else if (classStem.children[index].data.getString(HashedValue.GROUP_HEADER) == "1") return false
    }
    return true
  }

  /**
   * Removes the delegate from the old stem before adding it to the new one, so at most one
   * classification stem calls back.
   */
  private fun setClassificationStem(stem: Stem?) {
    this.classificationStem?.removeDelegate(this)
    stem?.addDelegate(this)
    this.classificationStem = stem
  }

  open fun populateClassification(classStem: Stem) {
    // Panels that are not league-based fall back to the superclass children.
    if (!leagueBased) return super.createChildren()
    (delegate)?.onSelectionCleared2()
    classStem.children.forEach {
      if (shouldDisplayCompetition(it, classStem)) {
        addCompetitionHeader(it)
        addFixtures(it)
      }
    }
  }

  /**
   * Without a classification stem the layout is set but no rows are created.
   */
  override fun createChildren() {
    percentWidth = WidthFraction.Full.value
    layout = verticalLayout(10f, 20f, 0f, 40f)
    classificationStem?.run { populateClassification(this) }
  }
}
