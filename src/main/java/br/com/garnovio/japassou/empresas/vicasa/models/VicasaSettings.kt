/*
 * Sets the theme, status bar, layout and toolbar resource ids that CompanySettingsBase holds when
 * load runs.
 */
package br.com.garnovio.japassou.empresas.vicasa.models

import android.content.SharedPreferences
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.models.CompanySettingsBase

class VicasaSettings(private val prefs: SharedPreferences) : CompanySettingsBase(){

    override fun load() {
        // loading stays true while the ids are assigned and goes back to false once all four are
        // set.
        loading = true

        themeID = R.style.AppTheme_Vicasa
        statusBarColorID = R.color.vicasaColorPrimaryDark
        layoutID = R.layout.activity_vicasa
        toolbarColorID = R.color.vicasaColorPrimary

        loading = false
    }
}
