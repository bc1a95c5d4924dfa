/*
 * Runs the web API client against an in-process HTTP server on a loopback port, which answers
 * every path with whatever the answer and status fields hold. Setup points the shared
 * configuration singleton's web API and pairing URLs at that server and restores the old values
 * afterwards, so later tests see the original configuration. Each test sets answer, and sometimes
 * status, before the call it checks.
 */
package drarania.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import drarania.AccountState;
import drarania.config.ConfigurationManager;
import drarania.webapi.errors.RequestException;

/** Account tier rules (jobs 2 and 8) and the web API's answer checks, against a local server. */
class AccountTierTest {
	final ConfigurationManager config = ConfigurationManager.getInstance();
	HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these fields, while the test thread
	 * writes them.
	 */
	volatile String answer;
	volatile int status = 200;
	String before, pairing;
	DraraniaWebApiV2 api;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the API URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = answer.getBytes();
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		before = config.getWebApiUrl();
		pairing = config.getPairingUrl();
		config.setProperty("web.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
		config.setProperty("account.pairing.base.url", "http://pair.example/p");
		Constructor<DraraniaWebApiV2> c = DraraniaWebApiV2.class.getDeclaredConstructor(String.class, String.class,
				String.class);
		c.setAccessible(true);
		// The client's three-string constructor is not public, so reflection is used to build it.
		api = c.newInstance("client-1", "account", "pw");
	}

	@AfterEach
	void stop() {
		config.setProperty("web.api.url", before);
		config.setProperty("account.pairing.base.url", pairing);
		server.stop(0);
	}

	AccountState tier(String json) throws Exception {
		answer = json;
		return api.getAccountTier();
	}

	@Test
	void tierFollowsPremiumThenPairingThenCredit() throws Exception {
		assertEquals(AccountState.PREMIUM, tier("{\"success\":true,\"tier\":\"premium\",\"is_paired\":false,\"has_credit\":false}"));
		assertEquals(AccountState.UNPAIRED, tier("{\"success\":true,\"tier\":\"free\",\"has_credit\":true}"));
		// Once the account is paired and not premium, has_credit alone chooses between UPGRADEABLE
		// and FREE.
		assertEquals(AccountState.UPGRADEABLE, tier("{\"success\":true,\"is_paired\":true,\"has_credit\":true}"));
		assertEquals(AccountState.FREE, tier("{\"success\":true,\"is_paired\":true,\"has_credit\":false}"));
		// without has_credit, days_remaining decides
		assertEquals(AccountState.UPGRADEABLE, tier("{\"success\":true,\"is_paired\":true,\"days_remaining\":0}"));
		// Without has_credit, a negative days_remaining gives FREE, while zero gives UPGRADEABLE.
		assertEquals(AccountState.FREE, tier("{\"success\":true,\"is_paired\":true,\"days_remaining\":-1}"));
	}

	@Test
	void job08PairingUrlCarriesTheEncodedToken() throws Exception {
		answer = "{\"success\":true,\"token\":\"a b&c\"}";
		// The token is form-encoded into a pt query parameter: the space becomes + and the &
		// becomes %26.
		assertEquals("http://pair.example/p?pt=a+b%26c", api.startPairing());
	}

	@Test
	void failedAnswersAreRequestErrors() {
		assertThrows(RequestException.class, () -> tier("{\"success\":false,\"tier\":\"premium\"}"));
		assertThrows(RequestException.class, () -> tier("not json"));
		// A 500 status raises RequestException even with a successful premium body.
		status = 500;
		assertThrows(RequestException.class, () -> tier("{\"success\":true,\"tier\":\"premium\"}"));
	}
}
