/*
 * Builds the navigation action from the licence list to the detail screen, with the chosen
 * ModelYear packed into a Bundle. The companion factory returns a private data class whose
 * getArguments picks Parcelable or Serializable storage from the ModelYear type. If ModelYear
 * supports neither, it throws.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import java.io.Serializable

import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.models.ModelYear

class DrivingLicensesFragmentDirections private constructor() {
  companion object {
    fun actionDrivingLicensesFragmentToDrivingLicenseDetailsFragment(modelYear: ModelYear): NavDirections =
        ActionDrivingLicensesFragmentToDrivingLicenseDetailsFragment(modelYear)
  }

  private data class ActionDrivingLicensesFragmentToDrivingLicenseDetailsFragment(
    val modelYear: ModelYear
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_drivingLicensesFragment_to_drivingLicenseDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The key "modelYear" must match the argument name the destination reads. ModelYear is an
      // enum, and enums are Serializable, so the second branch applies unless it also implements
      // Parcelable.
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
  }
}
