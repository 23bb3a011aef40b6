package com.solnonia.vtlib.sync.model

import org.joda.time.DateTime

/** One sync pass as SyncAdapter reads it from the request extras. */
class SyncRequest(val syncType: SyncType, val objectType: ObjectType, val payload: String, val timestamp: DateTime)
