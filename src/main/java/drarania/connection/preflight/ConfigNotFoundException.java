package drarania.connection.preflight;

/**
 * The server list file is missing or cannot be read.
 */
public class ConfigNotFoundException extends NoServersException {
}
