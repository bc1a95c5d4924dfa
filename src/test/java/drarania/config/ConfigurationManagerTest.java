/*
 * Checks the order in which ConfigurationManager reads its files and how overrides are merged,
 * using the real app data folder. Before each case, clean() deletes the four config files. Each
 * test then writes only the files it needs and calls fresh(), which makes ConfigurationManager
 * read those files again. Getters are reached through get() by reflection, because the object
 * fresh() returns comes from another class loader. saved() reads drarania.conf back from disk, so
 * a test can check what was written there as well as what is read.
 */
package drarania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import drarania.util.Environment;

/**
 * Config lookup order and overrides. ConfigurationManager reads its files once, when its class
 * is set up, so each case loads the project's classes afresh in a class loader of its own.
 */
class ConfigurationManagerTest {
	/**
	 * The app data folder that holds all four files; ConfigurationManager reads from and writes to
	 * this same folder.
	 */
	static final File DIR = new File(Environment.getAppDataPath());

	@BeforeEach
	void clean() {
		// delete() on a file that does not exist just returns false, so cleaning works whatever an
		// earlier case left behind.
		for (String n : new String[] { "drarania.conf", "drarania.conf.starter", "drarania.conf.override",
				"drarania.conf.dev" })
			new File(DIR, n).delete();
		// The folder is created after cleaning so that write() can create files in it on a first
		// run.
		DIR.mkdirs();
	}

	static void write(String name, String... lines) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(DIR, name));
		// Lines are joined with "\n" and have no trailing newline; Properties still reads the last
		// line.
		out.write(String.join("\n", lines).getBytes());
		out.close();
	}

	static Properties saved() throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(DIR, "drarania.conf"));
		p.load(in);
		in.close();
		return p;
	}

	/** A new ConfigurationManager, built from the files as they are now. */
	static Object fresh() throws Exception {
		// The directory or jar that holds the compiled project classes, which the new loader reads
		// its classes from.
		URL classes = ConfigurationManager.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] { classes }, ConfigurationManagerTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Child-first only for drarania classes: this loader defines them itself, so their
				// static state, including the one-time file reading, starts new. JUnit and JDK
				// classes still come from the parent and stay shared.
				if (!name.startsWith("drarania."))
					return super.loadClass(name, resolve);
				// The per-name lock and the findLoadedClass check keep a second request for the
				// same name from defining the class twice in this loader.
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		};
		// getInstance is called on the freshly loaded class. Its result is not an instance of the
		// test's own ConfigurationManager, so a cast would throw ClassCastException.
		return loader.loadClass(ConfigurationManager.class.getName()).getMethod("getInstance").invoke(null);
	}

	/**
	 * Invokes a public no-argument method by name. It is also used to call save, whose return
	 * value is ignored.
	 */
	static Object get(Object config, String getter) throws Exception {
		return config.getClass().getMethod(getter).invoke(config);
	}

	@Test
	void starterSeedsOnlyAFreshInstall() throws Exception {
		// First start with no drarania.conf: the starter value is used, and the starter file is
		// removed.
		write("drarania.conf.starter", "web.api.url=http://starter");
		assertEquals("http://starter", get(fresh(), "getWebApiUrl"));
		assertFalse(new File(DIR, "drarania.conf.starter").exists());

		// The first start left a drarania.conf behind, because the value below persists. So this
		// second starter is ignored, but it is deleted all the same.
		write("drarania.conf.starter", "web.api.url=http://starter2");
		assertEquals("http://starter", get(fresh(), "getWebApiUrl"), "existing config must win");
		assertFalse(new File(DIR, "drarania.conf.starter").exists(), "unused starter is deleted");
	}

	@Test
	void overrideIsMergedSavedAndAppliedOnce() throws Exception {
		write("drarania.conf", "web.api.url=http://conf", "sys.ipUrl=http://conf/ip");
		write("drarania.conf.override", "web.api.url=http://override");
		Object config = fresh();
		assertEquals("http://override", get(config, "getWebApiUrl"));
		assertEquals("http://conf/ip", get(config, "getIpUrl"), "keys not in the override stay");
		assertFalse(new File(DIR, "drarania.conf.override").exists());
		assertEquals("http://override", saved().getProperty("web.api.url"));
		// Neither file names sys.managementPort, yet after the merge the saved file holds the
		// default 9000.
		assertEquals("9000", saved().getProperty("sys.managementPort"), "port default added to a read file");
	}

	@Test
	void devOverridesWinOnReadButAreNeverSaved() throws Exception {
		write("drarania.conf", "web.api.url=http://conf", "sys.serverFile=conf.spf");
		write("drarania.conf.dev", "web.api.url=http://dev", "sys.serverFile=dev.spf", "sys.developer=true");
		Object config = fresh();
		assertEquals("http://dev", get(config, "getWebApiUrl"));
		assertEquals(true, get(config, "isDeveloper"));
		// The dev file sets sys.serverFile too, but only the config value is read.
		assertEquals("conf.spf", get(config, "getServerFile"), "server file is read from the config only");
		config.getClass().getMethod("setProperty", String.class, String.class).invoke(config, "web.api.url", "http://set");
		assertEquals("http://dev", get(config, "getWebApiUrl"), "a set value does not beat the dev override");
		get(config, "save");
		// save writes the value given to setProperty, not the dev value that getters return. The
		// dev-only key sys.developer is not written at all.
		assertEquals("http://set", saved().getProperty("web.api.url"));
		assertEquals(null, saved().getProperty("sys.developer"));
	}

	@Test
	void missingConfigGivesDefaultsAndBooleansReadStrictly() throws Exception {
		// With no drarania.conf, isConfigLoaded is false and the getters return their defaults.
		Object config = fresh();
		assertFalse((Boolean) get(config, "isConfigLoaded"));
		assertEquals("8.8.8.8", get(config, "getDnsServer"));
		assertEquals(true, get(config, "isAutoConnect"));
		assertEquals("auto", get(config, "getUpdatesMode"));
		// "yes" reads as false and "TRUE" as true, so the check ignores case but accepts only the
		// word true.
		write("drarania.conf", "sys.auto.connect=yes", "ui.warnOnExit=TRUE", "sys.dnsServer=127.0.0.1");
		config = fresh();
		assertTrue((Boolean) get(config, "isConfigLoaded"));
		assertEquals(false, get(config, "isAutoConnect"), "any value but true reads false");
		assertEquals(true, get(config, "isWarnOnExit"));
		assertEquals("127.0.0.1", get(config, "getDnsServer"));
	}
}
