/*
 * Flattens four parsed data-group files into one immutable holder. It copies the personal fields
 * and the category map from DG1, the photo from DG6, the signature image from DG5 and the bsn from
 * DG11. It keeps the raw mrz string as given. From the category map it derives categoriesFront, a
 * short list of labels, once at construction.
 */
package nl.jallavan.rdwrijbewijs.models

import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG11File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG1File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG5File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG6File

class NFCTagData(
	val mrz: String,
	dg1File: DG1File,
	dg5File: DG5File,
	dg6File: DG6File,
	dg11File: DG11File
) {
	val surname: String? = dg1File.surname
	val firstName: String? = dg1File.firstName
	val documentNumber: String? = dg1File.documentNumber
	val issuingAuthority: String? = dg1File.issuingAuthority
	val placeOfBirth: String? = dg1File.placeOfBirth
	val dateOfBirth: String? = dg1File.dateOfBirth
	val dateOfExpiry: String? = dg1File.dateOfExpiry
	val dateOfIssue: String? = dg1File.dateOfIssue
	val categories: Map<String, Category>? = dg1File.restrictions
	val image: ByteArray? = dg6File.bdbImage
	val signature: ByteArray? = dg5File.imageData
	val bsn: String? = dg11File.bsn
	/**
	 * Must stay below categories: initialisers run in declaration order, so moving this line up
	 * would see categories still null and always store null.
	 */
	val categoriesFront: List<String>? = getCategoriesFrontByCategories()

	/**
	 * Returns null when there is no category map. Otherwise each group adds at most one label, in
	 * the order AM, A, B, C, D, T, and the first matching branch wins. Example: keys A1, A2, B,
	 * C1, C and C1E give ["A2", "B", "C1E-C"]. A group's labels need its lower entries to be
	 * present, so a map holding only A, or only D, adds nothing for that group.
	 */
	private fun getCategoriesFrontByCategories(): List<String>? {
		return categories?.let {
			val list = ArrayList<String>()
			if (it.containsKey("AM")) {
				list.add("AM")
			}
			if (it.containsKey("A1") && it.containsKey("A2") && it.containsKey("A")) {
				list.add("A")
			} else if (it.containsKey("A1") && it.containsKey("A2")) {
				list.add("A2")
			} else if (it.containsKey("A1")) {
				list.add("A1")
			}
			if (it.containsKey("B") && it.containsKey("BE")) {
				list.add("BE")
			} else if (it.containsKey("B")) {
				list.add("B")
			}
			if (it.containsKey("C1") && it.containsKey("C") && it.containsKey("C1E") && it.containsKey("CE")) {
				list.add("CE")
			} else if (it.containsKey("C1") && it.containsKey("C") && it.containsKey("C1E")) {
				list.add("C1E-C")
			} else if (it.containsKey("C1") && it.containsKey("C1E")) {
				list.add("C1E")
			} else if (it.containsKey("C1") && it.containsKey("C")) {
				list.add("C")
			} else if (it.containsKey("C1")) {
				list.add("C1")
			}
			if (it.containsKey("D1") && it.containsKey("D") && it.containsKey("D1E") && it.containsKey("DE")) {
				list.add("DE")
			} else if (it.containsKey("D1") && it.containsKey("D") && it.containsKey("D1E")) {
				list.add("D1E-D")
			} else if (it.containsKey("D1") && it.containsKey("D1E")) {
				list.add("D1E")
			} else if (it.containsKey("D1") && it.containsKey("D")) {
				list.add("D")
			} else if (it.containsKey("D1")) {
				list.add("D1")
			}
			if (it.containsKey("T")) {
				list.add("T")
			}
			list
		}
	}
}
