package com.solnonia.vtlib.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.StartMainActivity

/**
 * The licence agreement shown before the first log-in. Accepting it is remembered and leads to the
 * log-in screen; declining closes the app.
 */
class EulaActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)
        findViewById<TextView>(R.id.eulaTextTv)!!.setText(R.string.eula_text)
        findViewById<View>(R.id.eulaAcceptBtn)!!.setOnClickListener {
            VtApplication.instance.appComponent.devicePrefs.setEulaAccepted(true)
            startActivity(Intent(this, StartMainActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.eulaDeclineBtn)!!.setOnClickListener { finish() }
    }
}
