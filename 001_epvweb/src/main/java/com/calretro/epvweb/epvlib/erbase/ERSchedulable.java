/*
 * A task with a priority that lives in an ERHeap through the ERHeapable callbacks, ordered by
 * m_nPriority. A priority change moves its heap node. Subclasses override Run and must call
 * Finished, which lowers the owning scheduler's running count and starts the next queued task.
 */
package com.calretro.epvweb.epvlib.erbase;

public class ERSchedulable implements ERHeapable {
    protected int           m_nPriority;
    protected ERSchedulerST m_pScheduler;

    /**
     * The heap sets this through SetHeapNode; a null value means the task is not in a heap, which
     * is what IsInHeap reports.
     */
    ERHeap.HEAP_NODE          m_pHeapNode;

    // ERHeapable interface
    // ---------------------------------------
    @Override public boolean IsLess(Object c) {
        // The argument is cast without a check, so comparing against anything other than an
        // ERSchedulable throws ClassCastException.
        return (m_nPriority < ((ERSchedulable)c).m_nPriority);
    }
    @Override public boolean IsMore(Object c) {
        return (m_nPriority > ((ERSchedulable)c).m_nPriority);
    }
    @Override public boolean IsSame(Object c) {
        return (m_nPriority == ((ERSchedulable)c).m_nPriority);
    }
    @Override public void SetHeapNode(ERHeap.HEAP_NODE n) {
        m_pHeapNode = n;
    }

    // ---------------------------------------
    public void SetPriority(int nPriority) {
        // An unchanged priority returns early, so the heap is not reordered for nothing.
        if(m_nPriority == nPriority) return;  //-- No need to MoveHeap
        m_nPriority = nPriority;
        MoveHeap();
    }

    void MoveHeap() {
        if(m_pHeapNode != null) m_pHeapNode.Move();
    }
    void RemoveHeap() {
        if(m_pHeapNode != null) m_pHeapNode.Remove();
    }
    boolean IsInHeap() {
        return (m_pHeapNode != null);
    }

    // __________________________________________________________________________
    public void Run() {
        Finished(); //-- Not overriden
    }
    public void Finished() {
        // m_pScheduler is assigned in ERSchedulerST.AddTask, so a task that was never added throws
        // NullPointerException here.
        m_pScheduler.nRunning--;
        m_pScheduler.StartNextTask();
    }
}
