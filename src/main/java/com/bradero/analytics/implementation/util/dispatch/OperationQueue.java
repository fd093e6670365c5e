/*
 * Runs operations one at a time, in the order they were added, on a single background
 * HandlerThread that is created on the first add. Operations added before the thread's looper is
 * ready wait in pendingOperations until onLooperPrepared creates the handler and sends them. Each
 * sent operation is posted as a message and tracked in sentOperations until handleMessage has run
 * it. One mutex guards all of this state and is also the monitor that waiters block on and that
 * handleMessage and cancelAll notify.
 */
package com.bradero.analytics.implementation.util.dispatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OperationQueue
{
  private final Object mutex = new Object();
  /**
   * Once created, the thread is kept; cancelling or stopping never quits it, so later adds reuse
   * it.
   */
  private OperationThread operationsThread;

  /**
   * Adds an operation to perform.
   *
   * @param operation
   *          The operation.
   */
  public void add( final Operation operation )
  {
    synchronized ( mutex )
    {
      if ( operationsThread == null )
      {
        // The looper prepares asynchronously after start, so the add below can happen before the
        // handler exists.
        operationsThread = new OperationThread( "OperationQueue" );
        operationsThread.start();
      }
      operationsThread.add( operation );
    }
  }

  public void cancelAllOperations()
  {
    synchronized ( mutex )
    {
      if ( operationsThread != null )
      {
        operationsThread.cancelAll();
      }
    }
  }

  public void waitUntilAllOperationsAreFinished()
  {
    synchronized ( mutex )
    {
      if ( operationsThread != null )
      {
        // wait inside releases every hold on mutex, so the worker can still lock it and notify.
        operationsThread.waitingUntilAllOperationsAreFinished();
      }
    }
  }

  private class OperationThread extends HandlerThread implements Handler.Callback
  {
    /**
     * handleMessage returns false for any other message code.
     */
    private static final int MESSAGE_OPERATION = 79222562;

    private Handler handler;

    private List<Operation> sentOperations = new ArrayList<Operation>();
    private List<Operation> pendingOperations;

    public OperationThread( final String name )
    {
      super( name );
    }

    @Override
    public boolean handleMessage( final Message msg )
    {
      boolean result = true;
      switch ( msg.what )
      {
        case MESSAGE_OPERATION:
          Operation operation;
          synchronized ( mutex )
          {
            operation = (Operation) msg.obj;
            // State changes happen under the lock so cancelAll sees a consistent running or sent
            // state, but run itself happens outside it, so adders and waiters are not blocked.
            operation.setRunning();
          }
          try
          {
            operation.run();
            // If run throws, the exception is logged, setFinished is skipped, and the operation is
            // still removed below.
            operation.setFinished();
          }
          catch ( final Exception exc )
          {
            Log.logException( exc, "Exception while running operation" );
          }
          synchronized ( mutex )
          {
            // When the last tracked operation finishes, waiters are woken.
            Debug.assertion( sentOperations.remove( operation ) );
            if ( sentOperations.isEmpty() )
            {
              mutex.notifyAll();
            }
          }
          break;
        default:
          result = false;
          break;
      }
      return result;
    }

    @Override
    protected void onLooperPrepared()
    {
      synchronized ( mutex )
      {
        // Runs on the new thread; creating the handler and flushing pending work in one locked
        // block keeps concurrent adds from jumping ahead of the pending operations.
        handler = new Handler( getLooper(), this );

        if ( pendingOperations != null )
        {
          for ( final Operation operation : pendingOperations )
          {
            sendOperation( operation );
          }
          pendingOperations = null;
        }
      }
    }

    public void add( final Operation operation )
    {
      synchronized ( mutex )
      {
        if ( handler != null )
        {
          sendOperation( operation );
        }
        else
        {
          // A null list means nothing is pending, which the waiting loop relies on.
          if ( pendingOperations == null )
          {
            pendingOperations = new LinkedList<Operation>();
          }
          operation.setPending();
          pendingOperations.add( operation );
        }
      }
    }

    private void sendOperation( final Operation operation )
    {
      synchronized ( mutex )
      {
        operation.setSent();
        sentOperations.add( operation );
        handler.obtainMessage( MESSAGE_OPERATION, operation ).sendToTarget();
      }
    }

    public void cancelAll()
    {
      synchronized ( mutex )
      {
        // Unsent operations are dropped and queued messages removed. At most the running operation
        // stays in sentOperations, and it removes itself when done. Waiters are woken to recheck.
        pendingOperations = null;
        if ( handler != null )
        {
          handler.removeMessages( MESSAGE_OPERATION );
          // The loop walks backwards so that removing by index skips no element; only operations
          // still in the sent state are dropped, not the one that is running.
          for ( int i = sentOperations.size() - 1; i >= 0; --i )
          {
            if ( sentOperations.get( i ).isSent() )
            {
              sentOperations.remove( i );
            }
          }
          Debug.assertion( sentOperations.isEmpty()
                  || ( ( sentOperations.size() == 1 ) && sentOperations.get( 0 ).isRunningOrFinished() ) );
        }
        mutex.notifyAll();
      }
    }

    public void waitingUntilAllOperationsAreFinished()
    {
      synchronized ( mutex )
      {
        // The condition is rechecked after every wake, and interrupts are ignored; after
        // cancelAll, this returns once any running operation removes itself.
        while ( ( sentOperations.size() > 0 ) || ( pendingOperations != null ) )
        {
          try
          {
            mutex.wait();
          }
          catch ( final InterruptedException e )
          {
          }
        }
      }
    }
  }

  /**
   * Only cancels work; the background thread keeps running.
   */
  public void stop()
  {
    cancelAllOperations();
  }
}
