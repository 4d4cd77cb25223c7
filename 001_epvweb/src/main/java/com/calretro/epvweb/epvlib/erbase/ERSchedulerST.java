/*
 * Runs queued ERSchedulable tasks in heap order and limits how many count as running at once.
 * AddTask queues a task and at once tries to start more. Each task that starts is removed from the
 * heap and its Run is called on the calling thread. A slot frees up when a task calls Finished or
 * when ScratchOne is called. AddTask, ScratchOne, StartNextTask and IsEmpty are synchronized on
 * the scheduler.
 */
package com.calretro.epvweb.epvlib.erbase;

public class ERSchedulerST {
    public ERSchedulerST(int maxRun){
        nMaxRun = maxRun;
    }
    //------------------------------------------------------------------------------------
    // class ERTaskHeap
    public class ERTaskHeap extends ERHeap {
        public ERSchedulable GetHead() {
            if(m_head == null) return null;
            return (ERSchedulable)m_head.data;
        }
        boolean IsInHeap(ERSchedulable pTask) {
            HEAP_NODE p = m_head;
            while(p != null && p.data != pTask) p = p.next;
            return (p != null);
        }
        HEAP_NODE CheckTaskHeap() {
            return (m_head != null ? m_head.Check() : null);
        }
    };
    protected ERTaskHeap      m_TaskHeap = new ERTaskHeap();
    //------------------------------------------------------------------------------------
    int				         m_nDisableCnt;     //-- Number of uncancellable requests
    // __________________________________________________________________________
    protected void      AddToQueue(ERSchedulable pTask) {
        m_TaskHeap.AddElement(pTask);
    }
    void      RearrangeQueue() {
        if(!m_TaskHeap.IsEmpty()) StartNextTask();
    }

    // __________________________________________________________________________
    public synchronized void AddTask(ERSchedulable pTask) {
        if(pTask == null) return;
        pTask.m_pScheduler = this;
        AddToQueue(pTask);
        StartNextTask();

    }


    /**
     * The constructor overwrites this initial 1, so maxRun sets the actual limit.
     */
    protected int           nMaxRun = 1;
    public void      SetMaxRun(int i) {
        nMaxRun = i;
    }


    protected int           nRunning = 0;    //-- Number of requests running
    public synchronized void ScratchOne() {
        // The floor at zero stops an extra call from driving the count negative; the method still
        // tries to start queued tasks either way.
        if(nRunning > 0) nRunning--;
        StartNextTask();
    }

    // __________________________________________________________________________
    // Starting and ending of requests
    // __________________________________________________________________________
    public synchronized void StartNextTask() {
        // Example: nMaxRun 2, nothing running, three tasks queued. This loop starts two of them,
        // and the third waits until one calls Finished or ScratchOne frees a slot.
        while(nRunning < nMaxRun) {
            ERSchedulable pTask = m_TaskHeap.GetHead();
            if(pTask == null) break;
            // The count is raised before Run. A task whose Run calls Finished straight away
            // therefore lowers it again and re-enters this method on the same thread, which is
            // allowed because synchronized locks are reentrant.
            nRunning++;
            // The head is removed before Run, so a re-entrant StartNextTask call from Finished
            // cannot pick the same task again.
            m_TaskHeap.GetElement();
            pTask.Run();
        }
    }

    public synchronized boolean IsEmpty(){
        return m_TaskHeap.IsEmpty();
    }

};
