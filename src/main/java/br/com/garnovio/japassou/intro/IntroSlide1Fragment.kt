/*
 * Supplies the first intro page's view from its layout; it keeps no state and sets no listeners.
 */
package br.com.garnovio.japassou.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import br.com.garnovio.japassou.R

/**
 * Intro slide 1: a page of text, with nothing to ask.
 */
class IntroSlide1Fragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With attachToRoot false, the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_intro_slide1, container, false)
    }
}
