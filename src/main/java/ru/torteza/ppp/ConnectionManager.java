/*
 * Declares the platform operations on dial-up connections, each addressed by connection name.
 * Every method may fail with RPCException or DialupException, and getConnectionState reports the
 * Connection state codes.
 */
package ru.torteza.ppp;

public interface ConnectionManager {

	public String[] getConnectionsList() throws RPCException, DialupException;
	public String[] getActiveConnectionsList() throws RPCException, DialupException;
	public void connect(String name)throws RPCException, DialupException;
	public void disconnect(String name)  throws RPCException, DialupException;
	public void disconnectAll()  throws RPCException, DialupException;
	public int getConnectionState(String name) throws RPCException, DialupException;
	
}
