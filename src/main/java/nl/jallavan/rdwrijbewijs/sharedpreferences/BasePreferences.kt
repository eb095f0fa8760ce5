package nl.jallavan.rdwrijbewijs.sharedpreferences

import android.content.SharedPreferences

abstract class BasePreferences {
    /**
     * Must be assigned by the subclass before edit or clear is called, or lateinit access throws.
     */
    protected lateinit var preferences: SharedPreferences

    /**
     * Runs [operation] on a new editor and applies the changes afterwards.
     */
    protected fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    /**
     * Removes all stored values from these preferences.
     */
    fun clear() {
        val editor = preferences.edit()
        editor.clear()
        editor.apply()
    }
}
