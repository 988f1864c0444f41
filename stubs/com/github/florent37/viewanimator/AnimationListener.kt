// Stand-in for ViewAnimator's com.github.florent37.viewanimator.AnimationListener: told when an animation starts
// and when it stops.
package com.github.florent37.viewanimator

interface AnimationListener {
    fun interface Start {
        fun onStart()
    }

    fun interface Stop {
        fun onStop()
    }
}
