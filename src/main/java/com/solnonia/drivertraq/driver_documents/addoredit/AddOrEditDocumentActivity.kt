/*
 * An activity that puts the add-or-edit document fragment into its content, built from the
 * intent's media URI, document id and fuel-receipt flag. Missing extras arrive as null, -1 and
 * false.
 */
package com.solnonia.drivertraq.driver_documents.addoredit

import android.net.Uri
import android.os.Bundle
import com.solnonia.vtlib.util.VtActivity

/**
 * Hosts the document editor: a new document from the photo at EXTRA_MEDIA_URI, or the document
 * EXTRA_DAILY_DOCUMENT_ID.
 */
class AddOrEditDocumentActivity : VtActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only adds the fragment when none is there yet, so a re-created activity keeps the
        // restored fragment instead of stacking a second.
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            val fragment = AddOrEditDocumentFragment.newInstance(
                    intent.getParcelableExtra<Uri>("EXTRA_MEDIA_URI"),
                    intent.getLongExtra("EXTRA_DAILY_DOCUMENT_ID", -1L),
                    intent.getBooleanExtra("EXTRA_IS_FUEL_RECEIPT", false))
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }
}
