/*
 * Three model years keyed by year; fromValue throws NoSuchElementException for any other number.
 */
package nl.jallavan.rdwrijbewijs.models

enum class ModelYear(val year: Int) {
	MODEL2006(2006),
	MODEL2013(2013),
	MODEL2014(2014);

	companion object {
		fun fromValue(value: Int) = values().first { value == it.year }
	}
}
