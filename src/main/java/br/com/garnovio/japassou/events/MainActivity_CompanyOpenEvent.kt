package br.com.garnovio.japassou.events

/**
 * MainActivity_CompanyOpenEvent
 *
 * Event to open another company's activity
 */
class MainActivity_CompanyOpenEvent (var arg : Any, var view : Any,)
