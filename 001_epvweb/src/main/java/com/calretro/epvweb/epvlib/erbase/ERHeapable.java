/*
 * Comparison and node back-link contract for elements kept in ERHeap.
 */
package com.calretro.epvweb.epvlib.erbase;

public interface ERHeapable {
    boolean IsLess(Object c);
    boolean IsMore(Object c);
    boolean IsSame(Object c);
    void SetHeapNode(ERHeap.HEAP_NODE n);
}
