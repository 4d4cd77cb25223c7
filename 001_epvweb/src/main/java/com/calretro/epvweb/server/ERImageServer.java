/*
 * Server-side image that checks a tile request id against its own place in the series and, on a
 * match, queues an ERImagePumpTask on the document's scheduler. factory lets the base class create
 * instances of this type. GetParentDoc walks image, series, study and doc, and casts the result to
 * ERDocServer.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSchedulerST;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

public class ERImageServer extends ERImage {

    String m_strObjUID;
    public ERImageServer(int n, String sUID, String sFN, int w, int h,
                         float ri, float rs, Vector3f res, int nBytes, int iFrameRef, Vector3f imgPos,
                         Matrix4x4f imgOrient, float win, float lev, boolean bNoMetrics, String strSOPClassUID,
                         String strAttachType) {
        super(n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, imgPos, imgOrient, win,
                lev, bNoMetrics, strSOPClassUID, strAttachType);
        m_strObjUID = sUID;
    }

    @Override
    public ERImage factory(int order, String sUID, String sFN, int w, int h,
                           float ri, float rs, Vector3f res, int nBytes, int iFrameRef, Vector3f pos,
                           Matrix4x4f orient, float win, float lev, boolean bNoMetricsAvail,
                           String[] strPatientOrientation, String strSOPClassID, String strAttachType) {
        return new ERImageServer(order, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef,
                pos, orient, win, lev, bNoMetricsAvail, strSOPClassID, strAttachType);
    }

    public ERDocServer GetParentDoc() {
        return (ERDocServer) GetParentSeries().GetParentStudy().GetParentDoc();
    }

    /**
     * The id has the form "<objectUID>_<n>". The part before the first underscore must equal this
     * image's UID, and n is a 1-based count among images 0..nOrdinal of the series that share that
     * UID. Each earlier match decrements n, and true comes only when n reaches 1 at this image
     * itself. Example: images 0, 2 and 3 share the UID and this is image 3. "uid_3" counts 3→2→1
     * and returns true, while "uid_2" is already at 1 on image 2 and returns false.
     */
    private boolean checkID(String id) {
        String myID = id.substring(0, id.indexOf("_"));
        if (!myID.equals(m_strObjUID))
            return false;
        int num = Integer.parseInt(id.substring(id.indexOf("_")+1));
        ERSeries series = GetParentSeries();
        for (int k = 0; k<=nOrdinal; k++)
            if (series.GetImage(k).GetObjectUID().equals(myID))
                if (num == 1 && k == nOrdinal)
                    return true;
                else
                    num--;
        return false;
    }
    @Override
    public void ScheduleDownload(String imageID) {
        // A null id schedules unconditionally; any other id schedules only if it names this image.
        if (imageID == null || checkID(imageID))
            ScheduleDownload(GetParentDoc().sch);
    }

    public void ScheduleDownload(ERSchedulerST sch) {
        // Each call replaces m_pDownloadTask with a fresh task carrying the image priority
        // negated.
        m_pDownloadTask = new ERImagePumpTask(this, - m_nPriority);
        sch.AddTask(m_pDownloadTask);
    }

}
