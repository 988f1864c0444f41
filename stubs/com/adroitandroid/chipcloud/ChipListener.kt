// Stand-in for ChipCloud's com.adroitandroid.chipcloud.ChipListener: told when the user selects or deselects a chip.
package com.adroitandroid.chipcloud

interface ChipListener {
    fun chipSelected(index: Int)
    fun chipDeselected(index: Int)
}
