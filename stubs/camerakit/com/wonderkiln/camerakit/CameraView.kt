/*
 * Stand-in for the CameraKit camera view, which no registry serves. The camera is a device: this
 * plain view only keeps the calls the app makes (start, stop, setPermissions) and shows a dark
 * surface while started.
 */
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class CameraView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var isStarted = false
        private set
    var permissions = 0
        private set

    fun setPermissions(permissions: Int) {
        this.permissions = permissions
    }

    fun start() {
        isStarted = true
        setBackgroundColor(Color.DKGRAY)
    }

    fun stop() {
        isStarted = false
        setBackgroundColor(Color.TRANSPARENT)
    }
}
