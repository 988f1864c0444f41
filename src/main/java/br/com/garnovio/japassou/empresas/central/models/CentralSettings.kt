/*
 * Supplies the Central company screen's fixed theme, status bar color, layout and toolbar color
 * resource ids, set in load while the loading flag is raised.
 */
package br.com.garnovio.japassou.empresas.central.models

import android.content.SharedPreferences

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.models.CompanySettingsBase

class CentralSettings (private var prefs : SharedPreferences)
	: CompanySettingsBase() {
	override fun load () {
		loading = true

		themeID          = R.style.AppTheme_Central
		statusBarColorID = R.color.centralColorPrimaryDark
		layoutID         = R.layout.activity_central
		toolbarColorID   = R.color.centralColorPrimary

		loading = false
	}
}
