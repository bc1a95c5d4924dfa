/*
 * Checks which entries of a ConfigList count, built by hand from DomainConfig and
 * SingleAddressConfig entries. The entries are given TXT records, resolved and connectable
 * addresses, and a tested state. requiresAuth() and the remote lines from toString() depend on
 * those states, and the tests vary them. Only the last case touches the network, probing a local
 * socket that never answers.
 */
package drarania.connection.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Which servers of a list count: eligibility after testing, the auth decision, the remotes. */
class ConfigListTest {
	/**
	 * Builds a port 1194 UDP domain entry. A null set leaves those addresses unset.
	 */
	static DomainConfig domain(String name, String txt, Set<String> resolved, Set<String> connectable) {
		DomainConfig d = new DomainConfig(name, 1194, Protocol.UDP);
		d.parseTxtRecord(txt);
		d.setAddresses(resolved);
		d.setConnectableAddresses(connectable);
		return d;
	}

	@Test
	void txtRecordAuthIsReadFromJsonOrBase64() {
		assertTrue(domain("a", "{\"Auth\":\"true\"}", null, null).requiresAuth());
		String encoded = Base64.getEncoder().encodeToString("{\"Auth\":true}".getBytes());
		assertTrue(domain("a", encoded, null, null).requiresAuth());
		assertFalse(domain("a", "not json", null, null).requiresAuth());
		assertFalse(domain("a", "{\"Other\":1}", null, null).requiresAuth());
	}

	@Test
	void untestedListLetsTheFirstEntryDecideAuth() {
		// No entry is tested yet, so the first entry, which needs auth, decides.
		ConfigList list = new ConfigList();
		list.add(domain("auth.example", "{\"Auth\":\"true\"}", null, null));
		list.add(new SingleAddressConfig("10.0.0.1", 1194, Protocol.UDP));
		assertTrue(list.requiresAuth());
		// once tested, an entry that resolved nothing is passed over for one that resolves
		list.add(new SingleAddressConfig("10.0.0.2", 1194, Protocol.UDP));
		SingleAddressConfig tested = new SingleAddressConfig("10.0.0.3", 1194, Protocol.UDP);
		tested.markTested(true);
		list.add(tested);
		// Adding a tested entry without Auth turns the result to false.
		assertFalse(list.requiresAuth());
	}

	@Test
	void connectedEntriesWinAndOnlyThoseOfTheSameAuthAreWritten() {
		ConfigList list = new ConfigList();
		// Three entries: resolved but not connectable and without auth; tested and connectable
		// with auth; connectable with no Auth key. The list needs auth, and only the second
		// entry's address is written as a remote.
		list.add(domain("resolved.example", "{\"Auth\":\"false\"}", Collections.singleton("10.1.1.1"), null));
		DomainConfig open = domain("open.example", "{\"Auth\":\"true\"}", Collections.singleton("10.2.2.2"),
				Collections.singleton("10.2.2.2"));
		open.markTested(true);
		list.add(open);
		list.add(domain("other.example", "{}", Collections.singleton("10.3.3.3"), Collections.singleton("10.3.3.3")));
		assertTrue(list.requiresAuth());
		String remotes = list.toString();
		assertTrue(remotes.contains("remote 10.2.2.2 1194 udp"), remotes);
		assertFalse(remotes.contains("10.1.1.1"), "resolved but not connected");
		assertFalse(remotes.contains("10.3.3.3"), "connected, but without auth");
		// isIpAddress is a static check that tells a literal address from a host name.
		assertTrue(ConfigList.isIpAddress("10.0.0.1"));
		assertFalse(ConfigList.isIpAddress("vpn.example"));
	}

	@Test
	void anEntryMarkedInvalidIsLeftOut() {
		ConfigList list = new ConfigList();
		// This entry is marked as failing its test, so it drops out. The next entry, without Auth,
		// then decides both the auth result and the remotes.
		DomainConfig failed = domain("failed.example", "{\"Auth\":\"true\"}", Collections.singleton("10.4.4.4"), null);
		failed.markTested(false);
		list.add(failed);
		list.add(domain("next.example", "{}", Collections.singleton("10.5.5.5"), null));
		assertFalse(list.requiresAuth());
		String remotes = list.toString();
		assertTrue(remotes.contains("remote 10.5.5.5 1194 udp") && !remotes.contains("10.4.4.4"), remotes);
	}

	@Test
	void tcpProbeOfAListenerThatNeverAnswersEnds() throws Exception {
		// the system accepts the connection; nothing is ever sent back
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SingleAddressConfig tcp = new SingleAddressConfig("127.0.0.1", silent.getLocalPort(), Protocol.TCP);
			// test() must return false within 30 seconds; assertTimeoutPreemptively aborts it if
			// it blocks longer.
			assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30), tcp::test));
		}
	}
}
