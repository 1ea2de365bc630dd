/*
 * Slides a bottom bar out of view as content scrolls and keeps Snackbars above it. Only vertical
 * nested scrolls are accepted; each pre-scroll shifts the bar's translationY by dy, clamped
 * between zero and its height. When a Snackbar changes, its layout params are rewritten so it sits
 * on top of the bar and matches its width.
 */
package net.mibevia.cosmicgenerator

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View

class BottomNavigationBehavior<V : View>(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<V>(context, attrs) {

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        // The equality check rejects combined axis flags, such as vertical and horizontal
        // together.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)

        // With height 56 and translation 50, a dy of 10 gives min(56, 60) = 56, fully hidden; a dy
        // of -70 gives max(0, -14) = 0, fully shown.
        child.translationY = Math.max(0f, Math.min(child.height.toFloat(), child.translationY + dy))
    }

    // A Snackbar is a dependency until onDependentViewChanged has anchored it to the bar: from
    // then on it depends on the bar, and depending on it too would make a cycle.
    override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean =
        dependency is Snackbar.SnackbarLayout && (dependency.layoutParams as CoordinatorLayout.LayoutParams).anchorId != child.id

    override fun onDependentViewChanged(parent: CoordinatorLayout?, child: V, dependency: View?): Boolean {
        if (dependency is Snackbar.SnackbarLayout)
            alignSnackbar(child, dependency)

        return super.onDependentViewChanged(parent, child, dependency)
    }

    private fun alignSnackbar(navigation: View, snackbarLayout: Snackbar.SnackbarLayout) {
        // Params of any other type are left as they are.
        if (snackbarLayout.layoutParams is CoordinatorLayout.LayoutParams) {
            val params = snackbarLayout.layoutParams as CoordinatorLayout.LayoutParams
            params.width = navigation.width
            params.anchorId = navigation.id
            params.anchorGravity = Gravity.TOP
            params.gravity = Gravity.TOP
            // Reassigning the params makes the view apply the new anchor, gravity and width.
            snackbarLayout.layoutParams = params
        }
    }
}
