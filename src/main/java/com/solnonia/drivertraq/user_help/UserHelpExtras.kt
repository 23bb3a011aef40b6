package com.solnonia.drivertraq.user_help

/**
 * The extra that carries the help page address to [UserHelpActivity].
 */
object UserHelpExtras {
    @JvmStatic
    fun getUrlKey(): String = HelpFragment.argHelpPageUrl
}
