/*
 * Checks email shape using trimming, a 254-character cap, exactly one @, a regex, and a
 * letters-only final label.
 */
package com.garrotec.assistant.data

/** 常见邮箱格式校验 */
object EmailCheck {
    private val pattern = Regex(
        """^[A-Za-z0-9._%+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\.[A-Za-z]{2,}$""",
    )

    fun isValid(email: String): Boolean {
        val s = email.trim()
        if (s.isEmpty() || s.length > 254) return false
        if (s.count { it == '@' } != 1) return false
        if (!pattern.matches(s)) return false
        val tld = s.substringAfterLast('.')
        return tld.length >= 2 && tld.all { it.isLetter() }
    }

    /**
     * Returns an empty string on success; otherwise it returns the prompt for the first check that
     * fails.
     */
    fun hint(email: String): String {
        if (email.isBlank()) return "请输入邮箱"
        if (!email.contains("@")) return "邮箱要包含 @"
        if (!isValid(email)) return "邮箱格式不对，例如 name@example.com"
        return ""
    }
}
