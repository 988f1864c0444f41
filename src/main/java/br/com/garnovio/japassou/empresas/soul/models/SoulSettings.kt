package br.com.garnovio.japassou.empresas.soul.models

import android.content.SharedPreferences

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.models.CompanySettingsBase

class SoulSettings(private var  prefs: SharedPreferences): CompanySettingsBase(){
    /**
     * Sets the theme, status bar colour, layout and toolbar colour resource ids, with loading true
     * only while they are assigned.
     */
    override fun load() {
        loading = true
        this.themeID = R.style.AppTheme_Soul
        this.statusBarColorID = R.color.soulColorPrimaryDark
        this.layoutID = R.layout.activity_soul
        this.toolbarColorID = R.color.soulColorPrimary
        loading = false
    }
}
