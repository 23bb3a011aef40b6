package com.solnonia.hvat.commandalkon

import android.os.Bundle
import android.widget.TextView
import com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences
import com.solnonia.vtlib.R
import com.solnonia.vtlib.util.VtActivity

/**
 * The Command Alkon tile's screen: tells whether the integration lets the driver log out.
 */
class CmdMainActivity : VtActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.setText(if (CommandAlkonPreferences.getInstance(this).appState.isLogoutAllowed) R.string.command_alkon
                     else R.string.you_cannot_logout_while_assigned_work_order)
        setContentView(text)
    }
}
