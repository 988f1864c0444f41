// Stand-in for play-services-maps' line caps Cap, RoundCap and SquareCap (see SupportMapFragment.kt).
package com.google.android.gms.maps.model

open class Cap internal constructor()

class RoundCap : Cap()

class SquareCap : Cap()
