/*
 * Maps log lines to numbered error entries. create fills a TreeMap whose keys are regular
 * expressions and whose values are ErrorEntry objects. findError tests the line against each key
 * in the map's ascending string order and returns the entry of the first key that matches, or
 * null. String.matches needs the pattern to cover the whole line, so a key that ends with its
 * phrase only matches lines that end there.
 */
package drarania.connection.errorhandling;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * A pattern based lookup for numeric error codes based on log lines.
 *
 */
public class ErrorHandlerImpl {
	private Map patterns;
	
	public static ErrorHandlerImpl create() {
		Map map = new TreeMap();
		map.put(".*?Proxy requires authentication", 
				new ErrorEntry(1, "error.proxy.auth.required"));
		
		// One entry is shared by two keys, so both adapter messages report number 2.
		ErrorEntry tap = new ErrorEntry(2, "error.tap.win32");
		map.put(".*?All TAP-Win32 adapters on this system are currently in use..*?", tap);
		map.put(".*?All TAP-Windows adapters on this system are currently in use..*?", tap);
		map.put(".*?Cannot allocate TUN/TAP dev dynamically.*?",
				new ErrorEntry(3, "error.tuntap.mac"));
		map.put(".*?failed to parse/resolve route.*?",
				new ErrorEntry(4, "error.routing"));
		map.put(".*?TCP port read timeout expired.*?",
				new ErrorEntry(5, "error.proxy.timeout"));
		map.put(".*?HTTP proxy returned bad status.*?",
				new ErrorEntry(6, "error.proxy.badstatus"));
		
		return new ErrorHandlerImpl(map);
	}
	
	private ErrorHandlerImpl(Map patterns) {
		this.patterns = patterns;
	}
	
	/**
	 * Find the error associated with this line
	 * @param line
	 * @return Entry for the error
	 */
	public final ErrorEntry findError(String line) {
		// A null line is never matched and gives null.
		if (line == null) return null;
		
		// The raw map needs this cast; keys are iterated in sorted order, not in insertion order.
		for (String pattern : (Set<String>)patterns.keySet()) {
			if (line.matches(pattern)) {
				return (ErrorEntry)patterns.get(pattern);
			}
		}
		
		return null;
	}
	
	/**
	 * Prints the word and either the number of its matching entry or a no-match message.
	 */
	private void printMatch(String word) {
		System.out.print(word + " matches ");
		ErrorEntry entry = findError(word);
		if (entry != null) {
			System.out.println("error number " + entry.getNumber());
		} else {
			System.out.println("nothing!");
		}
	}
	
	public static void main(String[] args) {
		ErrorHandlerImpl h = ErrorHandlerImpl.create();
		h.printMatch("abc");
		h.printMatch("bcc");
		h.printMatch("bbc");
		h.printMatch("bccd");
		h.printMatch("abcd");
		h.printMatch("abbc");
		h.printMatch("zabc");
		h.printMatch("zaabc");
	}

}
