/*
 * Animates an ImageView in two ways: a flip that shrinks scaleX to 0 and grows it back, and a
 * scale zoom around a relative focus point. The flip chains two property animators, and the second
 * starts only from the first's end listener, so the caller can swap content at the edge-on
 * midpoint. The zoom uses a view animation and reports completion through an optional callback.
 */
package nl.jallavan.rdwrijbewijs.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView

/**
 * FlipAnimation for an ImageView.
 *
 * @param onAnimation1End, lambda function that should be executed when the first animation ends.
 * The [onAnimation2End] is executed after the second animation ends.
 *
 */
fun ImageView.showFlipAnimation(onAnimation1End: () -> Unit, onAnimation2End: () -> Unit) {
    val oa1 = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f)
    val oa2 = ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f)
    oa1.interpolator = DecelerateInterpolator()
    oa2.interpolator = AccelerateDecelerateInterpolator()
    oa1.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            // Runs while scaleX is 0, before oa2 grows the view back, so a content change here is
            // not seen mid-turn.
            onAnimation1End()
            oa2.start()
        }
    })
    oa2.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            onAnimation2End()
        }
    })
    oa1.start()
}

/**
 * Animates the zoom of an ImageView with a [ScaleAnimation] around the given focus point.
 *
 */
fun ImageView.zoom(currentScale: Float, zoomScale: Float, focusPointX: Float, focusPointY: Float, duration: Long, onAnimationEnd: (() -> Unit)? = null) {
    // Pivots are pixels derived from fractions, e.g. width 400 and focusPointX 0.5 give a pivot of
    // 200.
    val animation = ScaleAnimation(
            currentScale,
            zoomScale,
            currentScale,
            zoomScale,
            width * focusPointX,
            height * focusPointY)
    animation.duration = duration
    // Keeps the final scale on screen after the animation ends instead of snapping back to the
    // original size.
    animation.fillAfter = true
    animation.setAnimationListener(object : Animation.AnimationListener{
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) { onAnimationEnd?.invoke() }
        override fun onAnimationRepeat(animation: Animation?) {}
    })
    startAnimation(animation)
}
