// Stand-in for AppIntro's com.github.paolorotolo.appintro.ISlidePolicy: a slide that may keep the user from
// leaving it.
package com.github.paolorotolo.appintro

interface ISlidePolicy {
    fun isPolicyRespected(): Boolean
    fun onUserIllegallyRequestedNextPage()
}
