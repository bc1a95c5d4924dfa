package drarania.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs external commands. stdout and stderr are pumped on their own threads so output can be
 * logged while the process runs.
 */
public class ProcessUtility {

  static final Logger log = Logger.getInstance();

  /**
   * Executes the command as a process; ignores output; throws if the return code is not zero.
   *
   * @param command the command to execute
   */
  public static void execute(String[] command) throws IOException, InterruptedException, ProcessException {
    executeChecked(command, null);
  }


  /**
   * Starts a process and dumps its output to the log. Does not wait for the process to finish.
   *
   * @param command   the command to execute
   * @param directory the directory to execute this command from; defaults to the working directory
   */
  public static Process startProcess(String[] command, File directory) throws IOException {
    return startProcess(command, directory, "out", "err");
  }

  /**
   * Starts a process and dumps its output to the log. Does not wait for the process to finish.
   *
   * @param command   the command to execute
   * @param directory the directory to execute this command from; defaults to the working directory
   * @param stdOutTag The string to use when echoing STDOUT
   * @param stdErrTag the string to use when echoing STDERR
   */
  public static Process startProcess(String[] command, File directory, String stdOutTag,
      String stdErrTag) throws IOException {
    if (directory == null) {
      directory = new File(Environment.getWorkingDirectory());
    }
    log.log("Executing command '" + Arrays.toString(command) + "' in folder " + directory.getAbsolutePath());

    // A null directory was replaced above, so the log shows the real folder. The caller owns the
    // returned Process and must wait for or destroy it.
    Process process = Runtime.getRuntime().exec(command, null, directory);

    StreamPump out = new StreamPump(process.getInputStream(), new PrintStream(log.asOutputStream()),
        stdOutTag);
    StreamPump err = new StreamPump(process.getErrorStream(), new PrintStream(log.asOutputStream()),
        stdErrTag);
    out.start();
    err.start();
    return process;
  }

  /**
   * Executes the command as a process, dumps output to the log, and throws a ProcessException if
   * the return value is not zero.
   *
   * @param command   the command to execute
   * @param directory the directory to execute this command from
   */
  public static void executeChecked(String[] command, File directory)
      throws IOException, InterruptedException, ProcessException {
    log.log("Executing command: " + Arrays.toString(command));
    // A null directory makes the child inherit the current working directory.
    Process process = Runtime.getRuntime().exec(command, null, directory);

    StreamPump out = new StreamPump(process.getInputStream(), new PrintStream(log.asOutputStream()),
        "OUTPUT");
    StreamPump err = new StreamPump(process.getErrorStream(), new PrintStream(log.asOutputStream()),
        "ERROR");
    out.start();
    err.start();

    // The pump threads are not joined, so some output can reach the log after this returns or
    // throws.
    int rc = process.waitFor();
    if (rc != 0) {
      throw new ProcessException(Arrays.toString(command), rc);
    }
  }

  /**
   * Executes the command, and returns the value from the given process's STDOUT stream. Assumes
   * that the process will exit on its own and that the process does not require interaction through
   * its stdin.
   *
   * @param command the command to execute as a string
   * @return the result
   */
  public static String runForOutput(String command)
      throws IOException, InterruptedException, ProcessException {
    return runForOutputWithTimeout(command, null, 0);
  }

  /**
   * Executes the command, and returns the value from the given process's STDOUT stream. Assumes
   * that the process will exit on its own and that the process does not require interaction through
   * its stdin.
   *
   * @param command the command to execute as String[]
   * @return the result
   */
  public static String runForOutput(String[] command)
      throws IOException, InterruptedException, ProcessException {
    return runForOutputWithTimeout(command, null, 0);
  }

  /**
   * Executes the command, and returns the value from the given process's STDOUT stream.
   *
   * @param command  the command to execute as String[]
   * @param folder   currently unused; the process runs in the working directory
   * @param timeout  the time in milliseconds after which the timeout task runs; 0 for none
   * @return the result
   */
  private static String runForOutputWithTimeout(String[] command, File folder, int timeout)
      throws IOException, InterruptedException, ProcessException {

    log.log("Executing command: " + Arrays.toString(command));
    Timer timer = null;
    AtomicBoolean killedTask = new AtomicBoolean(false);
    Thread callerThread = Thread.currentThread();

    Process process = Runtime.getRuntime().exec(command, null, null);

    // The task receives the calling thread and the flag. It is expected to set the flag before
    // interrupting, so that this method can tell its own timeout from other interrupts.
    if (timeout > 0) {
      timer = new Timer();
      timer.schedule(new ProcessTimeoutTask(killedTask, callerThread), timeout);
    }

    OutputCollector out = new OutputCollector(process.getInputStream());
    StreamPump err = new StreamPump(process.getErrorStream(), new PrintStream(log.asOutputStream()),
        "ERROR");
    out.start();
    err.start();

    int rc = 0;

    try {
      rc = process.waitFor();
    } catch (InterruptedException x) {
      // compareAndSet(false, false) changes nothing and is true exactly when the flag is still
      // false, i.e. the interrupt came from elsewhere.
      if (killedTask.compareAndSet(false, false)) {
        // this thread was not interrupted by our timeout scheduler
        throw x;
      }
      rc = process.destroyForcibly().waitFor();
    } finally {
      // Cancelling stops the pending task from interrupting this thread later, and ends the timer
      // thread.
      if (timer != null) {
        timer.cancel();
      }
    }

    // After a timeout the process is killed, so its non-zero exit code throws a ProcessException.
    if (rc != 0) {
      throw new ProcessException(Arrays.toString(command), rc);
    }

    log.log("Output for: '" + Arrays.toString(command) + "' was: " + out.getOutput());
    return out.getOutput();
  }


  /**
   * Executes the command, and returns the value from the given process's STDOUT stream.
   *
   * @param command  the command to execute as String
   * @param folder   currently unused; the process runs in the working directory
   * @param timeout  the time in milliseconds after which the timeout task runs; 0 for none
   * @return the result
   */
  public static String runForOutputWithTimeout(String command, File folder, int timeout)
      throws IOException, InterruptedException, ProcessException {

    log.log("Executing command: " + command);
    Timer timer = null;
    AtomicBoolean killedTask = new AtomicBoolean(false);
    Thread callerThread = Thread.currentThread();

    // The single string is split on whitespace, with no shell quoting.
    Process process = Runtime.getRuntime().exec(command, null, null);

    if (timeout > 0) {
      timer = new Timer();
      timer.schedule(new ProcessTimeoutTask(killedTask, callerThread), timeout);
    }

    OutputCollector out = new OutputCollector(process.getInputStream());
    StreamPump err = new StreamPump(process.getErrorStream(), new PrintStream(log.asOutputStream()),
        "ERROR");
    out.start();
    err.start();
    int rc = 0;

    try {
      rc = process.waitFor();
    } catch (InterruptedException x) {
      if (killedTask.compareAndSet(false, false)) {
        // this thread was not interrupted by our timeout scheduler
        throw x;
      }
      rc = process.destroyForcibly().waitFor();
    } finally {
      if (timer != null) {
        timer.cancel();
      }
    }

    if (rc != 0) {
      throw new ProcessException(command, rc);
    }

    log.log("Output for: '" + command + "' was: " + out.getOutput());
    return out.getOutput();
  }

  public static void main(String[] arg)
      throws IOException, InterruptedException, ProcessException {

    // Exercises both overloads with and without a timeout. The first command outlasts its 1000 ms
    // limit, so it is killed and its ProcessException ends this method.
    String[] sleep = {"sleep", "10"};
    runForOutputWithTimeout(sleep, null, 1000);

    String sleep2 = "sleep 10";
    runForOutputWithTimeout(sleep2, null, 1000);

    sleep2 = "sleep 10";
    runForOutputWithTimeout(sleep2, null, 0);

    String dir = "dir";
    runForOutputWithTimeout(dir, null, 0);

    dir = "dir";
    runForOutputWithTimeout(dir, null, 2000);

  }
}
