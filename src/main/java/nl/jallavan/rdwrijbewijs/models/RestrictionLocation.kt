/*
 * Placement choices returned by Restriction.getLocation: top, bottom, or left to calculation.
 */
package nl.jallavan.rdwrijbewijs.models

enum class RestrictionLocation {
	TOP,
	BOTTOM,
	CALCULATE,
}
