/*
 * Groups numeric-string identifiers as companion constants, read as ContentID.NAME without needing
 * an instance.
 */
package br.com.garnovio.japassou.enums

class ContentID {
    companion object {
        const val ACTIVITY_OPEN = "1000"
        const val SHARE_CREATE = "2000"
        const val SHARE_FIND = "2100"
        const val ROUTE_CREATE = "3000"
        const val NOTIFICATION_CREATE = "4000"
    }
}
