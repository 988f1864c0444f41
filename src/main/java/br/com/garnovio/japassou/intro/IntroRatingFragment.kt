/*
 * Intro slide whose button opens the app's store page, built from the hosting activity's package
 * name in a market: URI, with a web store URL in the catch for ActivityNotFoundException. The
 * slide places no condition on moving on.
 */
package br.com.garnovio.japassou.intro

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import br.com.garnovio.japassou.R
import com.github.paolorotolo.appintro.ISlidePolicy
import org.jetbrains.anko.browse

/**
 * A simple [Fragment] subclass.
 *
 */
class IntroRatingFragment : Fragment(), ISlidePolicy {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_intro_rating, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.slide_rating_btn)
            .setOnClickListener {
                try {
                    // If the fragment is detached, activity is null and the click does nothing.
                    activity?.browse("market://details?id=" + activity?.packageName)
                } catch (e: ActivityNotFoundException) {
                    activity?.browse("https://play.google.com/store/apps/details?id=" + activity?.packageName)
                }
            }
    }

    /**
     * Always true, so this slide never holds the user back.
     */
    override fun isPolicyRespected(): Boolean {
        return true
    }

    override fun onUserIllegallyRequestedNextPage() {
    }
}
