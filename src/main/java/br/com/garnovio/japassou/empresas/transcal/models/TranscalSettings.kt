/*
 * Company settings whose load points the theme, status-bar colour, layout and toolbar colour at
 * this company's resources.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import android.content.SharedPreferences

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.models.CompanySettingsBase

class TranscalSettings(private var prefs: SharedPreferences) : CompanySettingsBase() {
    override fun load() {
        // loading is true only while the four resource IDs below are assigned.
        loading = true

        // These are resource IDs only: nothing is styled until other code applies them.
        themeID = R.style.AppTheme_Transcal
        statusBarColorID = R.color.transcalColorPrimaryDark
        layoutID = R.layout.activity_transcal
        toolbarColorID= R.color.transcalColorPrimary

        loading = false
    }
}
