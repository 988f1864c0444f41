/*
 * Terms slide: turns two phrases in its text into links to the terms and privacy screens, and
 * mirrors one checkbox into both acceptTerms and acceptPrivacy in the application settings. The
 * slide policy reads the checkbox live, so the user can only advance while it is checked;
 * otherwise a toast explains why.
 */
package br.com.garnovio.japassou.intro

import android.graphics.Color
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import br.com.garnovio.japassou.PrivacyActivity
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.TermsActivity
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.linkfy
import com.blankj.utilcode.util.Utils
import com.github.paolorotolo.appintro.ISlidePolicy
import org.jetbrains.anko.startActivity

/**
 * A simple [Fragment] subclass.
 *
 */
class IntroTermsFragment : Fragment(), ISlidePolicy {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro_terms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Yellow link text; the same TextView then gets the clickable spans.
        requireView().findViewById<TextView>(R.id.slide_terms)
            .setLinkTextColor(Color.YELLOW)
        val termsSpan = object: ClickableSpan() {
            override fun onClick(widget: View) {
                activity?.startActivity<TermsActivity>()
            }
        }
        val privacySpan = object: ClickableSpan() {
            override fun onClick(widget: View) {
                activity?.startActivity<PrivacyActivity>()
            }
        }
        // Phrases and spans are passed in matching order: terms first, privacy second.
        requireView().findViewById<TextView>(R.id.slide_terms)
            .linkfy(
                mutableListOf("Termos de uso", "Políticas de privacidade"),
                mutableListOf(termsSpan, privacySpan)
            )
        (Utils.getApp() as JPApplication).settings.acceptTerms = requireView().findViewById<CheckBox>(R.id.slide_accept).isChecked
        (Utils.getApp() as JPApplication).settings.acceptPrivacy = requireView().findViewById<CheckBox>(R.id.slide_accept).isChecked
        // The two assignments above store the checkbox's initial state, so settings match it even
        // if it is never toggled; this listener then keeps both flags in step with each change.
        requireView().findViewById<CheckBox>(R.id.slide_accept)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                (Utils.getApp() as JPApplication).settings.acceptTerms = isChecked
                (Utils.getApp() as JPApplication).settings.acceptPrivacy = isChecked
            }
    }

    /**
     * Read from the view each time, so unchecking after checking blocks advancing again.
     */
    override fun isPolicyRespected(): Boolean {
        return requireView().findViewById<CheckBox>(R.id.slide_accept).isChecked
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(
            activity,
            "Você precisa concordar com os termos e as políticas para prosseguir",
            Toast.LENGTH_LONG
        ).show()
    }
}
