/*
 * Applies the Guaiba theme, layout, status bar and toolbar colour resources to the shared company
 * settings when load is called.
 */
package br.com.garnovio.japassou.empresas.guaiba.models

import android.content.SharedPreferences

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.models.CompanySettingsBase

class GuaibaSettings(private var prefs: SharedPreferences): CompanySettingsBase() {
    override fun load() {
        // The loading flag stays true while the four resource IDs are assigned and is cleared
        // after the last one.
        loading = true
        themeID = R.style.AppTheme_Guaiba
        statusBarColorID = R.color.guaibaColorPrimaryDark
        layoutID = R.layout.activity_guaiba
        toolbarColorID = R.color.guaibaColorPrimary
        loading = false
    }
}
