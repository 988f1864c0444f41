package br.com.garnovio.japassou.util.iab

/** Result of a billing operation of the stand-in [IabHelper]: 0 is success. */
class IabResult(val response: Int, val message: String) {
    val isSuccess: Boolean
        get() = response == IabHelper.BILLING_RESPONSE_RESULT_OK

    val isFailure: Boolean
        get() = !isSuccess
}
