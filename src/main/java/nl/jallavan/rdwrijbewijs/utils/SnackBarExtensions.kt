/*
 * Builds a Snackbar on a view and lets the caller configure it through a receiver lambda, which
 * runs before the Snackbar is shown. An action can be added with an optional text color, which is
 * applied only when non-null.
 */
package nl.jallavan.rdwrijbewijs.utils

import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import nl.jallavan.rdwrijbewijs.R

fun View.snackBar(message: String, length: Int = Snackbar.LENGTH_LONG, maxLines: Int = 2, f: Snackbar.() -> Unit): Snackbar {
    val snack = Snackbar.make(this, message, length)
    if (maxLines > 2) {
        val snackbarView = snack.view.findViewById<TextView>(R.id.snackbar_text)
        snackbarView.maxLines = 5
    }
    snack.f()
    snack.show()
    return snack
}

fun Snackbar.action(action: String, color: Int? = null, listener: (View) -> Unit) {
    setAction(action, listener)
    color?.let { setActionTextColor(color) }
}
