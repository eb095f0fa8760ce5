/*
 * Application subclass that, after the framework's own setup in onCreate, initialises
 * PermissionPrefs with this Application before any activity starts.
 */
package nl.jallavan.rdwrijbewijs

import android.app.Application

import nl.jallavan.rdwrijbewijs.sharedpreferences.PermissionPrefs

class RDWApplication : Application() {

	override fun onCreate() {
		super.onCreate()
		PermissionPrefs.init(this)
	}
}
