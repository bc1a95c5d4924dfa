package drarania;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-ins (stubs/up) for a home folder of its own, runs the program as
 * a subprocess in it, talks to its console on 127.0.0.1:7600 and stops everything (stubs/down).
 */
public final class ProgramHarness {
	public static final File PROJECT = new File(System.getProperty("user.dir"));
	public final File home;
	public final File appData;
	public final File stubState;
	private final List<Process> started = new ArrayList<Process>();

	public ProgramHarness(String name) throws IOException {
		home = new File(PROJECT, "target/" + name + "-home");
		stubState = new File(PROJECT, "target/" + name + "-stubs");
		deleteTree(home);
		appData = new File(home, ".drarania");
		appData.mkdirs();
	}

	public static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	private ProcessBuilder builder(List<String> cmd, Map<String, String> env, String log) {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(PROJECT);
		pb.environment().put("HOME", home.getPath());
		pb.environment().put("STUBS_STATE", stubState.getPath());
		if (env != null)
			pb.environment().putAll(env);
		pb.redirectErrorStream(true).redirectOutput(new File(PROJECT, "target/" + log));
		return pb;
	}

	/** Runs stubs/up and fails when it fails. */
	public void stubsUp() throws Exception {
		int rc = run(Arrays.asList("stubs/up"), null, "stubs-up.out", 120);
		if (rc != 0)
			throw new IllegalStateException("stubs/up failed: " + read(new File(PROJECT, "target/stubs-up.out")));
	}

	public void stubsDown() throws Exception {
		run(Arrays.asList("stubs/down"), null, "stubs-down.out", 30);
	}

	/** Runs a command to its end; returns the exit status. */
	public int run(List<String> cmd, Map<String, String> env, String log, int seconds) throws Exception {
		Process p = builder(cmd, env, log).start();
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return -1;
		}
		return p.exitValue();
	}

	/** The java command running a class of the test class path in this home folder. */
	public static List<String> java(String mainClass, String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.base/sun.net.dns=ALL-UNNAMED",
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=8480",
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** Starts the program with the options; output goes to target/LOG. */
	public Process launch(String log, String... options) throws IOException {
		Process p = builder(java("drarania.Drarania", options), null, log).start();
		started.add(p);
		return p;
	}

	/** Stops the programs this harness started, politely first. */
	public void stopAll() throws Exception {
		for (Process p : started) {
			if (!p.isAlive())
				continue;
			try {
				command("shutdown");
			} catch (IOException e) {
				// console gone
			}
			if (!p.waitFor(20, TimeUnit.SECONDS)) {
				p.descendants().forEach(ProcessHandle::destroyForcibly);
				p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		}
		killPidFile(new File(appData, "openvpn.pid"));
	}

	public static void killPidFile(File pidFile) throws IOException {
		if (pidFile.exists()) {
			String pid = read(pidFile).trim();
			if (!pid.isEmpty())
				ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
		}
	}

	/** Sends one console command and gives its output, without the closing prompt. */
	public static String command(String line) throws IOException {
		Socket s = new Socket("127.0.0.1", 7600);
		try {
			s.setSoTimeout(20000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			readUntilPrompt(in);
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String reply = readUntilPrompt(in);
			out.write("exit\n".getBytes(StandardCharsets.UTF_8));
			return reply;
		} finally {
			s.close();
		}
	}

	private static String readUntilPrompt(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (!(sb.toString().equals("> ") || sb.toString().endsWith("\n> "))) {
			int c = in.read();
			if (c < 0)
				throw new IOException("console closed after: " + sb);
			sb.append((char) c);
		}
		return sb.substring(0, sb.length() - 2);
	}

	public static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(250);
		}
		return condition.getAsBoolean();
	}

	public static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Makes a recording script the web browser of the desktop (GIO, which SWT's Program.launch
	 * asks) for a home folder; gives the file that collects the opened addresses, one a line.
	 */
	public static File fakeBrowser(File home) throws IOException {
		File record = new File(home, "opened-urls"), apps = new File(home, ".local/share/applications");
		apps.mkdirs();
		new File(home, ".config").mkdirs();
		Files.write(new File(home, ".config/mimeapps.list").toPath(), ("[Default Applications]\n"
				+ "x-scheme-handler/http=rec.desktop\nx-scheme-handler/https=rec.desktop\n").getBytes());
		Files.write(new File(apps, "rec.desktop").toPath(), ("[Desktop Entry]\nType=Application\nName=rec\n"
				+ "Exec=sh -c 'echo \"$1\" >> " + record + "' rec %u\n").getBytes());
		record.delete();
		return record;
	}

	/** The main log (drarania-*.log) of the app data folder, all of them joined. */
	public String mainLog() {
		StringBuilder sb = new StringBuilder();
		File[] logs = appData.listFiles((d, n) -> n.startsWith("drarania") && n.endsWith(".log"));
		if (logs != null)
			for (File f : logs)
				sb.append(read(f));
		return sb.toString();
	}

	/** The console's connection status as "key?=value" text. */
	public static String status() {
		try {
			return command("connection");
		} catch (IOException e) {
			return "";
		}
	}
}
