package br.com.garnovio.japassou.util.iab

/** A purchase made through the stand-in [IabHelper] (only ever after a test's approveNextPurchase). */
class Purchase internal constructor(val sku: String)
