/*
 * Lays out children in a vertical stack as they are added. Each child gets a new id and is set
 * 25dp in from both parent sides. The first child sits 25dp below the parent's top, and each later
 * one sits directly below the previous child. previousViewId carries that link from one
 * onViewAdded call to the next. applyBackgroundConstraints separately stretches one view across a
 * span of rows at a lower elevation.
 */
package com.velbelix.sportsnet.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID

class SettingsListView : ConstraintLayout {

    /**
     * Id of the most recently stacked child; null until the first child is added.
     */
    private var previousViewId: Int? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // Each added child is stacked below the previously added one
    override fun onViewAdded(view: View?) {
        super.onViewAdded(view)

        if (view == null) return

        // Replaces any id the child already had, so ids set in XML are not kept.
        view.id = View.generateViewId()
        val constraints: ConstraintSet

        // super.onViewAdded has already counted the new view, so a count of 1 means this is the
        // first child.
        if (childCount == 1) {
            constraints = ConstraintSet()
            constraints.clone(this)
            applyTopViewConstraintSet(constraints, view.id)
        } else {
            constraints = ConstraintSet()
            constraints.clone(this)
            applyNextViewConstraints(constraints, view.id, previousViewId!!)
        }

        // Each added child applies a full copy of the current constraints back onto the layout.
        constraints.applyTo(this)
        previousViewId = view.id
    }

    private fun applyTopViewConstraintSet(constraints: ConstraintSet, topViewId: Int): ConstraintSet {
        constraints.connect(topViewId, ConstraintSet.START, PARENT_ID, ConstraintSet.START, dpToPx(25))
        constraints.connect(topViewId, ConstraintSet.END, PARENT_ID, ConstraintSet.END, dpToPx(25))
        constraints.connect(topViewId, ConstraintSet.TOP, PARENT_ID, ConstraintSet.TOP, dpToPx(25))
        constraints.setElevation(topViewId, 1.0F)

        return constraints
    }

    private fun applyNextViewConstraints(constraints: ConstraintSet, nextViewId: Int, previousViewId: Int): ConstraintSet {
        constraints.connect(nextViewId, ConstraintSet.START, PARENT_ID, ConstraintSet.START, dpToPx(25))
        constraints.connect(nextViewId, ConstraintSet.END, PARENT_ID, ConstraintSet.END, dpToPx(25))
        constraints.connect(nextViewId, ConstraintSet.TOP, previousViewId, ConstraintSet.BOTTOM)
        constraints.setElevation(nextViewId, 1.0F)

        return constraints
    }

    /**
     * The background gets elevation 0 and the rows get 1, so it is drawn beneath them. Its top
     * follows topView's top and its bottom follows bottomView's bottom, edge to edge.
     */
    fun applyBackgroundConstraints(backgroundView: View, topView: View, bottomView: View): ConstraintSet {
        val constraints = ConstraintSet()
        constraints.clone(constraints)
        constraints.connect(backgroundView.id, ConstraintSet.START, PARENT_ID, ConstraintSet.START, dpToPx(0))
        constraints.connect(backgroundView.id, ConstraintSet.END, PARENT_ID, ConstraintSet.END, dpToPx(0))
        constraints.connect(backgroundView.id, ConstraintSet.TOP, topView.id, ConstraintSet.TOP, dpToPx(-5))
        constraints.connect(backgroundView.id, ConstraintSet.BOTTOM, bottomView.id, ConstraintSet.BOTTOM, dpToPx(-5))
        constraints.setElevation(backgroundView.id, 0.0F)

        constraints.applyTo(this)

        return constraints
    }

}
