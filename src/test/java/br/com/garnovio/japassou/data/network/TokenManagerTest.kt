package br.com.garnovio.japassou.data.network

import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // TokenManager needs no more than a context
class TokenManagerTest {
    @Test
    fun savedTokensComeBackAndDeletedOnesAreEmpty() {
        TokenManager.init(RuntimeEnvironment.getApplication())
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
