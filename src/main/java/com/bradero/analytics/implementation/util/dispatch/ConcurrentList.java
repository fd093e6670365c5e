package com.bradero.analytics.implementation.util.dispatch;

import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list with an operation queue for asynchronous operations and optional file storage.
 *
 * @param <T>
 *          the item type.
 */
public class ConcurrentList<T>
{
  public interface Callback<T>
  {
    void run( final ConcurrentList<T> list );
  }

  /**
   * The mutators take no lock. Operations from asyncDispatch all run on the queue's single thread,
   * which keeps changes made inside them in order.
   */
  private ArrayList<T> internalList;
  private OperationQueue operationQueue;
  private File storageFile; //file to save this list. May be null.

  public ConcurrentList( )
  {
    this( null );
  }

  public ConcurrentList( final File storageFile )
  {
    this.storageFile = storageFile;
    internalList = new ArrayList<T>();
    operationQueue = new OperationQueue();
  }

  /**
   * Appends an object to the array.
   *
   * @param object
   *          The object to add
   * @return true, if the object was added.
   */
  public boolean addObject( final T object )
  {
    Debug.assertNotNull( object, "object" );
    // A null object is reported through the debug assertion, then answered with false instead of
    // an exception.
    return ( object != null ) && internalList.add( object );
  }

  /**
   * Removes the specified element from the array if it exists.
   *
   * @param object
   *          The object to remove.
   * @return true, if the object was present in the array and has been removed.
   */
  public boolean removeObject( final T object )
  {
    Debug.assertNotNull( object, "object" );
    return ( object != null ) && internalList.remove( object );
  }

  /**
   * Adds objects.
   *
   * @param objects
   *          The objects to add.
   * @return true, if the objects was added.
   */
  public boolean addAll( final List<T> objects )
  {
    Debug.assertNotNull( objects, "objects" );
    return ( objects != null ) && internalList.addAll( objects );
  }

  /**
   * Removes the specified elements from the array if they exist.
   *
   * @param objects
   *          The objects to remove.
   * @return true, if the objects was present in the array and has been
   *         removed.
   */
  public boolean removeObjects( final List<T> objects )
  {
    Debug.assertNotNull( objects, "objects" );
    return ( objects != null ) && internalList.removeAll( objects );
  }

  /**
   * Executes the operation block asynchronously on the operation queue.
   *
   * @param operationBlock
   *          the block to run with this list.
   */
  public void asyncDispatch( final Callback<T> operationBlock )
  {
    // Blocks run one at a time, in submission order, on the queue thread. A null block is queued
    // and does nothing.
    operationQueue.add( new Operation()
    {

      @Override
      public void run()
      {
        if ( operationBlock != null )
        {
          operationBlock.run( ConcurrentList.this );
        }
      }
    } );
  }

  public void waitUntilAllOperationsAreFinished()
  {
    operationQueue.waitUntilAllOperationsAreFinished();
  }

  public void cancelAllOperations()
  {
    operationQueue.cancelAllOperations();
  }

  /**
   * Append items from the storage path.
   *
   * @return true, if items successfully appended from file, false - otherwise.
   */
  public boolean appendFromStorage()
  {
    // Returns false without touching the list when no storage file is set.
    return ( storageFile != null ) && appendFromFile( storageFile );
  }

  /**
   * Append this list items from specified file.
   *
   * @param storageFile
   *          the file for store list data.
   * @return true, if items successfully appended from file, false - otherwise.
   */
  @SuppressWarnings( { "unchecked" } )
  private boolean appendFromFile( final File storageFile )
  {
    // A missing file returns false. This is also the state write leaves after saving an empty
    // list.
    if ( !storageFile.exists() )
    {
      return false;
    }

    BufferedInputStream inStream = null;
    boolean result = false;
    try
    {
      inStream = new BufferedInputStream( new FileInputStream( storageFile ) );
      final ObjectInputStream objectInStream = new ObjectInputStream( inStream );
      // The count is read as write stores it: 16 bits unsigned, or the mark 0xFFFF and an int.
      // Items are appended to, not replacing, the current contents.
      int itemsCount = objectInStream.readUnsignedShort();
      if ( itemsCount == 0xFFFF )
      {
        itemsCount = objectInStream.readInt();
      }
      for ( int idx = 0; idx < itemsCount; ++idx )
      {
        // If reading fails partway, items already read stay in the list even though the result is
        // false.
        addObject( (T) objectInStream.readObject() );
      }
      result = true;
    }
    catch ( final Exception exc )
    {
      Log.logException( exc, "Can't append items from file: %s", storageFile );
      result = false;
    }
    finally
    {
      try
      {
        if ( inStream != null )
        {
          inStream.close();
        }
      }
      catch ( final Exception exc )
      {
        Log.logException( exc, "Can't append items from file: %s", storageFile );
        // A failed close also reports false, even though the items were already appended.
        result = false;
      }
    }
    return result;
  }

  /**
   * Synchronize list with storage.
   *
   * @return true, if synchronized successfully, false - otherwise.
   */
  public boolean synchronize()
  {
    // Unlike trySynchronize, this asserts that a storage file is set before returning false
    // without one.
    Debug.assertNotNull( storageFile, "storagePath" );
    return trySynchronize();
  }

  /**
   * Synchronize list with storage, if a storage file is set.
   *
   * @return true, if synchronized successfully, false - otherwise.
   */
  public boolean trySynchronize()
  {
    return ( storageFile != null ) && write( storageFile, internalList );
  }

  /**
   * Write data the specified file.
   *
   * @param storageFile
   *          the file for store data.
   * @param data
   *          the data for write.
   * @return true, if items successfully written, false - otherwise.
   */
  private boolean write( final File storageFile, final List<T> data )
  {
    boolean result = true;
    try
    {
      // An empty list deletes the file rather than writing a zero count. Deleting a file that does
      // not exist counts as success.
      if ( !data.isEmpty() )
      {
        BufferedOutputStream outStream = null;
        try
        {
          // FileOutputStream truncates the file, so each write replaces the previous snapshot. A
          // failure partway leaves a shortened file.
          outStream = new BufferedOutputStream( new FileOutputStream( storageFile ) );
          final ObjectOutputStream outObjectStream = new ObjectOutputStream( outStream );
          write( outObjectStream, data );
          outStream.flush();
        }
        finally
        {
          if ( outStream != null )
          {
            outStream.close();
          }
        }
      }
      else if ( storageFile.exists() && !storageFile.delete() )
      {
        result = false;
      }
    }
    catch ( final Exception exc )
    {
      Log.logException( exc, "Can't write items to a file: %s", storageFile );
      result = false;
    }
    return result;
  }

  /**
   * Write data to a object stream.
   *
   * @param objectOutStream
   *          the stream to write data.
   * @param data
   *          the data for write.
   * @throws java.io.IOException
   *           - in case of IO error.
   */
  private void write( final ObjectOutputStream objectOutStream, final List<T> data ) throws IOException,
          ClassNotFoundException
  {
    // The count is stored as a 16-bit value; from 0xFFFF up as the mark 0xFFFF followed by an int.
    objectOutStream.writeShort( Math.min( data.size(), 0xFFFF ) );
    if ( data.size() >= 0xFFFF )
    {
      objectOutStream.writeInt( data.size() );
    }
    for ( final T item : data )
    {
      objectOutStream.writeObject( item );
    }
  }

  public OperationQueue getOperationQueue()
  {
    return operationQueue;
  }

  /**
   * Gets the internal array of the objects.
   * <p>
   * Note, that this method returns internal mutable state of the list.
   *
   * @return The objects.
   */
  public List<T> getInternalList()
  {
    // This is the live list, so changes made through it bypass the null checks in addObject and
    // addAll.
    return internalList;
  }

  public int size()
  {
    return internalList.size();
  }

  public T[] toArray( final T[] array )
  {
    return internalList.toArray( array );
  }
}
