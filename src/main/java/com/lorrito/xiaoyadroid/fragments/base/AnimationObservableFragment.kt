/*
 * Wraps a fragment's transition so that its root view is raised to translation Z 1 while the
 * transition plays, which draws it above neighbouring views, and is put back 100 ms after it ends.
 * The view Animation path and the Animator path work the same way. Each loads the resource named
 * by nextAnim and attaches a listener that saves the view's Z at start and restores it later. Each
 * also passes start and end on to an optional AnimationListener. If loading throws, the superclass
 * result is returned instead.
 */
package com.lorrito.xiaoyadroid.fragments.base

import android.animation.Animator
import android.animation.AnimatorInflater
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.lorrito.xiaoyadroid.MainActivity

open class AnimationObservableFragment: Fragment() {

    /**
     * Null while the fragment is not attached to an activity; the cast throws if the host activity
     * is of another type.
     */
    val mainActivity: MainActivity?
        get() = (activity as MainActivity?)

    interface AnimationListener{
        fun onAnimationStart()
        fun onAnimationEnd()
    }

    /**
     * Set from outside to observe transitions; only start and end are reported, and Animator
     * cancellation is not passed on.
     */
    var animationListener: AnimationListener? = null

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        try {
            // Throws when nextAnim is not a loadable animation resource, for example 0 when no
            // transition was set, which sends control through the catch to the superclass
            // fallback.
            val anim = AnimationUtils.loadAnimation(context, nextAnim)
            anim.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationRepeat(animation: Animation?) {
                }

                private var startElevation = 0f
                private var startZ = 0f
                override fun onAnimationEnd(animation: Animation?) {
                    val view = view
                    // The view is looked up again when the animation ends, and the Z saved at
                    // start is written back to it 100 ms later rather than at once.
                    view?.postDelayed({
                        ViewCompat.setTranslationZ(view, startZ)
                    }, 100L)
                    animationListener?.onAnimationEnd()
                }

                override fun onAnimationStart(animation: Animation?) {
                    val view = view
                    if (view != null) {
                        // Saves the current Z so that the end callback can restore it; raising to
                        // 1f draws this view above siblings left at Z 0.
                        startZ = ViewCompat.getTranslationZ(view)
                        startElevation = ViewCompat.getElevation(view)
                        ViewCompat.setTranslationZ(view, 1f)
                    }
                    animationListener?.onAnimationStart()
                }
            })
            return anim
        } catch (e: Exception) {

        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        try {
            val animator = AnimatorInflater.loadAnimator(context, nextAnim)
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                private var startZ = 0f
                override fun onAnimationEnd(animation: Animator?) {
                    val view = view
                    view?.postDelayed({
                        ViewCompat.setTranslationZ(view, startZ)
                    }, 100L)
                    animationListener?.onAnimationEnd()
                }

                // Cancellation restores Z the same way the end callback does, but does not call
                // animationListener.
                override fun onAnimationCancel(animation: Animator?) {
                    val view = view
                    view?.postDelayed({
                        ViewCompat.setTranslationZ(view, startZ)
                    }, 100L)
                }

                override fun onAnimationStart(animation: Animator?) {
                    val view = view
                    if (view != null) {
                        startZ = ViewCompat.getTranslationZ(view)
                        ViewCompat.setTranslationZ(view, 1f)
                    }
                    animationListener?.onAnimationStart()
                }
            })
            return animator
        } catch (e: Exception) {

        }
        return super.onCreateAnimator(transit, enter, nextAnim)
    }

}
