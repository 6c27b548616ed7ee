/*
 * Binds one connection name to a ConnectionManager and forwards connect, disconnect and state
 * queries to that manager under the name. getStateAsStr turns a state code into text from the
 * package's messages bundle.
 */
package ru.torteza.ppp;

import java.util.ResourceBundle;

public class BaseConnection implements Connection {
	/**
	 * Loaded once per class; if the bundle is absent, getBundle throws and class initialization
	 * fails.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(Connection.class.getPackage().getName()+".messages");
	private final String name;
	private final ConnectionManager manager;
	/**
	 * Both arguments are required, and a null fails at construction rather than at the first
	 * forwarded call.
	 */
	public BaseConnection(String name,ConnectionManager manager) {
		if(name==null)
			throw new NullPointerException("Name is null");
		if(manager==null)
			throw new NullPointerException("ConnectionManager is null");
		this.name = name;
		this.manager= manager;
	}
	public String getName() {
		return name;
	}

	public void connect() throws RPCException, DialupException {
		manager.connect(name);
	}

	public void disconnect() throws RPCException, DialupException {
		manager.disconnect(name);
	}

	public int getState() throws RPCException, DialupException {
		return manager.getConnectionState(name);
	}
	
	public String getStateAsStr(int state){
		try{
		// Looks up the key state.<n>. Any failure, such as a missing key, returns the key itself,
		// so state 2 with no entry yields state.2.
		return bundle.getString("state."+state);
		}catch (Throwable t) {
			return "state."+state;
		}
	}

}
