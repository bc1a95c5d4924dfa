package drarania.util;

/**
 * A command ended with a non-zero exit code.
 */
public class ProcessException extends Exception {

  private final int exitCode;

  public ProcessException(String command, int exitCode) {
    super("Command " + command + " exited with code " + exitCode);
    this.exitCode = exitCode;
  }

  public final int getExitCode() {
    return exitCode;
  }
}
