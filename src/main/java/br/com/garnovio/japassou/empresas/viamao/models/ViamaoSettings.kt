/*
 * Sets this company's theme, status bar colour, layout and toolbar colour to fixed resource IDs
 * when load runs, with loading true only while the assignments happen.
 */
package br.com.garnovio.japassou.empresas.viamao.models

import android.content.SharedPreferences

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.models.CompanySettingsBase

class ViamaoSettings(private var prefs: SharedPreferences) : CompanySettingsBase() {
    override fun load() {
        loading = true

        themeID = R.style.AppTheme_Viamao
        statusBarColorID = R.color.viamaoColorPrimaryDark
        layoutID = R.layout.activity_viamao
        toolbarColorID = R.color.viamaoColorPrimary

        loading = false
    }
}
