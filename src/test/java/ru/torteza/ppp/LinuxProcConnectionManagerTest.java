/*
 * Tests LinuxProcConnectionManager, which runs ./bin/script.sh. Only the single name GPRS is
 * offered, and connect reports Connected as soon as it returns, with no polling. Any other name,
 * including the empty one, raises DialupException on connect and on state queries.
 */
package ru.torteza.ppp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Runs ./bin/script.sh with the wvdial stand-in first on PATH. */
public class LinuxProcConnectionManagerTest {
	private final ConnectionManager manager = new LinuxProcConnectionManager();

	@Test
	public void connectsAndDisconnectsGprs() throws Exception {
		assertArrayEquals(new String[] { "GPRS" }, manager.getConnectionsList());
		manager.connect("GPRS");
		assertEquals(Connection.STATE_CONNECT, manager.getConnectionState("GPRS"));
		assertArrayEquals(new String[] { "GPRS" }, manager.getActiveConnectionsList());
		manager.disconnectAll();
		assertEquals(Connection.STATE_DISCONNECT, manager.getConnectionState("GPRS"));
		assertArrayEquals(new String[0], manager.getActiveConnectionsList());
	}

	@Test
	public void refusesOtherNames() {
		assertThrows(DialupException.class, () -> manager.connect("Other"));
		assertThrows(DialupException.class, () -> manager.connect(""));
		assertThrows(DialupException.class, () -> manager.getConnectionState("Other"));
	}
}
