package app.remote;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// A read/write lock handing out the held lock as a ticket for unlock.
public class LockManager {
  private final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();

  public Lock readLock() {
    Lock l = rw.readLock();
    l.lock();
    return l;
  }

  public void unlock(Lock ticket) {
    if (ticket != null) ticket.unlock();
  }
}
