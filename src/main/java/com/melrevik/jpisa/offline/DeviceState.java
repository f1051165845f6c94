/*
 * Static checks that the cache passes run before touching storage or the network; each call asks
 * the system afresh and keeps no state.
 */
package com.melrevik.jpisa.offline;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * What the device offers right now, for the screens' cache passes.
 */
public final class DeviceState {
	private DeviceState() {
	}

	/**
	 * True when the external storage, which holds the cache folder, is mounted for writing.
	 */
	public static boolean isStorageAvailable() {
		// Any other state, such as mounted read-only or removed, counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isNetworkAvailable() {
		try {
			// getNetworkInterfaces may return null when there are no interfaces, hence the null
			// check.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// isUp means only that the interface is enabled; it says nothing about reaching a
				// server.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
			// No interfaces can be listed: count as offline
		}
		return false;
	}
}
