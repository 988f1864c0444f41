package br.com.garnovio.japassou.util

import android.content.Context
import com.google.android.flexbox.FlexboxLayoutManager

/**
 * The FlexboxLayoutManager the filter panels lay their chips out with.
 */
class FlexboxLayoutManagerWrapper(context: Context) : FlexboxLayoutManager(context)
