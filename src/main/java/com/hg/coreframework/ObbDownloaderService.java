package com.hg.coreframework;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The downloader service that ExpansionFileBrigeActivity starts. It hands the app's public key
 * and its salt on to the downloader's licence check.
 */
public final class ObbDownloaderService extends DownloaderService
{
	private static final byte[] SALT = new byte[] {
		12, -42, 77, 3, -101, 58, 90, -7, 33, 64, -18, 111, -5, 29, 84, -66, 2, 47, -93, 120
	};
	
	@Override
	public String getPublicKey() {
		return ExpansionFileManager.getPublicKey();
	}
	
	@Override
	public byte[] getSALT() {
		return SALT;
	}
}
