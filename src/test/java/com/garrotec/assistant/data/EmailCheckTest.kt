/*
 * Checks which addresses EmailCheck.isValid accepts and which hint each kind of bad input gets.
 */
package com.garrotec.assistant.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmailCheckTest {
    @Test
    fun validAddressesPassAndBadOnesGetTheirHint() {
        // Surrounding spaces still pass, so input is trimmed before it is checked.
        assertTrue(EmailCheck.isValid(" bird.egg+1@mail.example.cn "))
        listOf("a@b", "a@@b.cn", "a@b.c", "a@-b.cn", "a@b.c0m", "a b@c.cn").forEach { assertFalse(it, EmailCheck.isValid(it)) }
        // An empty hint means the address is accepted.
        assertEquals("", EmailCheck.hint("bird@example.com"))
        assertEquals("请输入邮箱", EmailCheck.hint("  "))
        assertEquals("邮箱要包含 @", EmailCheck.hint("bird.example.com"))
        assertEquals("邮箱格式不对，例如 name@example.com", EmailCheck.hint("bird@example"))
    }
}
