package br.com.garnovio.japassou.data.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    @Test
    fun savedTokensComeBackAndDeletedOnesAreEmpty() {
        // JPApplication.onCreate has initialised TokenManager on the app's preferences.
        TokenManager.save(Tokens().apply { accessToken = "a1"; refreshToken = "r1" })
        TokenManager.retrieve().let {
            assertEquals("a1", it.accessToken)
            assertEquals("r1", it.refreshToken)
        }
        TokenManager.delete()
        TokenManager.retrieve().let {
            assertEquals("", it.accessToken)
            assertEquals("", it.refreshToken)
        }
    }
}
