/*
 * Immutable pair of a module count and a pointing-up flag, compared field by field.
 */
package nl.jallavan.rdwrijbewijs.models

data class SensorInfo(
	val modules: Int,
	val pointingUp: Boolean
)
