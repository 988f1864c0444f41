package br.com.garnovio.japassou.util.iab

/**
 * Details of one product of the stand-in [IabHelper], made from its SKU ("<package>.<product id>"):
 * title and description are the product id; the price is the id's last number read as cents
 * ("comum_480" costs "R$ 4,80"); an id without a number has no price.
 */
class SkuDetails internal constructor(val sku: String, packageName: String) {
    val type = "inapp"
    val title = sku.removePrefix("$packageName.")
    val description = title
    val price = Regex("\\d+").findAll(title).lastOrNull()?.value?.toLong()
        ?.let { "R$ %d,%02d".format(it / 100, it % 100) } ?: ""
}
