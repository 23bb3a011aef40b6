package com.solnonia.vtlib.signature

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Hosts the signature pad; the signature comes back to the caller as the result extra
 * [SignatureFragment.signatureResultKey].
 */
class SignatureActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, SignatureFragment.newInstance()).commit()
        }
    }
}
