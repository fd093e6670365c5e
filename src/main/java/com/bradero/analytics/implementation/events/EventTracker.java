package com.bradero.analytics.implementation.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.EventEntry;
import com.bradero.analytics.implementation.BradeRoAnalyticsImpl;
import com.bradero.analytics.implementation.ServerAPI;
import com.bradero.analytics.implementation.Vars;
import com.bradero.analytics.implementation.network.HttpRequest;
import com.bradero.analytics.implementation.network.HttpRequestListener;
import com.bradero.analytics.implementation.network.URLRequest;
import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.FileUtils;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.implementation.util.dispatch.ConcurrentList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <b>EventTracker implementation:</b><br />
 * Tracking of the events is started when it's enabled and when queue is not empty
 * and there are no any ongoing tracking.
 * <br /><br />
 * When this tracker is enabled and there are events to send, this will start
 * scheduling of events tracking using {@link Handler#postDelayed(Runnable, long)}
 * with delay defined by {@link Vars#trackDelay()}. After this delay, all queued
 * events are copied to the tracking list and sent in a single request. During this
 * processing, no other tracking is scheduled. As tracking is done, either
 * requestDidFinishTrackingEvents or requestDidFailTrackingEvents is invoked. It's OK
 * to invoke these from any thread, because the work is dispatched to the events
 * list queue.
 * <br /><br />
 * This class also supports saving failed events so they can be re-sent later.
 */
@SuppressWarnings("WeakerAccess")
public class EventTracker {
   // Log context
   private static final int LOG_CTX = 9;

   // Data file
   private static final String DATA_FILE_PATH = "gh-events";
   private static final String FAILED_DATA_FILE_PATH = "gh-failed-events";

   // Serialization
   private static final byte SERIALIZATION_VERSION = 1;

   // Common
   private File eventsDataPath;
   private File failedEventsDataPath;
   private ConcurrentList<EventEntry> eventsList;
   private List<EventEntry> trackingEvents;
   private WeakReference<Context> contextRef;

   // Current state
   private boolean isTrackingEnabled;
   private boolean isTrackingInProgress;
   private boolean isStopped;

   /**
    * Creates new event tracker instance.
    *
    * @param context Context of the application.
    */
   public EventTracker(Context context) {
      Objects.requireNonNull(context, "'context' is null");
      // A weak reference keeps the tracker from holding the context alive. getContext() can return
      // null, which trackEvents handles.
      this.contextRef = new WeakReference<>(context);
      this.eventsDataPath = FileUtils.internalStorageFile(context, DATA_FILE_PATH);
      this.failedEventsDataPath = FileUtils.internalStorageFile(context, FAILED_DATA_FILE_PATH);
      this.eventsList = new ConcurrentList<>(eventsDataPath);
      this.trackingEvents = new ArrayList<>();

      // Init common state in async way
      this.eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
         @Override
         public void run(ConcurrentList<EventEntry> list) {
            // Events that failed to send are only read back here, so they are retried after the
            // tracker is created again, not in the same session.
            if (failedEventsDataPath.exists()) {
               List<EventEntry> events = readEvents(failedEventsDataPath);
               if (events != null && events.size() > 0) {
                  list.addAll(events);
               }

               // The file is deleted even when reading failed, so unreadable data is dropped. If
               // the delete fails, the same events are added again on the next start.
               if (!failedEventsDataPath.delete()) {
                  Log.e(LOG_CTX, "Can't delete failed data file: %s", failedEventsDataPath);
               }
            }

            list.appendFromStorage();
            adjustCache(list);
            list.synchronize();

            Debug.assertFalse(isTrackingInProgress);
            tryScheduleEventsProcessing();
         }
      });
   }

   /**
    * Stop and cancel all data handle operations.
    */
   public void stop() {
      this.eventsList.cancelAllOperations();
      this.isStopped = true;
   }

   /**
    * Restore state of the tracker after being stopped previously. This will restore
    * all task execution in events queue.
    */
   public void restore() {
      this.isStopped = false;
      this.eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
         @Override
         public void run(ConcurrentList<EventEntry> list) {
            if (adjustCache(list)) {
               list.synchronize();
            }

            tryScheduleEventsProcessing();
         }
      });
   }

   private boolean adjustCache(ConcurrentList<EventEntry> list) {
      boolean result = false;
      List<EventEntry> eventList = list.getInternalList();

      int maxSize = Vars.trackQueueSize().getIntValue();
      // A size of 0 or less means no size limit. Size is trimmed before age.
      if (maxSize > 0) {
         result |= this.trimToSize(eventList, maxSize);
      }

      // The age setting is in seconds and is converted to milliseconds, e.g. 1.5 becomes 1500. A
      // value of 0 or less disables the age limit.
      long maxAge = (long) (Vars.trackQueueAge().getFloatValue() * 1000);
      if (maxAge > 0) {
         result |= this.removeItemsOlderThanAge(eventList, maxAge);
      }

      // True when anything was removed. restore() uses this to synchronize only on change.
      return result;
   }

   private boolean trimToSize(List<EventEntry> events, int maxSize) {
      // Number of oldest items over the limit
      int countToRemove = events.size() - maxSize;
      if (countToRemove > 0) {
         // Remove items
         events.subList(0, countToRemove).clear();
         return true;
      } else {
         return false;
      }
   }

   private boolean removeItemsOlderThanAge(List<EventEntry> events, long maxAge) {
      boolean hasRemovals = false;
      // Walking backwards keeps the indices still to visit valid after remove().
      for (int i = events.size() - 1; i >= 0; i--) {
         EventEntry entry = events.get(i);
         long age = entry.getAge();
         if (age > maxAge) {
            events.remove(i);
            Log.d(LOG_CTX, "Removed item with age %d: %s", age, entry);
            hasRemovals = true;
         }
      }

      return hasRemovals;
   }

   /**
    * Register a new event. This will add an event to the list of events
    * to track.
    *
    * @param event Event which will be added. This can't be null.
    */
   public void queueEvent(final EventEntry event) {
      Objects.requireNonNull(event, "'event' is null");

      // Sync add to the list
      this.eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
         @Override
         public void run(ConcurrentList<EventEntry> list) {
            list.addObject(event);
            adjustCache(list);
            list.synchronize();

            Debug.dispatchDebugEvent("queue_event", "event", event,
                  "events", Debug.debugCopyList(list.getInternalList()));
            Log.d(LOG_CTX, "Added unprocessed event (total: %d): %s", list.size(), event);
            tryScheduleEventsProcessing();
         }
      });
   }

   private boolean tryScheduleEventsProcessing() {
      if (this.eventsList.size() > 0 &&
            !this.isTrackingInProgress &&
            this.isTrackingEnabled) {
         // We have events and no request is currently in progress
         // -> schedule tracking
         float delay = Vars.trackDelay().getFloatValue();
         this.scheduleEventsProcessingWithDelay(delay);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The delay is in seconds, e.g. 2.5 becomes a 2500 ms post.
    */
   private void scheduleEventsProcessingWithDelay(float delay) {
      Debug.dispatchDebugEvent("schedule_events_tracking", "delay", delay);
      Log.d(LOG_CTX, "Schedule event tracking with delay: %f", delay);
      Debug.assertFalse(this.isTrackingInProgress);
      // The flag is raised at scheduling time, not when the request starts, so no second timer is
      // posted during the delay. It is cleared when the timer finds the tracker stopped, when the
      // list is empty after the delay, or in didFinishProcessingEvents.
      this.isTrackingInProgress = true;

      // The timer runs on the main looper. The actual work is then handed back to the list queue.
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            // This runs on the main thread and returns before anything is dispatched to the list
            // queue; the flag is cleared so that restore() can schedule again.
            if (isStopped) {
               Log.w(LOG_CTX, "Tried to track events after queue was stopped");
               isTrackingInProgress = false;
               return;
            }

            // Dispatch asynchronously
            eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
               @Override
               public void run(ConcurrentList<EventEntry> list) {
                  // The list can be emptied by cache limits during the delay. In that case the
                  // flag is cleared here so a later queueEvent can schedule again.
                  if (list.size() > 0) {
                     // We have events to track
                     processEventsList(list);
                  } else {
                     isTrackingInProgress = false;
                  }
               }
            });
         }
      }, (long) (delay * 1000));
   }

   /**
    * This method should be called when events list is processed and it's ready to track
    * events. This will put copy to the current tracking list from events list which
    * called this method.
    *
    * @param list List of events.
    */
   private void processEventsList(ConcurrentList<EventEntry> list) {
      Debug.assertTrue(this.isTrackingInProgress);
      Debug.assertTrue(this.trackingEvents.isEmpty());
      Debug.assertion(list.size() > 0);

      // Copy all queued events to the tracking list
      this.trackingEvents.clear();
      // A copy is taken so the later removeObjects drops only the sent entries. Events queued
      // while the request is running stay in the list for the next round.
      this.trackingEvents.addAll(list.getInternalList());
      Debug.dispatchDebugEvent("events_tracking", "events",
            Debug.debugCopyList(this.trackingEvents));

      // Start tracking events
      trackEvents(this.trackingEvents);

      /* Note:
       * The current tracking list will be cleared later using two different ways, either
       * using #requestDidFailTrackingEvents when error occurs or
       * #requestDidFinishTrackingEvents when everything is fine. In both of them the
       * tracked events are removed from the events list.
       */
   }

   /**
    * Enable event tracking. When this method is called, this will schedule tracking
    * if it's not in progress.
    */
   public void enableTracking() {
      this.eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
         @Override
         public void run(ConcurrentList<EventEntry> list) {
            // Repeated calls do nothing, so they never post a second timer.
            if (!isTrackingEnabled) {
               isTrackingEnabled = true;
               tryScheduleEventsProcessing();
            }
         }
      });
   }

   /**
    * Protected callback method for tracking event using given list of events.
    *
    * @param events List of events to track.
    */
   // Protected for stubbing
   @SuppressWarnings("WeakerAccess")
   protected void trackEvents(final List<EventEntry> events) {
      Debug.assertNotNull(events, "events");
      // Every early return below goes through requestDidFailTrackingEvents, so the in-progress
      // state is always released and the events are saved for later.
      Debug.assertFalse(BradeRoAnalytics.isNull());
      BradeRoAnalyticsImpl analytics = BradeRoAnalyticsImpl.getInstance();

      // Validate analytics instance
      if (analytics == null) {
         Log.logCrit("Can't track events: BradeRoAnalytics instance is null");
         this.requestDidFailTrackingEvents(events);
         return;
      }

      // Validate current instance state
      Context context = getContext();
      if (context == null) {
         Log.logCrit("Can't track events: context is lost");
         this.requestDidFailTrackingEvents(events);
         return;
      }

      // Send request with tracking data
      URLRequest urlRequest = ServerAPI.trackingRequest(context, events);
      Debug.assertNotNull(urlRequest, "urlRequest");
      // The explicit check follows the assertion so a null request still takes the failure path
      // when the assertion does not stop execution.
      if (urlRequest == null) {
         Log.logCrit("Can't track events: tracking request is null");
         this.requestDidFailTrackingEvents(events);
         return;
      }

      // Create and start request
      HttpRequest request = new HttpRequest(urlRequest.getAbsoluteURL());
      request.setMethodPost();
      request.setHttpBody(urlRequest.getHTTPBody());
      request.setListener(new HttpRequestListener<HttpRequest>() {
         @Override
         public void onFinish(HttpRequest request) {
            requestDidFinishTrackingEvents(events);
         }

         @Override
         public void onFailure(HttpRequest request, int responseCode, String message) {
            Log.e(LOG_CTX, "Fail to track events: %s", message);
            requestDidFailTrackingEvents(events);
         }

         @Override
         public void onCancel(HttpRequest request) {
            // A cancelled request is handled like a failure: the events are moved to the
            // failed-events file.
            requestDidFailTrackingEvents(events);
         }
      });
      request.setManager(analytics.getRequestManager());
      request.start();
   }

   /**
    * Callback event after calling {@link #trackEvents(List)} with failure result. This
    * will remove given list from the events list. All the failed events will be
    * send to the server later.<br />
    * This method should be used only with {@link #requestDidFinishTrackingEvents(List)}
    * method, which should be called in successful result.
    *
    * @param events List of events for which we had failed.
    */
   // Protected for stubbing
   @SuppressWarnings("WeakerAccess")
   protected void requestDidFailTrackingEvents(final List<EventEntry> events) {
      // Remove events from current list
      this.eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
         @Override
         public void run(ConcurrentList<EventEntry> list) {
            list.removeObjects(events);
            Debug.dispatchDebugEvent("failed_events_tracking", "events",
                  Debug.debugCopyList(list.getInternalList()), "failed_events", events);

            // Save unsaved events to temporary file to send them later
            saveFailedEvents(events);

            Log.d(LOG_CTX, "Remove failed events (total: %d)", list.size());
            didFinishProcessingEvents(list, events);
         }
      });
   }

   /**
    * Callback event after calling {@link #trackEvents(List)} with success result.
    * This will remove the given list from the events list.
    *
    * @param events List of events for which we had completed.
    */
   // Protected for stubbing
   @SuppressWarnings("WeakerAccess")
   protected void requestDidFinishTrackingEvents(final List<EventEntry> events) {
      // Remove events from current list
      this.eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
         @Override
         public void run(ConcurrentList<EventEntry> list) {
            list.removeObjects(events);
            Debug.dispatchDebugEvent("finished_events_tracking", "events",
                  Debug.debugCopyList(list.getInternalList()), "tracked_events", events);

            Log.d(LOG_CTX, "Remove tracked events (total: %d)", list.size());
            didFinishProcessingEvents(list, events);
         }
      });
   }

   /**
    * Common method which should be called when processing events is done.
    * This will reset internal state and start scheduling next task when possible.
    *
    * @param list   Active list of items.
    * @param events Same list of events which is removed from the given list.
    */
   // Protected for stubbing
   @SuppressWarnings("WeakerAccess")
   protected void didFinishProcessingEvents(ConcurrentList<EventEntry> list, List<EventEntry> events) {
      Debug.assertFalse(this.trackingEvents.isEmpty());
      // trackingEvents is the same list object passed as 'events' to the request callbacks, so
      // clearing it also empties 'events'. This must stay after removeObjects and
      // saveFailedEvents.
      this.trackingEvents.clear();

      // Apply cache limitation and synchronize
      this.adjustCache(list);
      list.synchronize();

      this.isTrackingInProgress = false;

      // Queue tasks when possible
      this.tryScheduleEventsProcessing();
   }

   /**
    * Save failed events for later re-sending.
    *
    * @param events Particular list of events which should be saved.
    */
   private void saveFailedEvents(List<EventEntry> events) {
      Debug.assertNotNull(this.failedEventsDataPath, "failedEventsDataPath");
      Debug.assertNotNull(events, "events");

      if (this.failedEventsDataPath != null && events != null) {
         this.appendEvents(events, this.failedEventsDataPath);
      }
   }

   private boolean appendEvents(List<EventEntry> events, File path) {
      DataOutputStream out = null;
      try {
         // Create data stream
         out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path, true)));
         this.writeEvents(out, events);
      } catch (Exception e) {
         // Close streams
         try {
            if (out != null) out.close();
         } catch (Exception ignored) {
         }
         Log.logException(e, "Can't save items to file: %s", path);
         return false;
      }

      // Close streams; a failed close means the data may not be written
      try {
         // close() flushes the buffered stream, so a failure here means the block may not be on
         // disk.
         out.close();
         return true;
      } catch (Exception e) {
         Log.logException(e, "Can't save items to file: %s", path);
         return false;
      }
   }

   private void writeEvents(DataOutput output, List<EventEntry> events) throws IOException {
      output.writeByte(SERIALIZATION_VERSION);
      // A count from 0xFFFF up is written as the mark 0xFFFF followed by the count as an int, so
      // smaller counts keep the 16-bit form of earlier files.
      output.writeShort(Math.min(events.size(), 0xFFFF));
      if (events.size() >= 0xFFFF) {
         output.writeInt(events.size());
      }
      for (EventEntry event : events) {
         event.write(output);
      }
   }

   private List<EventEntry> readEvents(File path) {
      if (!path.exists()) {
         return null;
      }

      DataInputStream in = null;
      List<EventEntry> events;
      try {
         // Create data stream
         in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
         events = readEvents(in);
      } catch (Exception e) {
         // Close streams
         try {
            if (in != null) in.close();
         } catch (Exception ignored) {
         }
         Log.logException(e, "Can't load events from file: %s", path);
         // Any read error, including one from a corrupt entry, yields null rather than a partial
         // list.
         return null;
      }

      // Close streams
      try {
         in.close();
         return events;
      } catch (Exception e) {
         Log.logException(e, "Can't load events from file: %s", path);
         return null;
      }
   }

   private List<EventEntry> readEvents(DataInputStream in) throws IOException, ClassNotFoundException {
      List<EventEntry> events = new ArrayList<>();
      // The failed-events file is opened in append mode, so it may hold several blocks, each a
      // version byte, a count and that many entries. Reading goes on until no bytes remain.
      while (in.available() > 0) {
         // Read version
         byte version = in.readByte();

         // Check the state before read
         if (version == 1) {
            int count = in.readUnsignedShort();
            if (count == 0xFFFF) {
               count = in.readInt();
            }
            for (int i = 0; i < count; i++) {
               EventEntry event = EventEntry.readEvent(in);
               events.add(event);
            }
         } else {
            // Any unknown version aborts the whole read. The caller then gets null, and earlier
            // good blocks in the same file are lost too.
            throw new IOException("Unexpected serialization version: " + version);
         }
      }

      return events;
   }

   /**
    * Clear and delete cached resources created by {@link EventTracker}.
    *
    * @param context Context of the application.
    */
   public static void clearCache(Context context) {
      File dataPath = FileUtils.internalStorageFile(context, DATA_FILE_PATH);
      File failedDataPath = FileUtils.internalStorageFile(context, FAILED_DATA_FILE_PATH);
      // Delete results are ignored; a missing file is not an error here.
      dataPath.delete();
      failedDataPath.delete();
   }

   public Context getContext() {
      return this.contextRef.get();
   }
}
