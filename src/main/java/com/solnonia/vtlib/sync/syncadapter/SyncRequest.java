/*
 * Describes one requested sync: its account and object type, sync type and priority, an optional
 * server object type, and the backoff and cancel-on-error flags, all fixed through the nested
 * Builder. Only startTime and extended change after build, and SyncRequestManager's timeout check
 * and receiver set them. Equality and hashing use only the account and object type, so
 * SyncRequestManager treats a second request for the same pair as a duplicate.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;

import com.solnonia.vtlib.sync.model.ObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager.SyncPriority;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class SyncRequest {
	private final SyncType requestType;
	private final SyncPriority priority;
	private final ObjectType objectType;
	private final ObjectType serverObjectType;
	private final Account account;
	/**
	 * Null until the first timeout check sees the request; the timeout is measured from then, not
	 * from build time.
	 */
	private DateTime startTime;
	private final boolean ignoreBackoff;
	private final boolean cancelOnError;
	/**
	 * Becomes true once a sync-starting broadcast arrives for this request, which moves it from
	 * the 20-second timeout to the 5-minute timeout.
	 */
	private boolean extended;

	public static final class Builder {
		private SyncType requestType;
		private SyncPriority priority;
		private ObjectType objectType;
		private ObjectType serverObjectType;
		public Account account;
		private boolean ignoreBackoff;
		private boolean cancelOnError;

		public final SyncType getRequestType() {
			return this.requestType;
		}

		public final SyncPriority getPriority() {
			return this.priority;
		}

		public final ObjectType getObjectType() {
			return this.objectType;
		}

		public final ObjectType getServerObjectType() {
			return this.serverObjectType;
		}

		public final Account getAccount() {
			return this.account;
		}

		public final boolean isIgnoreBackoff() {
			return this.ignoreBackoff;
		}

		public final Builder setRequestType(SyncType syncType) {
			this.requestType = syncType;
			return this;
		}

		public final Builder setAccount(Account account) {
			this.account = account;
			return this;
		}

		public final Builder setObjectType(ObjectType objectType) {
			this.objectType = objectType;
			return this;
		}

		public final Builder setPriority(SyncPriority syncPriority) {
			this.priority = syncPriority;
			return this;
		}

		public final Builder setServerObjectType(ObjectType objectType) {
			this.serverObjectType = objectType;
			return this;
		}

		public final Builder setIgnoreBackoff(boolean z) {
			this.ignoreBackoff = z;
			return this;
		}

		/** The sync stops at the first object type that fails. */
		public final Builder setCancelOnError(boolean cancelOnError) {
			this.cancelOnError = cancelOnError;
			return this;
		}

		/**
		 * The ALL default is overwritten by the objectType argument, so passing null leaves
		 * objectType null.
		 */
		public Builder(Account account, ObjectType objectType) {
			this.requestType = SyncType.INCREMENTAL_SYNC;
			this.priority = SyncPriority.SYNC_NORMAL;
			this.objectType = ObjectType.ALL;
			this.account = account;
			this.objectType = objectType;
		}

		/**
		 * Defaults: incremental sync, normal priority, all object types, no account, no server
		 * object type, and both flags false.
		 */
		public Builder() {
			this.requestType = SyncType.INCREMENTAL_SYNC;
			this.priority = SyncPriority.SYNC_NORMAL;
			this.objectType = ObjectType.ALL;
		}

		public final SyncRequest build() {
			return new SyncRequest(this);
		}
	}

	public final SyncType getRequestType() {
		return this.requestType;
	}

	public final SyncPriority getPriority() {
		return this.priority;
	}

	public final ObjectType getObjectType() {
		return this.objectType;
	}

	public final ObjectType getServerObjectType() {
		return this.serverObjectType;
	}

	public final Account getAccount() {
		return this.account;
	}

	public final void setStartTime(DateTime dateTime) {
		this.startTime = dateTime;
	}

	public final DateTime getStartTime() {
		return this.startTime;
	}

	public final boolean isIgnoreBackoff() {
		return this.ignoreBackoff;
	}

	public final boolean isCancelOnError() {
		return this.cancelOnError;
	}

	public final boolean isExtended() {
		return this.extended;
	}

	public final void setExtended(boolean z) {
		this.extended = z;
	}

	@Override
	public boolean equals(Object obj) {
		boolean z = obj instanceof SyncRequest;
		boolean z2 = false;
		if (!z) {
			return false;
		}
		if (obj == (SyncRequest) this) {
			return true;
		}
		SyncRequest syncRequest = (SyncRequest) obj;
		// Type, priority, flags and server object type are ignored, so two requests with different
		// sync types for the same account and object type compare equal.
		if (Intrinsics.areEqual(this.account, syncRequest.account) && this.objectType == syncRequest.objectType) {
			z2 = true;
		}
		return z2;
	}

	@Override
	public int hashCode() {
		int hashCode = 17;
		// Calls hashCode on account and objectType directly, so both must be non-null here.
		int hashCode2 = (hashCode * 31) + this.account.hashCode();
		return (hashCode2 * 31) + this.objectType.hashCode();
	}

	private SyncRequest(Builder builder) {
		this.requestType = builder.getRequestType();
		this.priority = builder.getPriority();
		this.objectType = builder.getObjectType();
		this.serverObjectType = builder.getServerObjectType();
		this.account = builder.getAccount();
		this.ignoreBackoff = builder.isIgnoreBackoff();
		this.cancelOnError = builder.cancelOnError;
	}
}
