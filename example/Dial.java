/*
 * Builds a dialup manager from the first argument and runs each later argument as a command
 * against it, in order. Commands that take a name read the next argument through ++i, which also
 * moves the loop past it.
 */
import java.util.Arrays;

import ru.torteza.ppp.BaseConnection;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.DialupException;
import ru.torteza.ppp.LinuxDbusConnectionManager;
import ru.torteza.ppp.LinuxProcConnectionManager;
import ru.torteza.ppp.WindowsConnectionManager;

/**
 * Usage: Dial dbus|proc|windows COMMAND...; the commands, run in order: list, active, connect NAME,
 * disconnect NAME, disconnect-all, state NAME.
 */
public class Dial {
	public static void main(String[] args) throws Exception {
		// Any first argument other than "dbus" or "proc" selects the Windows manager.
		ConnectionManager manager = args[0].equals("dbus") ? new LinuxDbusConnectionManager()
				: args[0].equals("proc") ? new LinuxProcConnectionManager() : new WindowsConnectionManager();
		for (int i = 1; i < args.length; i++) {
			String command = args[i];
			try {
				if (command.equals("list"))
					System.out.println("list: " + Arrays.toString(manager.getConnectionsList()));
				else if (command.equals("active"))
					System.out.println("active: " + Arrays.toString(manager.getActiveConnectionsList()));
				else if (command.equals("disconnect-all"))
					manager.disconnectAll();
				else if (command.equals("connect"))
					manager.connect(args[++i]);
				else if (command.equals("disconnect"))
					manager.disconnect(args[++i]);
				else if (command.equals("state")) {
					// The name is wrapped in a BaseConnection bound to this manager, so "proc
					// connect GPRS state GPRS" prints that connection's state as text.
					BaseConnection connection = new BaseConnection(args[++i], manager);
					System.out.println("state " + connection.getName() + ": "
							+ connection.getStateAsStr(connection.getState()));
				} else
					System.out.println("unknown command: " + command);
			} catch (DialupException e) {
				// Only DialupException is caught, so a failed command is reported and the loop
				// goes on to the next one.
				System.out.println(command + ": " + e);
			}
		}
		// The D-Bus library leaves threads running.
		System.exit(0);
	}
}
