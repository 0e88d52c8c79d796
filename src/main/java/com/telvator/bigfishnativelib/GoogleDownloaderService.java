/*
 * Download service for the expansion file, whose licence key comes from a static field that other
 * code fills in.
 */
package com.telvator.bigfishnativelib;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The game's download service for its expansion file. The downloader library checks the game's
 * licence with the public key that SideloaderView sets before a download begins.
 */
public class GoogleDownloaderService extends DownloaderService
{
	/**
	 * Null until assigned; getPublicKey returns whatever value was last stored here.
	 */
	public static String BASE64_PUBLIC_KEY;

	@Override
	public String getPublicKey()
	{
		return BASE64_PUBLIC_KEY;
	}
}
