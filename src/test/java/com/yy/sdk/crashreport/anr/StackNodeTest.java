/*
 * Checks the node pool reached through StackNode's companion: recycleUnchecked() hands a node
 * back, and obtain() gives pooled nodes first, the most recently recycled first, then new nodes
 * once the pool is empty.
 */
package com.yy.sdk.crashreport.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StackNodeTest {
    @Test
    public void obtainReturnsRecycledNodeCleared() {
        StackNode node = new StackNode();
        node.setTime(42);
        node.setStackTraceElements(new Throwable().getStackTrace());
        // Recycling must clear the time, the frames and the link, as the asserts below check.
        node.recycleUnchecked();

        StackNode obtained = StackNode.Companion.obtain();
        assertSame(node, obtained);
        assertEquals(0, obtained.getTime());
        assertNull(obtained.getStackTraceElements());
        assertNull(obtained.getNext());
    }

    @Test
    public void poolKeepsAtMost201NodesThenObtainGivesNewNodes() {
        for (int i = 0; i < 201; i++) {
            StackNode.Companion.obtain(); // empties what other tests left in the pool
        }
        List<StackNode> recycled = new ArrayList<>();
        for (int i = 0; i < 202; i++) {
            recycled.add(new StackNode());
            recycled.get(i).recycleUnchecked();
        }
        // Only 201 nodes fit, so recycled.get(201) was dropped, and obtain() returns indices 200
        // down to 0.
        for (int i = 200; i >= 0; i--) {
            assertSame(recycled.get(i), StackNode.Companion.obtain());
        }
        // The pool is empty now, so obtain() gives back a new node.
        assertFalse(recycled.contains(StackNode.Companion.obtain()));
    }
}
