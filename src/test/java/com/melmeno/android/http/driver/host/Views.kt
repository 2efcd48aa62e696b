/*
 * Depth-first walks of a view tree, in child order, that either collect the text of visible
 * TextViews or find the first visible Button whose text matches exactly; the Dialog overload
 * starts from the dialog window's decor view.
 */
package com.melmeno.android.http.driver.host

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every text a view tree shows, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * A dialog whose window is null throws a NullPointerException here.
 */
fun texts(dialog: Dialog): List<String> = texts(dialog.window!!.decorView)

/**
 * Only each view's own visibility is checked, so a visible Button or TextView inside a hidden
 * group is still found. Button extends TextView, so button labels also appear in texts.
 */
fun findButton(view: View, text: String): android.widget.Button? = when {
    view is android.widget.Button && view.text.toString() == text && view.visibility == View.VISIBLE -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
    else -> null
}
