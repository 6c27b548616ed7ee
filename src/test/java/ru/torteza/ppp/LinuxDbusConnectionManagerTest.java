package ru.torteza.ppp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the NetworkManager stand-in on its own system bus, with the keyfiles in stubs/connections. */
public class LinuxDbusConnectionManagerTest {
	private static Process networkManager;
	private final ConnectionManager manager = new LinuxDbusConnectionManager();

	@BeforeClass
	public static void startNetworkManager() throws Exception {
		networkManager = new ProcessBuilder("stubs/networkmanager", "stubs/connections")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The stand-in prints the bus address once it serves.
		new BufferedReader(new InputStreamReader(networkManager.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopNetworkManager() throws Exception {
		networkManager.destroy();
		networkManager.waitFor();
	}

	@Test
	public void activatesAndDeactivatesGsmConnections() throws Exception {
		assertArrayEquals(new String[] { "MTS", "Beeline" }, manager.getConnectionsList());
		manager.connect("MTS");
		assertEquals(Connection.STATE_CONNECTING, manager.getConnectionState("MTS"));
		for (int i = 0; i < 100 && manager.getConnectionState("MTS") != Connection.STATE_CONNECT; i++)
			Thread.sleep(100);
		assertEquals(Connection.STATE_CONNECT, manager.getConnectionState("MTS"));
		assertArrayEquals(new String[] { "MTS" }, manager.getActiveConnectionsList());
		manager.disconnect("MTS");
		assertEquals(Connection.STATE_DISCONNECT, manager.getConnectionState("MTS"));
		manager.connect("MTS");
		manager.connect("Beeline");
		manager.disconnectAll();
		assertArrayEquals(new String[0], manager.getActiveConnectionsList());
	}

	@Test
	public void refusesUnknownEmptyAndNonGsmNames() {
		assertThrows(DialupException.class, () -> manager.connect("Unknown"));
		assertThrows(DialupException.class, () -> manager.connect(""));
		assertThrows(DialupException.class, () -> manager.connect("Office"));
		assertThrows(DialupException.class, () -> manager.disconnect("Beeline"));
	}
}
