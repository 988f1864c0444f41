/*
 * Supplies this company's fixed theme, status bar color, toolbar color and layout resources
 * through CompanySettingsBase.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import android.content.SharedPreferences

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.models.CompanySettingsBase

class SogilSettings(private var prefs: SharedPreferences): CompanySettingsBase() {

    /**
     * Raises loading, assigns four constant resource IDs, then clears loading; the assignments
     * cannot fail, so it always ends false.
     */
    override fun load() {
        loading = true
        themeID = R.style.AppTheme_Sogil
        statusBarColorID = R.color.sogilColorPrimaryDark
        layoutID = R.layout.activity_sogil
        toolbarColorID = R.color.sogilColorPrimary
        loading = false
    }
}
