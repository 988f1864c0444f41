/*
 * Builds the onboarding flow on AppIntro2: two fixed slides, an optional permission slide, then
 * the terms slide, with fade transitions and no Skip button. Pressing Done records in the
 * application settings that the intro was shown and opens MainActivity3.
 */
package br.com.garnovio.japassou.intro

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import br.com.garnovio.japassou.MainActivity3
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.hasPermissions
import com.github.paolorotolo.appintro.AppIntro2

class IntroActivity : AppIntro2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addSlide(IntroSlide1Fragment())
        addSlide(IntroSlide2Fragment())

        // The permission slide is added only when hasPermissions returns false for these four
        // permissions.
        if (!hasPermissions(
                mutableListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        ) {
            addSlide(IntroSlide3Fragment())
        }
        addSlide(IntroTermsFragment())
        setFadeAnimation()

        // Hide Skip button.
        showSkipButton(false)
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        (application as JPApplication).settings.isIntroShown = true
        // finish() removes the intro so Back from MainActivity3 does not return here, and
        // CLEAR_TOP closes any activities above an existing MainActivity3.
        val intent = Intent(this, MainActivity3::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        finish()
    }
}
