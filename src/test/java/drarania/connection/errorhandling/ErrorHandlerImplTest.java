/*
 * ErrorHandlerImpl.create() gives a handler whose findError maps an openvpn output line to an
 * ErrorEntry, which holds a code and a message key. code() turns a missing match into 0. The tests
 * check one line for each of codes 1 to 6, and check that lines outside the patterns, and null,
 * give no entry.
 */
package drarania.connection.errorhandling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Job 5: openvpn's error lines mapped to the codes the failure dialog shows. */
class ErrorHandlerImplTest {
	final ErrorHandlerImpl handler = ErrorHandlerImpl.create();

	/**
	 * 0 stands for no match, so the assertions compare plain ints.
	 */
	int code(String line) {
		ErrorEntry e = handler.findError(line);
		return e == null ? 0 : e.getCode();
	}

	@Test
	void openVpnLinesMapToTheirCodes() {
		assertEquals(1, code("Tue Jan 1 10:00:00 2013 Proxy requires authentication"));
		// Text around the phrase still matches, and both TAP adapter names map to code 2.
		assertEquals(2, code("x All TAP-Win32 adapters on this system are currently in use. y"));
		assertEquals(2, code("All TAP-Windows adapters on this system are currently in use."));
		assertEquals(3, code("ERROR: Cannot allocate TUN/TAP dev dynamically"));
		assertEquals(4, code("RESOLVE: failed to parse/resolve route for host"));
		assertEquals(5, code("TCP port read timeout expired: Operation now in progress"));
		assertEquals(6, code("HTTP proxy returned bad status"));
		// The message is a translation key that callers pass to the Localizer, not text shown as
		// it is.
		assertEquals("error.proxy.badstatus", handler.findError("HTTP proxy returned bad status").getMessage());
	}

	@Test
	void otherLinesMatchNothing() {
		// A null line gives null rather than throwing.
		assertNull(handler.findError(null));
		assertNull(handler.findError("Initialization Sequence Completed"));
		// the proxy pattern has no trailing wildcard: more text after it stops the match
		assertNull(handler.findError("Proxy requires authentication (basic)"));
	}
}
