package com.quatanix.util;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Pool of _min to _max worker threads fed from a bounded FIFO queue of Runnables. Where locks
 * nest, _threadList is always taken before a thread's _waitOn, and both before _queue or _stopLock.
 * Keep that order to avoid deadlock.
 */
public class ThreadPool 
{
   private int _min;
   private int _max;
   /**
    * Idle timeout in milliseconds for threads above _min. A negative value makes idle threads wait
    * with no time limit.
    */
   private long _timeOut;
   /**
    * Must be at least 1, because postTaskForExecution blocks while the queue holds this many
    * tasks.
    */
   private int _maxQueue;
   private LinkedList _threadList = new LinkedList();
   private LinkedList _queue = new LinkedList();
   private boolean _stopped = false;
   private Object _stopLock = new Object();

    private void _debug(String msg)
   { }
   
   /**
    * Copy of the pool's settings and sizes. Each size is read under its own lock, so together they
    * are not one snapshot.
    */
   public class Stat
   {
      public int min;
      public int max;
      public long sleepTime;
      public long timeOut;
      public int queueMax;
      public int queueSize;
      public boolean stopped;
      public int poolSize;
      
      private Stat()
      { }
      
      public String toString()
      {
         StringBuffer buf = new StringBuffer();
         buf.append("min=" + min + "\n");
         buf.append("max=" + max + "\n");
         buf.append("timeOut=" + timeOut + "\n");
         buf.append("queueMax=" + queueMax + "\n");
         buf.append("queueSize=" + queueSize + "\n");
         buf.append("stopped=" + stopped + "\n");
         buf.append("poolSize=" + poolSize + "\n");
         return buf.toString();
      }
   }
   
   //---------------------------------------------------------------------
   //Pooled Thread Implementation
   //---------------------------------------------------------------------
   static class PoolThread extends Thread
   {
      /**
       * Start time in milliseconds of the current wait, or -1 while not waiting.
       * postTaskForExecution reads it to pick a thread to wake.
       */
      private long _waitingFlag;
      private Object _waitingLock;
      /**
       * The monitor this thread waits on; posters notify it directly to wake just this thread.
       */
      private Object _waitOn;
      private final ThreadPool pool;
      
      //Construction API:
      PoolThread(ThreadPool pool)
      {
         this.pool = pool;
         _waitingFlag = -1;
         _waitingLock = new Object();
         _waitOn = new Object();
      }
      
      //Accessors:
      //Returns the time this thread started waiting, or -1 if it is not waiting.
      public long isWaiting()
      {
         synchronized(_waitingLock)
         { return _waitingFlag; }
      }
      
      //Main line:
      public void run()
      {
         try
         {
            pool._debug("PoolThread.run()");
            long totalWait = 0;
            
            main:
            while(true)
            {
               // Stopping is checked only at the top of each cycle. A running task finishes first,
               // and an idle thread stops once stop() wakes it.
               synchronized(pool._threadList)
               {
                  synchronized(pool._stopLock)
                  {
                     if(pool._stopped)
                     {
                        pool._debug("STOP");
                        pool._removeMe();
                        return;
                     }
                  }
               }
         
               //Try and get the next task...
               Runnable task = null;
               long temp = 0;
               int qSize;
               boolean timeOutReached = false;
               synchronized(pool._queue)
               {
                  qSize = pool._queue.size();
                  if(qSize != 0)
                  {
                     // Takes from the head. notifyAll wakes posters blocked on a full queue.
                     task = (Runnable)pool._queue.get(0);
                     pool._queue.remove(0);
                     timeOutReached = false;
                     pool._queue.notifyAll();
                  }
               }
               pool._debug("QUEEU_SIZE=" + qSize);
               //If there is no task to do, wait for the next one.
               if(qSize == 0)
               {
                  try
                  {
                     pool._debug("WAITING");
                     System.out.println("[" + Thread.currentThread().getName() + "]" + "WAITING");
                     temp = new Date().getTime();
                     // The wait start is published before waiting so a poster scanning the list
                     // can find this thread.
                     synchronized(_waitingLock)
                     { _waitingFlag = temp; }
                     
                     synchronized(pool._threadList)
                     { pool._threadList.notify(); }
                     
                     synchronized(_waitOn)
                     {
                        // A task posted or a stop made before this thread took _waitOn found no
                        // thread to notify, so the queue and the stop flag are looked at again here.
                        boolean idle;
                        synchronized(pool._queue)
                        { idle = pool._queue.size() == 0; }
                        synchronized(pool._stopLock)
                        { idle = idle && !pool._stopped; }
                        // totalWait accumulates idle time across wakeups, so each wait covers only
                        // the rest of the timeout. For example, with _timeOut 60000 and 45000
                        // already waited, it waits 15000.
                        if(idle && pool._timeOut < 0)
                           _waitOn.wait();
                        else if(idle)
                           _waitOn.wait(Math.abs(pool._timeOut - totalWait));
                     }
                     System.out.println("[" + Thread.currentThread().getName() + "]" + "WAKEUP");
                     timeOutReached = true;
                  }
                  catch(InterruptedException ie)
                  { 
                     synchronized(pool._threadList)  
                     { 
                        pool._debug("Interrupted"); 
                        pool._removeMe();
                        return;
                     } 
                  }
                  finally
                  { 
                     // Adds this wait to the idle total. The flag is cleared under _waitingLock
                     // only, since a poster reads it while it holds _threadList.
                     totalWait += (new Date()).getTime() - temp; 
                     synchronized(_waitingLock)
                     {
                        _waitingFlag = -1;
                     }
                  }
               }
               else
                  timeOutReached = false;
               
               //If we made it here, either we have a new task to do or this wait
               //has reached its end.
               
               if(timeOutReached)
               {
                  boolean timeToDie = false;
                  synchronized(pool._threadList)
                  {
                     pool._debug("WAITING FOR QUEUE LOCK 4");
                     synchronized(pool._queue)
                     {
                        pool._debug("GOT QUEUE LOCK 4");
                        // A thread retires only when its idle total has reached the timeout, no
                        // task is queued and the pool is above _min. Otherwise it loops back to
                        // look for a task.
                        if(totalWait >= pool._timeOut && pool._queue.size() == 0 && pool._threadList.size() > pool._min)
                        {
                           timeToDie = true;
                           pool._debug("TIMEOUT");
                        }
                        else
                        {
                           pool._debug("RUN AGAIN");
                           continue main;
                        }
                     }
                                    
                     //We reached the very end of this wait loop.
                     if(timeToDie)
                     {
                        pool._removeMe();
                        break main;
                     }
                  }
               }
               else
               { totalWait = 0; }
               
               //If we made it here, we have a task and it's time to run it.
               pool._debug("RUNNING TASK");
               // Runs outside every pool lock. A task that fails does not end this thread.
               try
               { task.run(); }
               catch(Throwable t)
               { t.printStackTrace(); }
               pool._debug("TASK DONE");
            }
         }
         catch(Throwable t)
         { t.printStackTrace(); }
      }
   }
   
   //---------------------------------------------------------------------
   //Private API
   //---------------------------------------------------------------------
    
    private void _removeMe()
   {
      // The caller must hold the _threadList monitor, as notify requires. The current thread is
      // removed only while the pool is above _min; at or below it, the thread stays listed even
      // though it exits.
      if(_threadList.size() > _min)
      {
         _debug("REMOVING THREAD " + Thread.currentThread().getName());
         Iterator iter = _threadList.iterator();
         while(iter.hasNext())
         {
            Thread t = (Thread)iter.next();
            if(t == Thread.currentThread())
               iter.remove();
         }
         _threadList.notify();
      }
   }
   
   
   //---------------------------------------------------------------------
   //Main Line API
   //---------------------------------------------------------------------
   public ThreadPool(int min, int max, long timeOut, int maxQueue)
   {
      _min = min;
      _max = max;
      _timeOut = timeOut;
      _maxQueue = maxQueue;
      // The first _min threads start at once; more are added on demand up to _max.
      for(int i = 0; i < _min; i++)
      {
         PoolThread pt = new PoolThread(this);
         _threadList.add(pt);
         pt.start();
      }
   }
   
   /**
    * Queues the task, blocking while the queue is full. It then wakes the longest-idle thread or,
    * below _max, starts a new one. If neither is possible, the task waits for a busy thread. After
    * stop, the task is still queued but no thread is woken or created.
    */
   public void postTaskForExecution(Runnable task)
   {
      _debug("ThreadPool.postTaskForExecution(Runnable task)");
      //Try and add to the queue.
      _debug("WAITING FOR QUEUE LOCK 1");
      synchronized(_queue)
      {
         _debug("GOT QUEUE LOCK");
         while(_queue.size() >= _maxQueue)
         { 
            try 
            {
               _debug("WAITING FOR QUEUE TO GET SMALLER");
               // Interrupts are ignored here; only space in the queue ends the wait.
               _queue.wait();
            }
            catch(InterruptedException ie)
            { }
         }
         
         _queue.add(task);
         _queue.notifyAll();
         _debug("TASK IN QUEUE");
      }
      
      //Get lock on the thread list.
      synchronized(_threadList)
      {
         _debug("GOT THREAD LIST LOCK");
         //Loop...
         _debug("LOOP");
         
         //Check for the stop...
         synchronized(_stopLock)
         {
            if(_stopped)
               return;
         }
         
         _debug("PAST STOP LOCK");
         
         //Find a waiting thread...
         int index = -1;
         long time = -1;
         // Picks the smallest wait start other than -1, that is, the thread idle longest.
         for(int i = 0; i < _threadList.size(); i++)
         {
            PoolThread pt = (PoolThread)_threadList.get(i);
            long t = pt.isWaiting();
            if((time == -1) || (t < time))
               if(t != -1)
               {
                  time = t;
                  index = i;
               }
         }
         _debug("index=" + index);
         if(index != -1)
         {
            PoolThread pt = (PoolThread)_threadList.get(index);
            //We found a waiting thread, let's make sure we should
            //notify it...
            _debug("WAITING FOR QUEUE LOCK 2");
            boolean doNotify = false;
            synchronized(_queue)
            {
               _debug("QUEUE LOCK GOT");
               // Another thread may have taken the task between the two queue locks.
               if(_queue.size() > 0)
               {
                  _debug("NOTIFY POOLED THREAD");
                  doNotify = true;
               }
            }
            if(doNotify)
            {
               // One notify is enough: a thread that has set the flag but not yet entered wait
               // finds the task when it looks at the queue again under _waitOn.
               if(pt.isWaiting() != -1)
               {
                  System.out.println("[" + Thread.currentThread().getName() + "]" + "NOTIFY(" + pt.getName() + ")");
                  synchronized(pt._waitOn)
                  { pt._waitOn.notify(); }
               }
            }
            _debug("RETURN");
            return;
         }
         
         
         //If we made it here then we could not find a
         //waiting thread ready to execute the task.  If we 
         //can we should create a new waiting thread with 
         //this task to be executed.
         
         //See if we should create a new thread to 
         //run the task...
         if(_threadList.size() < _max)
         {            
            boolean isDone = false;
            _debug("GET QUEUE LOCK NEXT");
            synchronized(_queue)
            {
               _debug("GOT QUEUE LOCK AGAIN");
               // Same re-check: no new thread is started if the queue has already been drained.
               if(_queue.size() == 0)
                  isDone = true;
            }
            if(!isDone)
            {  
               //Create new thread running in order to run
               //this task.           
               PoolThread pt = new PoolThread(this);
               _debug("CREATING AND STARTING NEW POOLED THREAD " + pt.getName());
               _threadList.add(pt);
               pt.start();
            }
            else
               _debug("TASK ALREADY RAN");
            
            _debug("RETURN");
            return;
         }
      }
   }
   
   public void stop()
   { 
      synchronized(_stopLock)
      { _stopped = true; } 

      // Wakes posters blocked on a full queue, and idle pool threads, which wait on their own
      // _waitOn and then see the flag.
      synchronized(_queue)
      { _queue.notifyAll(); }
      synchronized(_threadList)
      {
         for(int i = 0; i < _threadList.size(); i++)
         {
            PoolThread pt = (PoolThread)_threadList.get(i);
            synchronized(pt._waitOn)
            { pt._waitOn.notify(); }
         }
      }
   }
   
   public Stat getStats()
   {
      Stat ret = new Stat();
      ret.max = _max;
      ret.min = _min;
      ret.timeOut = _timeOut;
      ret.queueMax = _maxQueue;
      
      synchronized(_threadList)
      {
         ret.poolSize = _threadList.size();
      }
      
      synchronized(_stopLock)
      {
         ret.stopped = _stopped;
      }
      
      synchronized(_queue)
      {
         ret.queueSize = _queue.size();
      }
      
      return ret;
   }
}
