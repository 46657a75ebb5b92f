package com.fensalor.util.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loopback only: a broker the test opens, and a port that nobody listens on.
 */
class BrokerMgrTest {

	@TempDir
	static Path root;
	static ServerSocket broker;
	static String open;
	static String free;

	@BeforeAll
	static void setUp() throws Exception {
		// BrokerMgrZK reads broker.list from here once, when its class is first used
		System.setProperty("com.fensalor.aas.installRoot", root.toString());
		// The first use comes after the install root is set, so the one read of broker.list looks
		// under the temp directory.
		BrokerMgrFac.getInstance();
		// Bound and closed at once: the port was just handed out and is left with no listener.
		try (ServerSocket closed = new ServerSocket(0)) {
			free = "127.0.0.1:" + closed.getLocalPort();
		}
		// Stays open until tearDown, so connecting to this address succeeds in every test.
		broker = new ServerSocket(0);
		open = "127.0.0.1:" + broker.getLocalPort();
	}

	@AfterAll
	static void tearDown() throws Exception {
		broker.close();
	}

	@Test
	void picksTheReachableBrokerOfTheLicenceAndCachesIt() throws Exception {
		// The unreachable address comes first, so a pick that skipped the reachability check would
		// return it.
		BrokerMgrFac.setExtraAtts(free + "," + open, null);
		BrokerMgr mgr = BrokerMgrFac.getInstance();
		// "b" hashes to the first entry, "a" to the second
		assertEquals(open, mgr.getBrokerAddress("b"));
		assertEquals(open, mgr.getBrokerAddress("a"));
		assertTrue(mgr.isUseable());
		Properties cache = new Properties();
		try (FileInputStream in = new FileInputStream(root.resolve("cacheServer").toFile())) {
			cache.load(in);
		}
		// The chosen address is written to cacheServer under the install root.
		assertEquals(open, cache.getProperty("server"));
		// the look-up throws: the cached address
		assertEquals(open, mgr.getBrokerAddress(null));
	}

	@Test
	void useBrokerFromBrokerListOrLicence() throws Exception {
		Path list = root.resolve("broker.list");
		Files.write(list, ("connect_addr=" + open + "\n").getBytes());
		try {
			assertTrue(BrokerMgrFac.useBroker());
		} finally {
			Files.delete(list);
		}
		BrokerMgrFac.setExtraAtts(null, null);
		assertFalse(BrokerMgrFac.useBroker());
	}
}
