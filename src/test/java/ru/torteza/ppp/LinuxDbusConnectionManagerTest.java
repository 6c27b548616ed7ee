/*
 * Tests LinuxDbusConnectionManager against a process started from stubs/networkmanager, which
 * reads connection keyfiles copied into a temporary folder. Class-level setup copies the keyfiles
 * and starts that process once, and class-level teardown stops it. Tests therefore share one
 * process and the state of its connections. Each test gets a new manager instance.
 */
package ru.torteza.ppp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs against the NetworkManager stand-in on its own system bus, with a copy of the keyfiles in stubs/connections. */
public class LinuxDbusConnectionManagerTest {
	@ClassRule
	public static TemporaryFolder connections = new TemporaryFolder();
	private static Process networkManager;
	private final ConnectionManager manager = new LinuxDbusConnectionManager();

	@BeforeClass
	public static void startNetworkManager() throws Exception {
		for (File keyfile : new File("stubs/connections").listFiles())
			Files.copy(keyfile.toPath(), new File(connections.getRoot(), keyfile.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		// The keyfile folder is the process's only argument, and its error output goes to the
		// test's own.
		networkManager = new ProcessBuilder("stubs/networkmanager", connections.getRoot().getPath())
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
		// Activation here finishes after connect returns, so the state is polled every 100 ms for
		// at most 100 tries, about ten seconds.
		for (int i = 0; i < 100 && manager.getConnectionState("MTS") != Connection.STATE_CONNECT; i++)
			Thread.sleep(100);
		assertEquals(Connection.STATE_CONNECT, manager.getConnectionState("MTS"));
		assertArrayEquals(new String[] { "MTS" }, manager.getActiveConnectionsList());
		// A null name must fail as a DialupException, not as another exception type.
		assertThrows(DialupException.class, () -> manager.disconnect(null));
		manager.disconnect("MTS");
		assertEquals(Connection.STATE_DISCONNECT, manager.getConnectionState("MTS"));
		manager.connect("MTS");
		manager.connect("Beeline");
		manager.disconnectAll();
		assertArrayEquals(new String[0], manager.getActiveConnectionsList());
		// A connection added after the first call is named too.
		Files.write(new File(connections.getRoot(), "4-megafon.nmconnection").toPath(),
				"[connection]\nid=MegaFon\nuuid=5a3b9d27-c8e1-4f60-a2d4-7e1b0c9f8a04\ntype=gsm\n".getBytes());
		// This keyfile appears only after the list was first read, so connect has to look the name
		// up again instead of relying on an earlier result.
		manager.connect("MegaFon");
		assertArrayEquals(new String[] { "MegaFon" }, manager.getActiveConnectionsList());
		manager.disconnect("MegaFon");
	}

	@Test
	public void reconnectsAfterTheBusRestarts() throws Exception {
		manager.getConnectionsList();
		// The teardown is reused mid-test to kill the bus service, so the next call must fail. The
		// restart then shows that the same manager instance recovers without being rebuilt.
		stopNetworkManager();
		assertThrows(DialupException.class, manager::getConnectionsList);
		startNetworkManager();
		assertEquals(Connection.STATE_DISCONNECT, manager.getConnectionState("MTS"));
	}

	@Test
	public void refusesUnknownEmptyAndNonGsmNames() {
		assertThrows(DialupException.class, () -> manager.connect("Unknown"));
		assertThrows(DialupException.class, () -> manager.connect(""));
		// This name exists among the keyfiles but is expected to be refused, as the test name
		// says, for not being a GSM connection.
		assertThrows(DialupException.class, () -> manager.connect("Office"));
		// Disconnecting a connection that is not active is refused.
		assertThrows(DialupException.class, () -> manager.disconnect("Beeline"));
	}
}
