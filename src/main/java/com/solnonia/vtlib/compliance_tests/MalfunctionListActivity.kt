package com.solnonia.vtlib.compliance_tests

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.solnonia.vtlib.app.VtApplication

/**
 * Hosts the malfunction (or diagnostic) list for the selected vehicle; the list finishes this
 * activity when it closes.
 */
class MalfunctionListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val isMalfunction = intent.getBooleanExtra(malfunctionFlagExtra, true)
            val assetId = VtApplication.userSessionManager(this).selectedAssetId ?: 0L
            MalfunctionListDialog.newInstance(assetId, isMalfunction).show(supportFragmentManager, "MalfunctionListDialog")
        }
    }

    companion object {
        val malfunctionFlagExtra = "EXTRA_IS_MALFUNCTION"
        val eventIdExtra = "EXTRA_EVENT_ID"
    }
}
