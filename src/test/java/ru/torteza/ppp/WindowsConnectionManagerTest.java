/*
 * Tests WindowsConnectionManager through ppp.dll on a phonebook with two entries. Connect returns
 * only once dialing has completed, so states are asserted without polling. A failure surfaces as a
 * DialupException whose message is the RAS error text.
 */
package ru.torteza.ppp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;

/** Runs ppp.dll built against the RAS stand-in, on the phonebook stubs/ras/rasphone.pbk. */
public class WindowsConnectionManagerTest {
	private final ConnectionManager manager = new WindowsConnectionManager();

	@After
	public void hangUp() throws Exception {
		// Clears any interrupt flag left by a test so that disconnectAll runs normally. That
		// leaves no entry active for the next test.
		Thread.interrupted();
		manager.disconnectAll();
	}

	@Test
	public void dialsAndHangsUpEntries() throws Exception {
		assertArrayEquals(new String[] { "MTS", "Beeline" }, manager.getConnectionsList());
		manager.connect("MTS");
		assertEquals(Connection.STATE_CONNECT, manager.getConnectionState("MTS"));
		assertArrayEquals(new String[] { "MTS" }, manager.getActiveConnectionsList());
		manager.disconnect("MTS");
		assertEquals(Connection.STATE_DISCONNECT, manager.getConnectionState("MTS"));
		manager.connect("MTS");
		manager.connect("Beeline");
		assertArrayEquals(new String[] { "MTS", "Beeline" }, manager.getActiveConnectionsList());
		manager.disconnectAll();
		assertArrayEquals(new String[0], manager.getActiveConnectionsList());
	}

	@Test
	public void failsWithRasErrorsAndOnInterrupt() throws Exception {
		DialupException e = assertThrows(DialupException.class, () -> manager.connect("Unknown"));
		assertEquals("The system could not find the phone book entry for this connection.", e.getMessage());
		assertThrows(DialupException.class, () -> manager.connect(""));
		// Hanging up an entry that is not active is refused.
		assertThrows(DialupException.class, () -> manager.disconnect("MTS"));
		// With the flag set, connect must abort with DialupException and leave the entry
		// disconnected; the flag is cleared again after the test.
		Thread.currentThread().interrupt();
		assertThrows(DialupException.class, () -> manager.connect("MTS"));
		assertEquals(Connection.STATE_DISCONNECT, manager.getConnectionState("MTS"));
	}
}
