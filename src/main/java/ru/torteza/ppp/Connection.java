/*
 * Declares a named dial-up connection and its three state codes: 0 connected, 1 disconnected and 2
 * connecting. getState returns one of these codes, and getStateAsStr renders it as text.
 */
package ru.torteza.ppp;

public interface Connection {

	public static final int STATE_CONNECT = 0;

	public static final int STATE_DISCONNECT = 1;

	public static final int STATE_CONNECTING = 2;

	public String getName();

	public void connect() throws RPCException, DialupException;

	public void disconnect() throws RPCException, DialupException;

	public int getState() throws RPCException, DialupException;

	public String getStateAsStr(int state);
}
