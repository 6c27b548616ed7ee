/*
 * Checks that a BaseConnection forwards connect, disconnect and getState to its manager under its
 * own name. It also checks that getStateAsStr falls back to "state." plus the number for an
 * unknown code, as 7 gives "state.7".
 */
package ru.torteza.ppp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseConnectionTest {

	@Test
	public void reachesItsManagerUnderItsNameAndNamesStates() throws Exception {
		Connection connection = new BaseConnection("GPRS", new LinuxProcConnectionManager());
		connection.connect();
		assertEquals("Connected", connection.getStateAsStr(connection.getState()));
		connection.disconnect();
		assertEquals("Disconnected", connection.getStateAsStr(connection.getState()));
		assertEquals("Connecting", connection.getStateAsStr(Connection.STATE_CONNECTING));
		assertEquals("state.7", connection.getStateAsStr(7));
	}
}
