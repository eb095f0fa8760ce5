/*
 * Wraps the three raw fields of one restriction entry, decoding each with the platform default
 * charset and treating null as an empty string.
 */
package nl.jallavan.rdwrijbewijs.models

class Restriction(
	val code: ByteArray?,
	val sign: ByteArray?,
	val value: ByteArray?
) {

	fun getCodeAsString(): String {
		return code?.let { String(it) } ?: ""
	}

	fun getSignAsString(): String {
		return sign?.let { String(it) } ?: ""
	}

	fun getValueAsString(): String {
		return value?.let { String(it) } ?: ""
	}

	/**
	 * Codes are compared as exact strings, so "95" and "95 " differ; anything unlisted is left for
	 * the caller to place.
	 */
	fun getLocation(): RestrictionLocation {
		return when (getCodeAsString()) {
			"95", "103", "79.02" -> RestrictionLocation.TOP
			"71" -> RestrictionLocation.BOTTOM
			else -> RestrictionLocation.CALCULATE
		}
	}

	override fun toString(): String {
		if (getValueAsString().isEmpty()) {
			return getCodeAsString()
		}
		var valueAsString = getValueAsString()
		// The unescaped dots match any character, so any ten-character value of two digits, one
		// character, two digits, one character and four digits qualifies. removeRange(6, 8) drops
		// the first two year digits: "01.02.2030" becomes "01.02.30".
		if (getValueAsString().matches("\\d{2}.\\d{2}.\\d{4}".toRegex())) {
			valueAsString = getValueAsString().removeRange(6, 8)
		}
		// Example: code "95" with value "01.02.2030" gives "95.(01.02.30)", code "70" with value
		// "X" gives "70.X", and other codes join with a space.
		return when (getCodeAsString()) {
			"95" -> {
				"${getCodeAsString()}.($valueAsString)"
			}
			"62", "70", "71" -> {
				"${getCodeAsString()}.$valueAsString"
			}
			else -> "${getCodeAsString()} $valueAsString"
		}
	}
}
