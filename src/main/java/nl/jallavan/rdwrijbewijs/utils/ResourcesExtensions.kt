/*
 * Reads a resource value, resolving references, and returns it as a Float.
 */
package nl.jallavan.rdwrijbewijs.utils

import android.content.res.Resources
import android.util.TypedValue

fun Resources.getFloatFromResources(resourceId: Int): Float {
    val value = TypedValue()
    getValue(resourceId, value, true)
    return value.float
}
