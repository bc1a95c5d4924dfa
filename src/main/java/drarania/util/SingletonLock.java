package drarania.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Makes sure one instance runs per user, through a lock on a file in the app data folder.
 */
public class SingletonLock {

  private static FileLock lock = null;

  /**
   * Returns false when another instance holds the lock. The lock is kept until the process ends.
   * Without an app data folder there is nothing to lock and this returns true.
   */
  public static synchronized boolean tryAcquire() {
    if (lock != null) {
      return true;
    }
    try {
      File file = new File(Environment.getAppDataPath(), "drarania.lock");
      lock = new RandomAccessFile(file, "rw").getChannel().tryLock();
      return lock != null;
    } catch (OverlappingFileLockException e) {
      return false;
    } catch (IOException e) {
      Logger.getInstance().error("Could not lock " + Environment.getAppDataPath(), e);
      return true;
    }
  }
}
