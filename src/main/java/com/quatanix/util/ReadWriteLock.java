package com.quatanix.util;

/**
 * Many readers or one writer. A writer waits for the readers inside to leave, and readers that
 * arrive while a writer waits queue behind it.
 */
public class ReadWriteLock {
  private int _readers = 0;
  private boolean _writing = false;
  private int _waitingWriters = 0;

  public synchronized void readLock() {
    while (_writing || _waitingWriters > 0) {
      try { wait(); } catch (InterruptedException ie) {}
    }
    _readers++;
  }

  public synchronized void readUnlock() {
    _readers--;
    notifyAll();
  }

  public synchronized void writeLock() {
    _waitingWriters++;
    while (_writing || _readers > 0) {
      try { wait(); } catch (InterruptedException ie) {}
    }
    _waitingWriters--;
    _writing = true;
  }

  public synchronized void writeUnlock() {
    _writing = false;
    notifyAll();
  }
}
