package br.com.garnovio.japassou.util.iab

/** The products the stand-in [IabHelper] was asked about; it never holds a purchase. */
class Inventory internal constructor() {
    private val skuMap = mutableMapOf<String, SkuDetails>()

    internal fun addSkuDetails(details: SkuDetails) {
        skuMap[details.sku] = details
    }

    // Throws NoSuchElementException for a SKU that was not asked for.
    fun getSkuDetails(sku: String): SkuDetails = skuMap.getValue(sku)

    fun hasPurchase(sku: String) = false
}
