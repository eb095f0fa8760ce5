/*
 * Records in private shared preferences which permissions the user has been asked for. It combines
 * that record with the platform's grant and rationale checks to tell whether asking again would be
 * refused without a dialog. init must run before any other call, because preferences is lateinit.
 */
package nl.jallavan.rdwrijbewijs.sharedpreferences

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionPrefs : BasePreferences() {
    private const val NAME = "permissionPreferences"
    private const val MODE = Context.MODE_PRIVATE

    /**
     * Only these permissions may be stored or read; any other string makes both accessors throw
     * before the preferences are touched.
     */
    private val requestablePermissions = arrayOf(
        Manifest.permission.CAMERA,
    )

    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    fun setUserRequestedPermissionAccess(permission: String) {
        if (!requestablePermissions.contains(permission)) {
            throw IllegalAccessError("Invalid permission argument, check if requestable permissions contains your " +
                    "permission")
        }

        val editor = preferences.edit()
        // The permission string itself is the key, so each permission keeps one flag, and this
        // method only ever writes true.
        editor.putBoolean(permission, true)
        editor.apply()
    }

    fun userRequestedPermissionAccess(permission: String): Boolean {
        if (!requestablePermissions.contains(permission)) {
            throw IllegalAccessError("Invalid permission argument, check if requestable permissions contains your " +
                    "permission")
        }
        // Returns false for a permission that was never recorded, or that was removed by clear.
        return preferences.getBoolean(permission, false)
    }

    fun isPermissionBlockedFromAsking(permission: String, context: Activity): Boolean {
        // Below Android M this is always false. Otherwise it is true only when the permission is
        // not granted, no rationale would be shown, and the user was asked before; the last check
        // tells a permanent denial apart from a first request, where the rationale check is also
        // false.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) false
            else ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                    && !context.shouldShowRequestPermissionRationale(permission)
                    && userRequestedPermissionAccess(permission)
    }
}
