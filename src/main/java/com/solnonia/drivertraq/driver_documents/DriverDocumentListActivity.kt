package com.solnonia.drivertraq.driver_documents

import android.os.Bundle
import com.solnonia.vtlib.util.VtActivity

/**
 * Hosts the list of the driver's documents, or of fuel receipts when started with
 * EXTRA_IS_FUEL_RECEIPT.
 */
class DriverDocumentListActivity : VtActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            val isFuelReceipt = intent.getBooleanExtra("EXTRA_IS_FUEL_RECEIPT", false)
            supportFragmentManager.beginTransaction().add(android.R.id.content, DriverDocumentFragment.newInstance(isFuelReceipt)).commit()
        }
    }
}
