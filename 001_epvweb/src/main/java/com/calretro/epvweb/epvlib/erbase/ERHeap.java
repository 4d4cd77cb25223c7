/*
 * Keeps ERHeapable elements in a doubly linked list sorted by IsMore, so GetElement pops the head
 * in constant time while AddElement and Move insert by a linear walk from the head. Each element
 * receives its node through SetHeapNode. After its comparison result changes, the element can call
 * Move to re-sort itself, or Remove to leave the list.
 */
package com.calretro.epvweb.epvlib.erbase;

// priority list kept sorted: m_head holds the element with the largest priority (IsMore first), equal ones in arrival order
public class ERHeap {

    public class HEAP_NODE {
        public ERHeapable data;
        public HEAP_NODE next;
        HEAP_NODE prev;

        HEAP_NODE(ERHeapable e) {
            data = e;
        }

        // the first node from here on that is out of order, or null
        public HEAP_NODE Check() {
            for (HEAP_NODE p = this; p.next != null; p = p.next)
                if (p.next.data.IsMore(p.data)) return p.next;
            return null;
        }

        public void Move() {
            Unlink();
            Insert(this);
        }

        public void Remove() {
            Unlink();
            data.SetHeapNode(null);
        }

        /**
         * Detaches the node and clears its links; when it was the head, the head advances to its
         * successor.
         */
        void Unlink() {
            if (prev != null) prev.next = next;
            else if (m_head == this) m_head = next;
            if (next != null) next.prev = prev;
            prev = next = null;
        }
    }

    protected HEAP_NODE m_head;

    public ERHeap() {}

    void Insert(HEAP_NODE n) {
        HEAP_NODE p = m_head, last = null;
        // The walk stops only at the first element that n is more than, so n lands after every
        // equal element and equal priorities leave in arrival order.
        while (p != null && !n.data.IsMore(p.data)) {
            last = p;
            p = p.next;
        }
        n.prev = last;
        n.next = p;
        if (p != null) p.prev = n;
        if (last != null) last.next = n;
        else m_head = n;
    }

    public void AddElement(ERHeapable e) {
        HEAP_NODE n = new HEAP_NODE(e);
        Insert(n);
        e.SetHeapNode(n);
    }

    public ERHeapable GetElement() {
        if (m_head == null) return null;
        HEAP_NODE n = m_head;
        n.Remove();
        return n.data;
    }

    public boolean IsEmpty() {
        return m_head == null;
    }
}
