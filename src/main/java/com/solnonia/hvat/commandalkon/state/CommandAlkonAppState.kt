package com.solnonia.hvat.commandalkon.state

/**
 * The Command Alkon integration's state as far as this app uses it: whether the driver may log
 * out (not while a work order is assigned).
 */
class CommandAlkonAppState(val isLogoutAllowed: Boolean)
