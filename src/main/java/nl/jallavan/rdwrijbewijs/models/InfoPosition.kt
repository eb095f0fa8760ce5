/*
 * Two constants, LEFT and RIGHT, naming a horizontal placement.
 */
package nl.jallavan.rdwrijbewijs.models

enum class InfoPosition {
	LEFT,
	RIGHT,
}
