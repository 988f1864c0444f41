// Stand-in for play-services-maps' stroke pattern items PatternItem, Dash, Dot and Gap (see
// SupportMapFragment.kt), with the real public length fields.
package com.google.android.gms.maps.model

open class PatternItem internal constructor()

class Dash(@JvmField val length: Float) : PatternItem()

class Dot : PatternItem()

class Gap(@JvmField val length: Float) : PatternItem()
