/*
 * Carries the single required ModelYear navigation argument and converts it to and from a Bundle
 * under the key "modelYear". toBundle picks putParcelable or putSerializable by checking at run
 * time which interface ModelYear implements. fromBundle reverses this and rejects a missing or
 * null value, so every instance it builds holds a non-null modelYear.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import nl.jallavan.rdwrijbewijs.models.ModelYear

data class DrivingLicenseDetailsFragmentArgs(
    val modelYear: ModelYear
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type implementing both interfaces is stored as a
        // Parcelable; a type implementing neither throws.
        if (Parcelable::class.java.isAssignableFrom(ModelYear::class.java)) {
            result.putParcelable("modelYear", this.modelYear as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(ModelYear::class.java)) {
            result.putSerializable("modelYear", this.modelYear as Serializable)
        } else {
            throw UnsupportedOperationException(ModelYear::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DrivingLicenseDetailsFragmentArgs {
            // Setting the class loader lets the bundle unmarshal the app's own ModelYear class
            // rather than depending on the default loader.
            bundle.classLoader = DrivingLicenseDetailsFragmentArgs::class.java.classLoader
            val __modelYear : ModelYear?
            if (bundle.containsKey("modelYear")) {
                if (Parcelable::class.java.isAssignableFrom(ModelYear::class.java) ||
                    Serializable::class.java.isAssignableFrom(ModelYear::class.java)) {
                    // Bundle.get returns the stored object whichever way it was stored, so one
                    // cast covers both paths; a value of another type throws ClassCastException.
                    __modelYear = bundle.get("modelYear") as ModelYear?
                } else {
                    throw UnsupportedOperationException(ModelYear::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected just like a missing key.
                if (__modelYear == null) {
                    throw IllegalArgumentException("Argument \"modelYear\" is marked as non-null " +
                            "but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"modelYear\" is missing and " +
                        "does not have an android:defaultValue")
            }
            return DrivingLicenseDetailsFragmentArgs(__modelYear)
        }
    }
}
