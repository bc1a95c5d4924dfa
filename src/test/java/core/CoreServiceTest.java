/*
 * Checks CoreService's private static convertArguments through reflection: the words of a console
 * line, the command name first, are turned into objects of the types the command declares,
 * position by position, and bad or surplus words are refused.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The console's conversion of command words to the command's argument types (the service itself
 * is exercised through the running program in ProgramJobsTest).
 */
class CoreServiceTest {
	/**
	 * Stub command whose only varying part is the declared argument types; execute, doc and name
	 * are fixed.
	 */
	static Command taking(Class... types) {
		return new Command() {
			public int execute(OutputStream stream, Object[] args) {
				return 1;
			}

			public String doc() {
				return "";
			}

			public String getCommandString() {
				return "c";
			}

			public Class[] getArgumentTypes() {
				return types;
			}
		};
	}

	/**
	 * The line is split on whitespace as typed, so word 0 is the command name; the reflection
	 * wrapper is unwrapped so assertThrows sees the real exception.
	 */
	static Object[] convert(Command c, String line) throws Throwable {
		Method m = CoreService.class.getDeclaredMethod("convertArguments", Command.class, String[].class);
		m.setAccessible(true);
		try {
			return (Object[]) m.invoke(null, c, line.split("\\s+"));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Test
	void wordsBecomeTheDeclaredTypes() throws Throwable {
		assertArrayEquals(new Object[] { Boolean.FALSE, 42, "x" },
				convert(taking(Boolean.class, Integer.class, String.class), "c FALSE 42 x"));
		// A null declared type leaves the word as a plain String.
		assertArrayEquals(new Object[] { "as-is" }, convert(taking(new Class[] { null }), "c as-is"));
		assertNull(convert(taking(Boolean.class), "c"), "no words, no arguments");
	}

	@Test
	void badArgumentsAreRefused() {
		// Refused: "yes" for a Boolean, more words than declared types, and any word when no types
		// are declared.
		assertThrows(IllegalArgumentException.class, () -> convert(taking(Boolean.class), "c yes"));
		assertThrows(IllegalArgumentException.class, () -> convert(taking(Boolean.class), "c true false"));
		assertThrows(IllegalArgumentException.class, () -> convert(taking(), "c word"));
	}
}
