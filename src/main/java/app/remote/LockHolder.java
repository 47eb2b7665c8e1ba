/*
 * Fronts one static ReadWriteLockHolder: getLock returns its writeLock, and register hands the
 * given lock to its unlock.
 */
package app.remote;

import java.util.concurrent.locks.Lock;

public abstract class LockHolder {

  private static final ReadWriteLockHolder lockManager = new ReadWriteLockHolder();

  public static void register(Lock lock) {
    lockManager.unlock(lock);
  }

  public static Lock getLock() {
    return lockManager.writeLock();
  }
}
