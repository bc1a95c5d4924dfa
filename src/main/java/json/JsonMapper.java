package json;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON objects.
 */
public final class JsonMapper {
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Parses a JSON object into a map (nested objects as maps, arrays as lists).
	 */
	public static Map parse(String json) throws IOException {
		return mapper.readValue(json, Map.class);
	}
}
