package stubs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The tests' handle on the stand-in servers of stubs/ (started by the build): their admin switches
 * and the inbox where they keep what they received.
 */
public final class Stubs {
	private Stubs() {
	}

	/** Calls an admin switch, e.g. "reset" or "add_statuses?count=3", and answers its reply. */
	public static String admin(String command) throws Exception {
		try (InputStream in = new URL("http://api.t.sina.com.cn/admin/" + command).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** What the servers received of one kind (receive_file, rev_event, device, rev_usedata, feedback). */
	public static File[] inbox(String kind) {
		File[] files = new File("stubs/inbox/" + kind).listFiles();
		return files == null ? new File[0] : files;
	}
}
