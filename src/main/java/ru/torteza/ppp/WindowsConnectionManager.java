/*
 * Implements connection management on Windows through native methods in ppp.dll. The static
 * initializer loads that library from a subfolder of java.library.path named after the JVM's bit
 * width. Names cross the native boundary as cp1251 byte arrays: they are encoded before each
 * native call, and the arrays from the list methods are decoded back. If cp1251 is unsupported,
 * both directions fall back to the platform default charset.
 */
package ru.torteza.ppp;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class WindowsConnectionManager implements ConnectionManager {


	static{
		// sun.arch.data.model gives the JVM's bit width, so a 64-bit JVM loads
		// <java.library.path>/64/ppp.dll. If loading fails, System.load throws and the class
		// cannot initialize.
		String archDataModel = System.getProperty("sun.arch.data.model");
		System.load(System.getProperty("java.library.path") + File.separator
				+ archDataModel + File.separator + "ppp.dll");
	}

	public String[] getConnectionsList() throws RPCException, DialupException {
		byte[][] result = getConnectionsListNative();
		// A null array from native code is passed on as null rather than as an empty array.
		if (result == null)
			return null;
		String[] res = new String[result.length];
		for (int i = 0; i < result.length; i++) {
			try {
				// Each entry is decoded separately, so an encoding failure affects only the
				// charset used, never the number of entries.
				res[i] = new String(result[i], "cp1251");
			} catch (UnsupportedEncodingException e) {
				res[i] = new String(result[i]);
			}
		}
		return res;
	}

	public String[] getActiveConnectionsList() throws RPCException,
			DialupException {
		byte[][] result = getActiveConnectionsListNative();
		// Null is passed through here as well, matching getConnectionsList.
		if (result == null)
			return null;
		String[] res = new String[result.length];
		for (int i = 0; i < result.length; i++) {
			try {
				res[i] = new String(result[i], "cp1251");
			} catch (UnsupportedEncodingException e) {
				res[i] = new String(result[i]);
			}
		}
		return res;
	}

	public void connect(String name) throws RPCException, DialupException {
		checkName(name);
		byte[] bytes;
		try {
			bytes = name.getBytes("cp1251");
		} catch (Exception e) {
			bytes = name.getBytes();
		}
		connectNative(bytes);
	}

	public void disconnect(String name) throws RPCException, DialupException {
		checkName(name);
		byte[] bytes;
		try {
			bytes = name.getBytes("cp1251");
		} catch (Exception e) {
			bytes = name.getBytes();
		}
		disconnectNative(bytes);
	}

	public void disconnectAll() throws RPCException, DialupException {
		// No name is needed, so no encoding or name check is done.
		disconnectAllNative();
	}

	public int getConnectionState(String name) throws RPCException, DialupException {
		checkName(name);
		byte[] bytes;
		try {
			bytes = name.getBytes("cp1251");
		} catch (Exception e) {
			bytes = name.getBytes();
		}
		// The native side returns the state code directly.
		return getConnectionStateNative(bytes);
	}

	private void checkName(String name) throws DialupException {
		if (name == null || name.isEmpty())
			throw new DialupException("Connection name is not set");
	}

	/**
	 * These native methods are implemented in ppp.dll, and the declared exceptions can only be
	 * raised from that native code.
	 */
	private native byte[][] getConnectionsListNative() throws RPCException,
			DialupException;

	private native byte[][] getActiveConnectionsListNative()
			throws RPCException, DialupException;

	private native void connectNative(byte[] name) throws RPCException,
			DialupException;

	private native void disconnectNative(byte[] name) throws RPCException,
			DialupException;

	private native void disconnectAllNative() throws RPCException,
			DialupException;

	private native int getConnectionStateNative(byte[] name)
			throws RPCException, DialupException;

	/**
	 * Reports the current thread's interrupt flag without clearing it.
	 */
	private boolean isInterrupt() {
		return Thread.currentThread().isInterrupted();
	}
}
