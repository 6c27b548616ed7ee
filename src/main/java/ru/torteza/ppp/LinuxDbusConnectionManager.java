/*
 * Drives the GSM connections held by the system NetworkManager over D-Bus, naming each connection
 * by its id setting. Each public call first runs dBusConnect, directly or, for disconnectAll,
 * through the calls it makes. That step opens the shared system bus once and rebuilds the
 * uuid-to-id map of gsm settings, and every name is resolved through that map. State comes from
 * the ActiveConnections property. connect activates a setting on a device that lists it, and
 * disconnect deactivates the matching active connection. On a D-Bus failure the bus is closed and
 * nulled so that the next call reopens it, and the error is rethrown as DialupException.
 */
package ru.torteza.ppp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.freedesktop.DBus;
import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusInterfaceName;
import org.freedesktop.dbus.DBusMemberName;
import org.freedesktop.dbus.Path;
import org.freedesktop.dbus.UInt32;
import org.freedesktop.dbus.Variant;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;

public class LinuxDbusConnectionManager implements ConnectionManager {

	private static final String NetworkManager = "org.freedesktop.NetworkManager";
	private static final String ActiveConnection = "org.freedesktop.NetworkManager.Connection.Active";
	private static final String Devices = "org.freedesktop.NetworkManager.Device";

	private static final String GSM = "gsm";

	private static final String NetworkManager_Path = "/org/freedesktop/NetworkManager";
	private static final String Settings_Path = "/org/freedesktop/NetworkManager/Settings";

	/**
	 * Null until the first dBusConnect and again after any D-Bus failure. It is shared by all
	 * calls on this instance.
	 */
	private DBusConnection dbusConnection;
	/**
	 * Maps uuid to id in ListConnections order. Each call reads it afresh.
	 * Settings with equal ids give duplicate names.
	 */
	private Map<String, String> ids = new LinkedHashMap<String, String>();

	public String[] getConnectionsList() throws RPCException, DialupException {
		try {
			// Must run before reading ids, since it fills the map.
			dBusConnect();
			return ids.values().toArray(new String[ids.size()]);
		} catch (DBusException | DBusExecutionException e) {
			dBusDisconnect();
			throw new DialupException(e);
		}
	}

	public String[] getActiveConnectionsList() throws RPCException,
			DialupException {
		try {
			dBusConnect();
			List<String> result = new LinkedList<String>();
			DBus.Properties property = dbusConnection.getRemoteObject(
					NetworkManager, NetworkManager_Path, DBus.Properties.class);
			List<Path> allActive = property.Get(NetworkManager,
					"ActiveConnections");
			// Each active connection's Connection property points to its settings object. Only
			// those of type gsm are reported, under the id looked up from the active connection's
			// Uuid.
			for (Path path : allActive) {
				DBus.Properties info = dbusConnection.getRemoteObject(
						NetworkManager, path.toString(), DBus.Properties.class);
				Path connPath = info.Get(ActiveConnection, "Connection");
				Map<String, Map<String, Variant>> settings = dbusConnection
						.getRemoteObject(NetworkManager, connPath.toString(), Connection.class)
						.getSettings();
				String type = (String) settings.get("connection").get("type").getValue();
				if (GSM.equals(type))
					result.add(ids.get(info.Get(ActiveConnection, "Uuid")));
			}
			return result.toArray(new String[result.size()]);
		} catch (DBusException | DBusExecutionException e) {
			dBusDisconnect();
			throw new DialupException(e);
		}
	}

	public void connect(String name) throws RPCException, DialupException {
		checkName(name);
		try {
			dBusConnect();
			// The package's Connection is fully qualified because the nested D-Bus Connection
			// interface shadows it. Connections that are activating or activated are left alone,
			// so only STATE_DISCONNECT, which includes not being active at all, goes on to
			// activation.
			if (getConnectionState(name) != ru.torteza.ppp.Connection.STATE_DISCONNECT)
				return;
			Settings settings = dbusConnection.getRemoteObject(NetworkManager, Settings_Path, Settings.class);
			// Walks the settings again to find the object path of a setting whose uuid maps to the
			// requested id. When ids repeat, the first matching setting that some device offers is
			// used.
			for (Path setting_path : settings.getListConnections()) {
				Connection conn = dbusConnection.getRemoteObject(
						NetworkManager, setting_path.toString(), Connection.class);
				Map<String, Variant> info = conn.getSettings().get("connection");
				if (info.get("uuid") != null) {
					String id = ids.get(info.get("uuid").getValue());

					if (id == null || !name.equals(id))
						continue;

					// The first NetworkManager is the bus-name constant and the second is the
					// nested proxy type.
					NetworkManager nm = dbusConnection
							.getRemoteObject(NetworkManager,
									NetworkManager_Path, NetworkManager.class);
					// activate on the first device that offers this connection
					for (Path device : nm.getDevices()) {
						DBus.Properties property = dbusConnection
								.getRemoteObject(NetworkManager,
										device.toString(), DBus.Properties.class);
						List<Path> availableConnections = property
								.Get(Devices, "AvailableConnections");
						for (Path ac : availableConnections) {
							if (ac.toString().equals(setting_path.toString())) {
								// Path / means no specific object. The returned active-connection
								// path is ignored.
								nm.connect(ac, device, new Path("/"));
								return;
							}
						}
					}
				}
			}
			// Reached when no setting with this id is offered by any device, so a configured but
			// unavailable connection also reports not found.
			throw new DialupException("Connection '" + name + "' is not found");
		} catch (DBusException | DBusExecutionException e) {
			dBusDisconnect();
			throw new DialupException(e);
		}
	}

	public void disconnect(String name) throws RPCException, DialupException {
		checkName(name);
		try {
			dBusConnect();
			DBus.Properties property = dbusConnection.getRemoteObject(
					NetworkManager, NetworkManager_Path, DBus.Properties.class);
			List<Path> allActive = property.Get(NetworkManager,
					"ActiveConnections");
			for (Path path : allActive) {
				DBus.Properties info = dbusConnection.getRemoteObject(
						NetworkManager, path.toString(), DBus.Properties.class);
				// Matches by mapping the active connection's Uuid back to an id. Only the first
				// active connection with that id is deactivated.
				if (name.equals(ids.get(info.Get(ActiveConnection, "Uuid")))) {
					NetworkManager nm = dbusConnection
							.getRemoteObject(NetworkManager,
									NetworkManager_Path, NetworkManager.class);
					nm.disconnect(path);
					return;
				}

			}
			// Not found also covers a connection that is configured but not currently active.
			throw new DialupException("Connection '" + name + "' is not found");
		} catch (DBusException | DBusExecutionException e) {
			dBusDisconnect();
			throw new DialupException(e);
		}
	}

	public void disconnectAll() throws RPCException, DialupException {
		// Each name triggers its own disconnect, which refreshes the map and rescans
		// ActiveConnections. The first failure stops the remaining disconnects.
		for (String conn : getActiveConnectionsList()) {
			disconnect(conn);
		}
	}

	public int getConnectionState(String name) throws RPCException,
			DialupException {
		checkName(name);
		try {
			dBusConnect();
			DBus.Properties property = dbusConnection.getRemoteObject(
					NetworkManager, NetworkManager_Path, DBus.Properties.class);
			List<Path> allActive = property.Get(NetworkManager,
					"ActiveConnections");
			for (Path path : allActive) {
				DBus.Properties info = dbusConnection.getRemoteObject(
						NetworkManager, path.toString(), DBus.Properties.class);
				if (name.equals(ids.get(info.Get(ActiveConnection, "Uuid")))) {
					// NetworkManager active connection state: 1 - activating, 2 - activated
					UInt32 st = info.Get(ActiveConnection, "State");
					// Any other value maps to STATE_DISCONNECT. For example, State 2 yields
					// STATE_CONNECT (0), and State 1 yields STATE_CONNECTING (2).
					if (st.intValue() == 1)
						return ru.torteza.ppp.Connection.STATE_CONNECTING;
					else if (st.intValue() == 2)
						return ru.torteza.ppp.Connection.STATE_CONNECT;
					else
						return ru.torteza.ppp.Connection.STATE_DISCONNECT;
				}
			}
			// A name that is not among the active connections counts as disconnected, including a
			// name that matches no setting.
			return ru.torteza.ppp.Connection.STATE_DISCONNECT;
		} catch (DBusException | DBusExecutionException e) {
			dBusDisconnect();
			throw new DialupException(e);
		}
	}

	private void checkName(String name) throws DialupException {
		if (name == null || name.isEmpty())
			throw new DialupException("Connection name is null or empty");
	}

	/**
	 * Lazily opens the shared system bus and reads the gsm uuid-to-id map afresh.
	 */
	private void dBusConnect() throws DBusException {
		if (dbusConnection == null) {
			dbusConnection = DBusConnection.getConnection(DBusConnection.SYSTEM);
		}
		// The map is cleared before refilling, so removed or renamed settings drop out. If a
		// remote call below fails, the map stays partly filled until the next call.
		ids.clear();
		Settings settings = dbusConnection.getRemoteObject(NetworkManager, Settings_Path, Settings.class);
		for (Path path : settings.getListConnections()) {
			Connection conn = dbusConnection.getRemoteObject(
					NetworkManager, path.toString(), Connection.class);
			Map<String, Variant> info = conn.getSettings().get("connection");
			// Only gsm settings are kept, so connections of other types cannot be named through
			// any public method.
			if (GSM.equals(info.get("type").getValue()))
				ids.put((String) info.get("uuid").getValue(), (String) info.get("id").getValue());
		}
	}

	/**
	 * Nulling the field makes the next dBusConnect obtain the bus connection again.
	 */
	private void dBusDisconnect() {
		if (dbusConnection != null) {
			dbusConnection.disconnect();
			dbusConnection = null;
		}
	}
	
	/**
	 * Proxy for methods on the NetworkManager root object. DBusMemberName maps each Java name to
	 * its D-Bus member.
	 */
	@DBusInterfaceName("org.freedesktop.NetworkManager")
	private interface NetworkManager extends DBusInterface {

		@DBusMemberName("DeactivateConnection")
		public void disconnect(Path activeConnection);

		@DBusMemberName("ActivateConnection")
		public Path connect(Path connection, Path device, Path specificObject);

		@DBusMemberName("GetDevices")
		public List<Path> getDevices();
	}

	/**
	 * Proxy for one settings object. GetSettings returns groups such as connection, each mapping
	 * keys like type, uuid and id to variants.
	 */
	@DBusInterfaceName("org.freedesktop.NetworkManager.Settings.Connection")
	public interface Connection extends DBusInterface {
		@DBusMemberName("GetSettings")
		Map<String, Map<String, Variant>> getSettings();
	}

	/**
	 * Proxy for the settings service; ListConnections gives the object path of each stored
	 * connection.
	 */
	@DBusInterfaceName("org.freedesktop.NetworkManager.Settings")
	public interface Settings extends DBusInterface {
		@DBusMemberName("ListConnections")
		List<Path> getListConnections();
	}
	
}
