/*
 * Scheduler for a document's download tasks that starts nothing while the document has no client
 * connection; otherwise it defers to ERSchedulerST.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.epvlib.erbase.ERSchedulerST;

public class ERPumpScheduler extends ERSchedulerST {

    public ERPumpScheduler(int maxRun, ERDocServer _doc) {
        super(maxRun);
        doc = _doc;
    }

    private final ERDocServer doc;

    @Override
    public synchronized void StartNextTask() {
        if (doc.Unconnected())
            return;
        super.StartNextTask();
    }

}
