package com.bradero.analytics.implementation.util.dispatch;

/**
 * A unit of work for {@link OperationQueue}, which moves it from pending (waiting for the queue's
 * thread) to sent, running and finished.
 */
public abstract class Operation implements Runnable
{
  private enum State
  {
    Created,
    Pending,
    Sent,
    Running,
    Finished
  }

  private volatile State state = State.Created;

  public void setPending()
  {
    state = State.Pending;
  }

  public void setSent()
  {
    state = State.Sent;
  }

  public void setRunning()
  {
    state = State.Running;
  }

  public void setFinished()
  {
    state = State.Finished;
  }

  public boolean isSent()
  {
    return state == State.Sent;
  }

  public boolean isRunningOrFinished()
  {
    return state == State.Running || state == State.Finished;
  }
}
