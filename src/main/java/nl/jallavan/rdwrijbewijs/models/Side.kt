/*
 * Two constants, FRONT and BACK, naming which side is meant.
 */
package nl.jallavan.rdwrijbewijs.models

enum class Side {
	FRONT,
	BACK,
}
