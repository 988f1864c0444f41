/*
 * Holds the app's shared constants in one singleton object: a Brazilian Portuguese locale, channel
 * identifiers, integer request codes, intent action strings, date and time patterns, preference
 * store names and preference key strings. Every member except ptBR is a compile-time const, so its
 * value is inlined wherever it is used. ptBR is a single Locale instance, created when the object
 * is first accessed.
 */
package br.com.garnovio.japassou.util

import java.util.Locale

object Consts {
    /**
     * Locale for language "pt" and country "BR".
     */
    val ptBR = Locale("pt", "BR")

    /**
     * Two channel identifier strings that differ only in their number suffix, 1000 and 2000.
     */
    const val CHANNEL_LOCATION_SHARE_ID = "channel_1000"
    const val CHANNEL_ALARM_ID = "channel_2000"

    /**
     * Ten codes from 10000 to 10009 with no repeats. They are not in numeric order: PREVISIONS
     * takes 10001 and SCHEDULES takes 10000.
     */
    const val RC_ACTIVITY_PREVISIONS = 10001
    const val RC_ACTIVITY_SCHEDULES = 10000
    const val RC_ACTIVITY_WEB = 10002
    const val RC_ACTIVITY_FIND = 10003
    const val RC_ACTIVITY_JOURNEY = 10004
    const val RC_ACTIVITY_INTERS = 10005
    const val RC_ACTIVITY_INTERS_BB = 10006
    const val RC_ACTIVITY_PROFILE = 10007
    const val RC_ACTIVITY_SHORTCUTS = 10008
    const val RC_ACTIVITY_NOTIFICATIONS = 10009
    
    /**
     * Seven more codes spread between 1000 and 9001. None repeats within this group or collides
     * with the 10000 to 10009 group above.
     */
    const val RC_ALARM_ID = 2000
    const val RC_SIGN_IN = 1000
    const val RC_DIRECTION_CHANGED = 3001
    const val RC_DAY_CHANGED = 3002
    const val RC_SCHEDULE_SHARE = 3000
    const val RC_BARCODE_CAPTURE = 9001
    const val RC_DATA = 3003

    /**
     * Every action string is the package prefix, then ".action.", then a lowercase word; for
     * example, ACTION_FIND_ALL ends in "findall".
     */
    const val ACTION_MAIN = "br.com.garnovio.japassou.action.main"
    const val ACTION_FIND = "br.com.garnovio.japassou.action.find"
    const val ACTION_FIND_ALL = "br.com.garnovio.japassou.action.findall"
    const val ACTION_ALARM = "br.com.garnovio.japassou.action.alarm"
    const val ACTION_ALARM_TRIGGERED = "br.com.garnovio.japassou.action.alarmtriggered"
    const val ACTION_START = "br.com.garnovio.japassou.action.start"
    const val ACTION_STOP = "br.com.garnovio.japassou.action.stop"
    const val ACTION_SHARE = "br.com.garnovio.japassou.action.share"

    const val DATE_FORMAT = "dd/MM/yyyy"
    const val TIME_FORMAT = "HH:mm:ss"
    /**
     * Joined at compile time with a single space, giving "dd/MM/yyyy HH:mm:ss".
     */
    const val FULL_DATE_FORMAT = DATE_FORMAT + " " + TIME_FORMAT

    /**
     * Names of two separate preference stores, one for local settings and one for cached data,
     * which differ only in their last segment.
     */
    const val PREFS_LOCAL = "br.com.garnovio.japassou.prefs"
    const val PREFS_CACHE = "br.com.garnovio.japassou.cache"

    const val PREFS_VERSION = "version"

    /**
     * The stored key is the string value, not the constant name, so the two can differ;
     * PREFS_SETTINGS_USED_TIMES, for example, holds "settings.userTimes".
     */
    const val PREFS_SETTINGS_UID = "settings.uid"
    const val PREFS_SETTINGS_USER_TYPE = "settings.userType"
    const val PREFS_SETTINGS_USER_COMPANY = "settings.userCompany"
    const val PREFS_SETTINGS_COMPANIES = "settings.companies"
    const val PREFS_SETTINGS_INTRO_SHOWN = "settings.introShown"
    const val PREFS_SETTINGS_USED_TIMES = "settings.userTimes"
    const val PREFS_SETTINGS_ALREADY_RATED = "settings.alreadyRated"
    const val PREFS_SETTINGS_RATE_TIMEOUT = "settings.rateTimeout"
    const val PREFS_SETTINGS_DONATE_DAYS = "settings.donateDays"
    const val PREFS_SETTINGS_ADS_SHOW_AFTER = "settings.adsShowAfter"
    const val PREFS_SETTINGS_ADS_TIME_BETWEEN = "settings.adsTimeBetween"
    const val PREFS_SETTINGS_ACCEPT_TERMS = "settings.acceptTerms"
    const val PREFS_SETTINGS_ACCEPT_PRIVACY = "settings.acceptPrivacy"
    const val PREFS_SETTINGS_LAYOUT = "settings.layout"
    const val PREFS_SETTINGS_FAVORITIES = "settings.favorities"
    const val PREFS_SETTINGS_ALARMS = "settings.alarms"
    const val PREFS_SETTINGS_SHORTCUTS = "settings.shortcuts"
    const val PREFS_SETTINGS_CACHE = "settings.cache"
    const val PREFS_SETTINGS_DISMISSED_MESSAGES = "settings.dismissedMessages"

    /**
     * Per-company keys follow the pattern company.settings.item. catsul, central, cmt, guaiba and
     * viamao each have a version key, a cache expiry key and a cache key.
     */
    const val PREFS_CATSUL_SETTINGS_HORARIOS_VERSION = "catsul.settings.horariosVersion"
    const val PREFS_CATSUL_SETTINGS_HORARIOS_CACHE_EXPIRES_AT = "catsul.settings.horariosCacheExpiresAt"
    const val PREFS_CATSUL_SETTINGS_HORARIOS_CACHE = "catsul.settings.horariosCache"

    const val PREFS_CENTRAL_SETTINGS_HORARIOS_VERSION = "central.settings.horariosVersion"
    const val PREFS_CENTRAL_SETTINGS_HORARIOS_CACHE_EXPIRES_AT = "central.settings.horariosCacheExpiresAt"
    const val PREFS_CENTRAL_SETTINGS_HORARIOS_CACHE = "central.settings.horariosCache"

    const val PREFS_CMT_SETTINGS_HORARIOS_VERSION = "cmt.settings.horariosVersion"
    const val PREFS_CMT_SETTINGS_HORARIOS_CACHE_EXPIRES_AT = "cmt.settings.horariosCacheExpiresAt"
    const val PREFS_CMT_SETTINGS_HORARIOS_CACHE = "cmt.settings.horariosCache"

    const val PREFS_GUAIBA_SETTINGS_HORARIOS_VERSION = "guaiba.settings.horariosVersion"
    const val PREFS_GUAIBA_SETTINGS_HORARIOS_CACHE_EXPIRES_AT = "guaiba.settings.horariosCacheExpiresAt"
    const val PREFS_GUAIBA_SETTINGS_HORARIOS_CACHE = "guaiba.settings.horariosCache"

    /**
     * sogil, soul and vicasa have only the cache expiry and cache pair, with no version key.
     */
    const val PREFS_SOGIL_SETTINGS_HORARIOS_CACHE_EXPIRES_AT = "sogil.settings.horariosCacheExpiresAt"
    const val PREFS_SOGIL_SETTINGS_HORARIOS_CACHE = "sogil.settings.horariosCache"

    const val PREFS_SOUL_SETTINGS_HORARIOS_CACHE_EXPIRES_AT = "soul.settings.horariosCacheExpiresAt"
    const val PREFS_SOUL_SETTINGS_HORARIOS_CACHE = "soul.settings.horariosCache"

    const val PREFS_TRANSCAL_SETTINGS_HORARIOS_CACHE_EXPIRES_AT = "transcal.settings.horariosCacheExpiresAt"
    const val PREFS_TRANSCAL_SETTINGS_HORARIOS_CACHE = "transcal.settings.horariosCache"
    /**
     * transcal repeats the expiry and cache pair for three more items: servicos, linhas and
     * trajetos.
     */
    const val PREFS_TRANSCAL_SETTINGS_SERVICOS_CACHE_EXPIRES_AT = "transcal.settings.servicosCacheExpiresAt"
    const val PREFS_TRANSCAL_SETTINGS_SERVICOS_CACHE = "transcal.settings.servicosCache"
    const val PREFS_TRANSCAL_SETTINGS_LINHAS_CACHE_EXPIRES_AT = "transcal.settings.linhasCacheExpiresAt"
    const val PREFS_TRANSCAL_SETTINGS_LINHAS_CACHE = "transcal.settings.linhasCache"
    const val PREFS_TRANSCAL_SETTINGS_TRAJETOS_CACHE_EXPIRES_AT = "transcal.settings.trajetosCacheExpiresAt"
    const val PREFS_TRANSCAL_SETTINGS_TRAJETOS_CACHE = "transcal.settings.trajetosCache"

    const val PREFS_VICASA_SETTINGS_HORARIOS_CACHE_EXPIRES_AT = "vicasa.settings.horariosCacheExpiresAt"
    const val PREFS_VICASA_SETTINGS_HORARIOS_CACHE = "vicasa.settings.horariosCache"

    const val PREFS_VIAMAO_SETTINGS_HORARIOS_VERSION = "viamao.settings.horariosVersion"
    const val PREFS_VIAMAO_SETTINGS_HORARIOS_CACHE_EXPIRES_AT = "viamao.settings.horariosCacheExpiresAt"
    const val PREFS_VIAMAO_SETTINGS_HORARIOS_CACHE = "viamao.settings.horariosCache"

    /**
     * A plain count of 15, set apart from the keys and codes above.
     */
    const val ITEMS_PER_AD = 15
}
