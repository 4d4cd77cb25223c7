/*
 * Exercises ERHeap as a priority queue of ERSchedulable tasks that leave it through GetElement or
 * RemoveHeap, or are reordered by SetPriority.
 */
package com.calretro.epvweb.epvlib.erbase;

import static org.junit.Assert.*;

import org.junit.Test;

// the heap serves the largest priority first, equal ones in arrival order
public class ERHeapTest {
	static ERSchedulable task(int p) {
		ERSchedulable t = new ERSchedulable();
		t.m_nPriority = p;
		return t;
	}

	@Test
	public void largestFirstAndMovedOnPriorityChange() {
		ERHeap h = new ERHeap();
		ERSchedulable a = task(0), b = task(5), c = task(0), d = task(-3);
		for (ERSchedulable t : new ERSchedulable[]{a, b, c, d}) h.AddElement(t);
		assertNull(h.m_head.Check());
		// d jumps from -3 to 9 and goes to the top; once c is removed, b (5) and then a (0)
		// follow.
		d.SetPriority(9);
		c.RemoveHeap();
		assertFalse(c.IsInHeap());
		assertSame(d, h.GetElement());
		assertFalse(d.IsInHeap());
		assertSame(b, h.GetElement());
		assertSame(a, h.GetElement());
		assertTrue(h.IsEmpty());
		assertNull(h.GetElement());
	}
}
