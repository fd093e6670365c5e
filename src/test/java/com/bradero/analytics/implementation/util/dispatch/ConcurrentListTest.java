package com.bradero.analytics.implementation.util.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConcurrentListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storedItemsAreAppendedAndAnEmptyListDeletesTheFile() throws Exception {
        File file = new File(folder.getRoot(), "list");
        ConcurrentList<String> list = new ConcurrentList<>(file);
        list.addAll(List.of("a", "b"));
        assertTrue(list.synchronize());

        ConcurrentList<String> restored = new ConcurrentList<>(file);
        restored.addObject("z");
        assertTrue(restored.appendFromStorage());
        assertEquals(List.of("z", "a", "b"), restored.getInternalList());

        restored.removeObjects(List.of("z", "a", "b"));
        assertTrue(restored.synchronize());
        assertFalse(file.exists());
        assertFalse(restored.appendFromStorage());
        String[] items = list.toArray(new String[0]);
        assertArrayEquals(new String[] {"a", "b"}, items);
    }

    @Test
    public void dispatchedBlocksRunInOrder() {
        ConcurrentList<Integer> list = new ConcurrentList<>();
        for (int i = 0; i < 100; i++) {
            final int value = i;
            list.asyncDispatch(l -> l.addObject(value));
        }
        list.waitUntilAllOperationsAreFinished();

        assertEquals(100, list.size());
        for (int i = 0; i < 100; i++) {
            assertEquals(i, (int) list.getInternalList().get(i));
        }
    }

    @Test
    public void cancellingQueuedBlocksWakesAWaiter() throws Exception {
        ConcurrentList<Integer> list = new ConcurrentList<>();
        CountDownLatch release = new CountDownLatch(1);
        // Holds the queue's thread outside any block, so the next block stays queued.
        list.asyncDispatch(l -> new Handler(Looper.myLooper()).post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        list.waitUntilAllOperationsAreFinished();
        list.asyncDispatch(l -> l.addObject(1));

        Thread waiter = new Thread(list::waitUntilAllOperationsAreFinished);
        waiter.setDaemon(true);
        waiter.start();
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        list.cancelAllOperations();
        release.countDown();

        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertEquals(0, list.size());
    }
}
