/*
 * Manages a single connection named GPRS through an external shell script and the wvdial pid file.
 * connect and disconnect run bin/script.sh, relative to the working directory, with start-ppp or
 * stop-ppp and wait for it to exit. getConnectionState reports connected only when the pid in
 * /var/run/wvdial.pid names a process whose command line contains wvdial. An unreadable file or a
 * read error yields disconnected rather than an exception.
 */
package ru.torteza.ppp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

public class LinuxProcConnectionManager implements ConnectionManager {
	private final String[] names;
	private final Logger log = Logger.getLogger(ConnectionManager.class);

	public LinuxProcConnectionManager() {
		names = new String[] { "GPRS" };
	}

	public String[] getConnectionsList() throws RPCException, DialupException {
		return names;
	}

	public String[] getActiveConnectionsList() throws RPCException,
			DialupException {
		// Only the one name exists, so the list is either that name or empty.
		if (getConnectionState(names[0]) == Connection.STATE_CONNECT)
			return names;
		return new String[0];
	}

	public void connect(String name) throws RPCException, DialupException {
		checkName(name);
		try {
			Process p = Runtime.getRuntime().exec("./bin/script.sh start-ppp");
			p.waitFor();
		} catch (IOException e) {
			throw new DialupException("Error on starting ppp-connection", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that waitFor cleared when it threw, then wraps the
			// exception.
			Thread.currentThread().interrupt();
			throw new DialupException(e);
		}
	}

	public void disconnect(String name) throws RPCException, DialupException {
		checkName(name);
		// With a single connection, disconnecting it is the same as stopping ppp entirely.
		disconnectAll();
	}

	public void disconnectAll() throws RPCException, DialupException {
		try {
			Process p = Runtime.getRuntime().exec("./bin/script.sh stop-ppp");
			p.waitFor();
		} catch (IOException e) {
			throw new DialupException("Error on stopping ppp-connection", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DialupException(e);
		}
	}

	public int getConnectionState(String name) throws RPCException,
			DialupException {
		checkName(name);
		File f = new File("/var/run/wvdial.pid");
		if (!f.canRead()) {
			log.error("Can't read " + f.getAbsolutePath());
			return Connection.STATE_DISCONNECT;
		}
		try {
			String pidStr = readFile(f).trim();
			log.debug("pid: " + pidStr);
			// For pid 1234 this reads /proc/1234/cmdline. If the process has exited, canRead fails
			// and the result is disconnected.
			File proc = new File("/proc/" + pidStr + "/cmdline");
			if (!proc.canRead()) {
				log.error("Can't read " + proc.getAbsolutePath());
				return Connection.STATE_DISCONNECT;
			}
			String cmdline = readFile(proc).trim();
			log.debug("proc: " + proc);
			return cmdline.contains("wvdial") ? Connection.STATE_CONNECT
					: Connection.STATE_DISCONNECT;
		} catch (IOException ex) {
			log.error("Error on read file", ex);
			return Connection.STATE_DISCONNECT;
		}
	}

	private void checkName(String name) throws DialupException {
		if (name == null || name.isEmpty())
			throw new DialupException("Connection name is null or empty");
		// GPRS is the only name accepted, and any other name is rejected.
		if (!name.equals(names[0]))
			throw new DialupException("Connection name must be: " + names[0]);
	}

	private String readFile(File file) throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = br.readLine();
			// Only the first line is read. An empty file yields an empty string rather than null.
			return line == null ? "" : line;
		}
	}
}
