/*
 * Checks the coroutine loaders for points, points title, member, member levels and agent login
 * against the backend data. The data is keyed by endpoint name and then by id. A Caller switches
 * the points and member features on or off, and the loaders return null or false when a feature is
 * off, an entry is missing or false, the id is 75999, or the server has stopped.
 */
package com.norvovia.viewmodel

import com.norvovia.TestBackend
import kotlinx.coroutines.runBlocking
import model.IntegralInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class LoadersTest {
    /**
     * u2 has no memberLevels entry, and its agentLogin is false, which the backend answers as a
     * failure.
     */
    private val backend = TestBackend(
        """{"integral": {"u1": {"name": "积分", "value": 320}, "u2": {"value": 7}},
            "member": {"u1": {"name": "黄金会员", "level": 3}, "75999": {"level": 1}},
            "memberLevels": {"u1": {"level": 5}},
            "integralBasic": {"12": {"title": "积分商城"}},
            "agentLogin": {"u1": true, "u2": false}}"""
    )

    /**
     * Stubs UserSession so that each test can turn the points or member feature off on its own.
     */
    private class Caller(val integral: Boolean = true, val member: Boolean = true) : UserSession {
        override fun isIntegralEnabled() = integral
        override fun isMemberEnabled() = member
    }

    @After
    fun tearDown() = backend.server.stop()

    @Test
    fun integralLoadersGiveTheBackendsDataOrNull() = runBlocking {
        assertEquals(IntegralInfo("积分", 320), LoadIntegralCoroutine(Caller(), "u1").load())
        assertEquals(7L, LoadIntegralCoroutine(Caller(), "u2").load()!!.value)
        // u3 has no integral entry, so the loader gives null instead of throwing.
        assertNull(LoadIntegralCoroutine(Caller(), "u3").load())
        assertNull(LoadIntegralCoroutine(Caller(integral = false), "u1").load())
        assertEquals("积分商城", LoadIntegralTitleCoroutine(Caller(), "12").load())
        assertNull(LoadIntegralTitleCoroutine(Caller(integral = false), "12").load())
        // The request log shows that the title loader asks for shop 12 by its zbId query.
        assertTrue(backend.server.requests.last().endsWith("integralBasic?zbId=12"))
    }

    @Test
    fun memberLoadersSkipId75999AndAFeatureThatIsOff() = runBlocking {
        assertEquals(IntegralInfo("黄金会员", level = 3), LoadMemberCoroutine(Caller(), "u1").load())
        assertEquals(5, LoadMemberLevelsCoroutine(Caller(), "u1").load()!!.level)
        // The request count is saved here so the test can show that the next three loads never
        // reach the server.
        val asked = backend.server.requests.size
        assertNull(LoadMemberCoroutine(Caller(), "75999").load())
        assertNull(LoadMemberLevelsCoroutine(Caller(), "75999").load())
        assertNull(LoadMemberCoroutine(Caller(member = false), "u1").load())
        assertEquals(asked, backend.server.requests.size)
        // u2 has no memberLevels entry, so the backend reports a failure and the loader gives
        // null.
        assertNull(LoadMemberLevelsCoroutine(Caller(), "u2").load())
    }

    @Test
    fun agentLoginIsTrueOnlyForASuccessAndLoadersGiveNothingWhenTheBackendIsDown() = runBlocking {
        assertTrue(LoadAgentLoginStateCoroutine("u1").load())
        assertFalse(LoadAgentLoginStateCoroutine("u2").load())
        backend.server.stop()
        // Once the server has stopped, the call fails and the loader returns false rather than
        // throwing.
        assertFalse(LoadAgentLoginStateCoroutine("u1").load())
        assertNull(LoadIntegralCoroutine(Caller(), "u1").load())
    }
}
