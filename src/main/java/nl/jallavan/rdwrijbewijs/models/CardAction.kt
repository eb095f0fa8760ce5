/*
 * Eight named card actions; the shown code gives them no fields or behaviour.
 */
package nl.jallavan.rdwrijbewijs.models

enum class CardAction {
	KINEGRAM,
	IMAGEPERF,
	HOLOGRAM,
	MLI,
	OVI,
	RELIEF,
	UV,
	CLEAR_WINDOW,
}
