/*
 * Holds one search outcome in final fields: whether a device answered, whether the search was
 * cancelled, and the device's address.
 */
package com.ralmenix.android.esptouch;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {

	private final boolean mIsSuc;
	private final boolean mIsCancelled;
	private final InetAddress mInetAddress;

	/**
	 * EsptouchTask passes a null address whenever isSuc is false.
	 */
	public EsptouchResult(boolean isSuc, boolean isCancelled, InetAddress inetAddress) {
		this.mIsSuc = isSuc;
		this.mIsCancelled = isCancelled;
		this.mInetAddress = inetAddress;
	}

	@Override
	public boolean isSuc() {
		return mIsSuc;
	}

	@Override
	public boolean isCancelled() {
		return mIsCancelled;
	}

	@Override
	public InetAddress getInetAddress() {
		return mInetAddress;
	}

}
