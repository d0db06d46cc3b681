/*
 * Checks a password against a minimum length and four character-class rules, giving a message for
 * the first rule it fails or null if it passes.
 */
package com.lornevel.app

object Pwd {
    private val LOWER = Regex("[a-z]")
    private val upper = Regex("[A-Z]")
    private val digit = Regex("\\d")
    private val symbol = Regex("[^A-Za-z0-9]")

    const val HINT: String = "至少 8 位，含小写、大写、数字、符号"

    /**
     * Rules are tried in order, so only the first failure is reported; for example, "abc" fails on
     * length before the letter checks run.
     */
    fun issue(pwd: String): String? = when {
        pwd.length < 8 -> "密码至少 8 位"
        !LOWER.containsMatchIn(pwd) -> "密码需包含小写字母"
        !upper.containsMatchIn(pwd) -> "密码需包含大写字母"
        !digit.containsMatchIn(pwd) -> "密码需包含数字"
        !symbol.containsMatchIn(pwd) -> "密码需包含符号（如 ! @ # ?）"
        else -> null
    }

    fun ok(pwd: String): Boolean = issue(pwd) == null
}
