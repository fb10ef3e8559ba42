// Stand-in for the DD-WRT router, a device: an SSH server on loopback that accepts the one user and
// password it is given, answers `help` with its commands, records `reboot` (nothing reboots) and
// answers any other command "not found" with exit code 127.
package ddwrt;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Router implements AutoCloseable {

	public final List<String> ran = new CopyOnWriteArrayList<>();
	private final SshServer server = SshServer.setUpDefaultServer();

	public Router(String user, String password, int port) throws IOException {
		server.setHost("127.0.0.1");
		server.setPort(port);
		// No key path is given, so each Router makes a new key kept only in memory; a replacement
		// on the same port presents a different key.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		server.setCommandFactory((channel, command) -> new RouterCommand(command));
		server.start();
	}

	public int port() {
		return server.getPort();
	}

	@Override
	public void close() throws IOException {
		server.stop(true);
	}

	private class RouterCommand implements Command {
		private final String command;
		private OutputStream out, err;
		private ExitCallback exit;

		RouterCommand(String command) {
			this.command = command;
		}

		@Override
		public void start(ChannelSession channel, Environment env) throws IOException {
			// Records every command, unknown ones included, before replying.
			ran.add(command);
			int status = 0;
			if (command.equals("help")) {
				out.write("Built-in commands:\n help reboot\n".getBytes(StandardCharsets.UTF_8));
			} else if (!command.equals("reboot")) {
				err.write(("sh: " + command + ": not found\n").getBytes(StandardCharsets.UTF_8));
				status = 127;
			}
			out.flush();
			err.flush();
			exit.onExit(status);
		}

		@Override
		public void destroy(ChannelSession channel) {
		}

		@Override
		public void setInputStream(InputStream in) {
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		@Override
		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}
	}
}
