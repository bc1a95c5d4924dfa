package drarania.connection.preflight;

/**
 * No usable server could be found in the server list.
 */
public class NoServersException extends Exception {
}
