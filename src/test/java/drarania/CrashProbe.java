package drarania;

import java.lang.reflect.Constructor;

import org.eclipse.swt.events.SelectionListener;

import drarania.util.Logger;

/**
 * Test helper run as a subprocess: the developer menu's "trigger NPE" item under the program's
 * uncaught exception handler, which writes diagnostic.dump and exits with status 2.
 */
public final class CrashProbe {
	public static void main(String[] args) throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger());
		Drarania.logger = Logger.getInstance();
		Constructor<?> c = ThrowTestListener.class.getDeclaredConstructors()[0];
		c.setAccessible(true);
		Object[] none = new Object[c.getParameterCount()];
		((SelectionListener) c.newInstance(none)).widgetSelected(null);
	}
}
