/*
 * Holds an OpenVPN username and password as character arrays so they can be zeroed after use.
 * Callers reach them through use or useAndClear, which both check that neither is empty and then
 * pass fresh String copies to the block.
 */
package com.garlelio.vpnplugin.openvpn

class OpenVpnCredentials(username: String, password: String) {
    internal val usernameChars: CharArray = username.toCharArray()
    internal val passwordChars: CharArray = password.toCharArray()

    fun requireValid() {
        require(usernameChars.isNotEmpty()) { "OpenVPN用户名不能为空" }
        require(passwordChars.isNotEmpty()) { "OpenVPN密码不能为空" }
    }

    /**
     * Leaves the arrays intact, so the same credentials can be used again until clear is called.
     */
    fun <T> use(block: (username: String, password: String) -> T): T {
        requireValid()
        return block(String(usernameChars), String(passwordChars))
    }

    // Wipes the stored characters even when the block throws.
    fun <T> useAndClear(block: (username: String, password: String) -> T): T {
        try {
            requireValid()
            return block(String(usernameChars), String(passwordChars))
        } finally {
            clear()
        }
    }

    fun clear() {
        usernameChars.fill('\u0000')
        passwordChars.fill('\u0000')
    }

    internal val isCleared: Boolean
        get() = usernameChars.all { it == '\u0000' } && passwordChars.all { it == '\u0000' }

    override fun toString(): String = "OpenVpnCredentials(***)"
}
