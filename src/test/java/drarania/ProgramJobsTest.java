package drarania;

import static drarania.ProgramHarness.command;
import static drarania.ProgramHarness.read;
import static drarania.ProgramHarness.status;
import static drarania.ProgramHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs that need the running program: one launch (connect on launch) against the
 * stand-ins, driven through the console. The steps run in order, as a user would take them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramJobsTest {
	static ProgramHarness h;
	static Process program;
	static int crashStatus;
	static String crashDump;
	static final String CA_LINE = "MIIBtestcertificateline";

	@BeforeAll
	static void start() throws Exception {
		h = new ProgramHarness("program");
		h.stubsUp();
		// these connects go over UDP: the TCP server's probe would pass where the UDP one can't
		// (job08 restarts both)
		ProgramHarness.killPidFile(new File(h.stubState, "openvpn-tcp.pid"));
		// job 12: a crash in the developer menu leaves the dump that the next start publishes
		crashStatus = h.run(ProgramHarness.java("drarania.CrashProbe"), null, "crash.out", 60);
		crashDump = read(new File(h.appData, "diagnostic.dump"));
		// job 19: the template the patcher reads at start
		Files.write(new File(h.appData, "drarania.ovpn.template").toPath(),
				("client\nremote a.example 1194\n<ca>\n" + CA_LINE + "\n</ca>\n").getBytes());
		// the first-start prompt of job 16 is a modal box; it is tested on its own
		new File(h.appData, "autolaunch.asked").createNewFile();
		program = h.launch("program.out", "--dont-open-startpage", "-N", "-A");
		assertTrue(waitFor(60, () -> status().contains("alive?=")), "console did not come up");
	}

	@AfterAll
	static void stop() throws Exception {
		if (h != null) {
			h.stopAll();
			h.stubsDown();
		}
	}

	static boolean alive() {
		return status().contains("alive?=true");
	}

	@Test
	@Order(1)
	void job01StartAndSecondStart() throws Exception {
		assertEquals("2.9.14ok\r\n", command("version"));
		assertTrue(new File(h.appData, "drarania.conf").exists());
		assertTrue(h.mainLog().contains("Drarania Client version"), "main log");
		Process second = h.launch("second.out", "--dont-open-startpage", "-N");
		assertTrue(second.waitFor(40, TimeUnit.SECONDS), "second start did not end");
		assertEquals(0, second.exitValue());
		assertTrue(program.isAlive());
	}

	@Test
	@Order(2)
	void job02Registration() throws Exception {
		assertTrue(waitFor(40, () -> new File(h.appData, "certificates/device_certificate.key").length() > 0),
				"certificate and key not fetched");
		assertTrue(read(new File(h.appData, "certificates/device_certificate.crt")).contains("BEGIN CERTIFICATE"));
		assertTrue(read(new File(h.stubState, "devices.json")).contains("\"platform\": \"desktop\""));
		assertTrue(waitFor(20, () -> h.mainLog().contains("Accountstate")), "tier not read");
	}

	@Test
	@Order(3)
	void job03ConnectOnLaunch() throws Exception {
		assertTrue(waitFor(120, ProgramJobsTest::alive), "not connected: " + status());
		assertTrue(read(new File(h.stubState, "openvpn.log")).contains("Peer Connection Initiated"));
		assertTrue(waitFor(20, () -> read(new File(h.appData, "events.log")).contains("newState=ALIVE")));
	}

	@Test
	@Order(4)
	void job13Console() throws Exception {
		assertTrue(command("threads").contains("CoreService"));
		assertTrue(command("nosuch").contains("unknown command: nosuch"));
		assertTrue(command("connection maybe").startsWith("invalid arguments"));
		assertTrue(command("show").endsWith("ok\r\n"));
		// invreset drops the live connection and connects again
		assertTrue(command("invreset").endsWith("ok\r\n"));
		assertTrue(waitFor(20, () -> !alive()), "invreset did not reset");
		assertTrue(waitFor(120, ProgramJobsTest::alive), "not connected again after invreset");
	}

	@Test
	@Order(6)
	void job15EventLogAndAnalytics() throws Exception {
		assertTrue(read(new File(h.appData, "events.log")).contains("STATE-CHANGED"));
		assertTrue(waitFor(20, () -> read(new File(h.stubState, "analytics.log")).contains("\"event\": \"ENABLED\"")));
	}

	@Test
	@Order(7)
	void job04Disconnect() throws Exception {
		Thread.sleep(3000); // as a user would: not within the last steps of the connect
		String log = h.mainLog();
		String marker = "management interface on port ";
		int at = log.lastIndexOf(marker) + marker.length();
		int port = Integer.parseInt(log.substring(at, log.indexOf('\n', at)).trim());
		assertTrue(command("connection false").contains("disconnecting..."));
		assertTrue(waitFor(20, () -> status().contains("disconnected?=true")));
		// openvpn, and with it its management interface, is gone
		assertTrue(waitFor(20, () -> {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
				return false;
			} catch (java.io.IOException e) {
				return true;
			}
		}));
		assertTrue(waitFor(20, () -> read(new File(h.stubState, "analytics.log")).contains("\"event\": \"DISABLED\"")));
	}

	@Test
	@Order(8)
	void job18TrayPopupFromConsole() throws Exception {
		assertEquals("ok\r\n", command("notify"));
		assertTrue(waitFor(10, () -> h.mainLog().contains("Requesting tray notification.")));
		assertTrue(command("threads").contains("main"), "UI thread stuck after the popup");
	}

	@Test
	@Order(9)
	void job19TemplatePatchedAtStart() {
		// the spawn file's name is random; the program logs it
		java.util.regex.Matcher m = Pattern.compile("spawn file (\\S+ca\\.crt)").matcher(h.mainLog());
		boolean found = false;
		while (m.find())
			found |= read(new File(m.group(1))).contains(CA_LINE);
		assertTrue(found);
	}

	@Test
	@Order(10)
	void job12CrashDumpPublishedAtNextStart() {
		assertEquals(2, crashStatus);
		assertTrue(crashDump.contains("NullPointerException"), crashDump);
		assertFalse(new File(h.appData, "diagnostic.dump").exists());
		assertTrue(read(new File(h.appData, "events.log")).contains("DIAGNOSTIC-DUMP"));
	}

	@Test
	@Order(11)
	void job13ShutdownCommandEndsProgram() throws Exception {
		command("shutdown");
		assertTrue(program.waitFor(30, TimeUnit.SECONDS), "program still running");
	}

	static String probe(String step) throws Exception {
		int rc = h.run(ProgramHarness.java("drarania.UiProbe", step), null, step + ".out", 120);
		String out = read(new File(ProgramHarness.PROJECT, "target/" + step + ".out"));
		assertEquals(0, rc, out);
		return out;
	}

	@Test
	@Order(12)
	void job11HideShowAndTrayQuitThroughTheExitDialog() throws Exception {
		String out = probe("window");
		assertTrue(out.contains("hidden=true") && out.contains("shown=true"), out);
		assertTrue(read(new File(h.appData, "drarania.conf")).contains("ui.warnOnExit=false"), "don't show again not saved");
	}

	@Test
	@Order(13)
	void job08BannerAndVpnTestItemFollowTheTier() throws Exception {
		File opened = ProgramHarness.fakeBrowser(h.home);
		String out = probe("banner");
		assertTrue(out.contains("banner=WAIT") && out.contains("polling"), out);
		// free: the banner and the VPN test item both open the pairing page
		assertTrue(waitFor(20, () -> read(opened).split("/pair\\?pt=").length == 3), read(opened));
		// the account turns premium: only this test writes a tier into the stand-in's device record
		h.stubsDown();
		File devices = new File(h.stubState, "devices.json");
		java.nio.file.Files.writeString(devices.toPath(), read(devices).replace("\"paired\": false", "\"paired\": false, \"tier\": \"premium\""));
		h.stubsUp();
		opened.delete();
		assertTrue(probe("banner").contains("banner=PREMIUM"));
		assertTrue(waitFor(20, () -> read(opened).contains("/account\n") && read(opened).contains("//vpntest.")),
				read(opened));
	}

	@Test
	@Order(14)
	void job06RecoveryOpensNoStartPageALaterConnectDoes() throws Exception {
		ProgramHarness.fakeBrowser(h.home);
		String out = probe("recovery");
		assertTrue(read(new File(h.appData, "events.log")).contains("OPENVPN-WILL-RECOVER"), "no recovery event");
		assertTrue(out.contains("recovered=true") && out.contains("enabled again=true"), out);
		// the connect on launch opened the start page, the recovery none, the user's connect one
		assertTrue(out.contains("pages after recovery=1") && out.contains("pages=2"), out);
	}

	@Test
	@Order(15)
	void job03ConnectOverTcp() throws Exception {
		File events = new File(h.appData, "events.log");
		events.delete();
		Files.writeString(new File(h.appData, "drarania.conf").toPath(), "\nsys.usetcp=true\n", StandardOpenOption.APPEND);
		h.launch("tcp.out", "--dont-open-startpage", "-N");
		// the protocol is TCP once openvpn reports "TCPv4_CLIENT link local"
		assertTrue(waitFor(120, () -> Pattern.compile("newState=ALIVE .*protocol=TCP").matcher(read(events)).find()),
				"not connected over TCP: " + status());
		assertTrue(h.mainLog().contains("as UDP is disabled"));
	}
}
