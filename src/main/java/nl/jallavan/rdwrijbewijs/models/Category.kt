/*
 * Builds one licence category from a list of byte arrays: index 0 is decoded as the name, indexes
 * 1 and 2 are passed through toHex as the dates, and any entries from index 3 on become
 * restrictions. The companion object lists all sixteen category codes and maps each code to a
 * drawable, which iconResourceId looks up from the name.
 */
package nl.jallavan.rdwrijbewijs.models

import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.nfc.toHex

class Category(categoryByteList: List<ByteArray>) {
	val name = String(categoryByteList[0])
	val beginDate = categoryByteList[1].toHex()
	val endDate = categoryByteList[2].toHex()
	var restrictions: List<Restriction> = ArrayList<Restriction>()

	init {
		addRestriction(categoryByteList)
	}

	val iconResourceId: Int
		get() = getIconResourceIdByCategory(name)

	fun addRestriction(categoryByteList: List<ByteArray>) {
		// Three or fewer entries means no restriction data, so nothing is added. With exactly four
		// entries, getOrNull gives a Restriction whose sign and value are null. Each further call
		// appends one more Restriction, built from that list's indexes 3 to 5.
		if (categoryByteList.size <= 3) {
			return
		}
		(restrictions as MutableList<Restriction>).add(
			Restriction(categoryByteList.getOrNull(3), categoryByteList.getOrNull(4), categoryByteList.getOrNull(5))
		)
	}

	companion object {
		val allCategories = arrayOf(
			"AM",
			"A1",
			"A2",
			"A",
			"B1",
			"B",
			"C1",
			"C",
			"D1",
			"D",
			"BE",
			"C1E",
			"CE",
			"D1E",
			"DE",
			"T"
		)

		/**
		 * Any code not among the sixteen, including an empty or lowercase name, returns 0 rather
		 * than a drawable id.
		 */
		fun getIconResourceIdByCategory(cat: String): Int {
			return when (cat) {
				"T" -> R.drawable.icon_t
				"AM" -> R.drawable.icon_am
				"B1" -> R.drawable.icon_b1
				"BE" -> R.drawable.icon_be
				"C1" -> R.drawable.icon_c1
				"CE" -> R.drawable.icon_ce
				"D1" -> R.drawable.icon_d1
				"DE" -> R.drawable.icon_de
				"C1E" -> R.drawable.icon_c1e
				"D1E" -> R.drawable.icon_d1e
				"A" -> R.drawable.icon_a
				"B" -> R.drawable.icon_b
				"C" -> R.drawable.icon_c
				"D" -> R.drawable.icon_d
				"A1" -> R.drawable.icon_a1
				"A2" -> R.drawable.icon_a2
				else -> 0
			}
		}
	}
}
