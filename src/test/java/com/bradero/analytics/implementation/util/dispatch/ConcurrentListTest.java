package com.bradero.analytics.implementation.util.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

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
}
