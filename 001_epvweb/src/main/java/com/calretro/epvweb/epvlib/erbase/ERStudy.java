package com.calretro.epvweb.epvlib.erbase;

public class ERStudy {
    public int nOrdinal;        //-- Index in the parent doc
    protected int status = 0;   //-- 0 new, 2 parsed or empty
    protected String m_strURL;  //-- "dud" for this server
    ERDoc m_pParentDoc;
    ERArray<ERSeries> m_vSeries = new ERArray<>();

    String m_strStudyUID, m_strServerID, m_strPatientName, m_strStudyDateTime, m_strPatientDOB, m_strPatientAge,
            m_strPatientSex, m_strAccn, m_strDescription;
    boolean m_bLocal;

    public ERStudy(ERDoc pDoc, String url) {
        m_pParentDoc = pDoc;
        m_strURL = url;
    }

    public boolean InitFromXML(String xml) { return false; }

    public ERSeries SeriesFactory(String uid, String desc, String mod) { return new ERSeries(uid, desc, mod); }

    public void SetStudyParams(String uid, String serverId, String patientName, String studyDateTime, boolean bLocal,
                               String dob, String age, String sex, String accn, String description) {
        m_strStudyUID = uid;
        m_strServerID = serverId;
        m_strPatientName = patientName;
        m_strStudyDateTime = studyDateTime;
        m_bLocal = bLocal;
        m_strPatientDOB = dob;
        m_strPatientAge = age;
        m_strPatientSex = sex;
        m_strAccn = accn;
        m_strDescription = description;
    }

    static String NN(String s) { return s == null ? "" : s; }

    public String GetStudyUID() { return NN(m_strStudyUID); }
    public String GetPatientName() { return NN(m_strPatientName); }
    public String GetStudyDateTime() { return NN(m_strStudyDateTime); }
    public String GetStudyDesc() { return NN(m_strDescription); }
    public String GetPatientDOB() { return NN(m_strPatientDOB); }
    public String GetPatientAge() { return NN(m_strPatientAge); }
    public String GetPatientSex() { return NN(m_strPatientSex); }
    public String GetStudyAccn() { return NN(m_strAccn); }

    public ERDoc GetParentDoc() { return m_pParentDoc; }

    public int NumSeries() { return m_vSeries.size(); }

    public ERSeries GetSeries(int i) {
        return i < 0 || i >= NumSeries() ? null : m_vSeries.get(i);
    }

    public void AddSeries(ERSeries s) {
        s.nOrdinal = NumSeries();
        s.SetParentStudy(this);
        m_vSeries.add(s);
    }

    public ERImage GetImage(String id) {
        for (int i = 0; i < NumSeries(); i++) {
            ERImage img = GetSeries(i).GetImage(id);
            if (img != null) return img;
        }
        return null;
    }

    public int GetSeriesIndexFromUID(String uid) {
        for (int i = 0; i < NumSeries(); i++)
            if (GetSeries(i).GetSeriesUID().equals(uid)) return i;
        return -1;
    }

    // the series (the caller included) with an image in the frame of reference
    public int GetNumSeriesInFrameRef(int frameRef) {
        int n = 0;
        while (GetSeriesInFrameRef(frameRef, n) != null) n++;
        return n;
    }

    public ERSeries GetSeriesInFrameRef(int frameRef, int k) {
        for (int i = 0; i < NumSeries(); i++) {
            ERSeries s = GetSeries(i);
            for (int j = 0; j < s.NumImages(); j++)
                if (s.GetImage(j).GetFrameRef() == frameRef) {
                    if (k-- == 0) return s;
                    break;
                }
        }
        return null;
    }

    // prepares every image and thumbnail for download; imageID is null or "objectUID_n"
    public void InitAllImages(String imageID) {
        for (int i = 0; i < NumSeries(); i++) {
            ERSeries s = GetSeries(i);
            if (s.NumImages() > 0) s.FindPIPs();
            for (int j = 0; j < s.NumImages(); j++) {
                s.GetImage(j).ScheduleDownload(imageID);
                s.GetImage(j).GetThumbnail().ScheduleDownload(imageID);
            }
        }
    }

    // thumbnails first; then the focused series from nImage outwards, then the other series by their distance to it.
    // (-1,-1): no focus
    public void ReadjustImgPriorities(int nSeries, int nImage) {
        for (int i = 0; i < NumSeries(); i++) {
            GetSeries(i).ReadjustThumbPriorities(-1);
            if (i == nSeries)
                GetSeries(i).ReadjustImgPriorities(nImage);
            else
                Background(GetSeries(i), nSeries < 0 ? i : Math.abs(i - nSeries));
        }
    }

    // p: {series, image} in view
    public void CombinedViewPriorities(ERArray<int[]> p) {
        for (int i = 0; i < NumSeries(); i++) {
            GetSeries(i).ReadjustThumbPriorities(-1);
            ERArray<int[]> imgs = new ERArray<>();
            int d = Integer.MAX_VALUE / 2;
            for (int k = 0; k < p.size(); k++) {
                if (p.get(k)[0] == i) imgs.add(new int[]{p.get(k)[1]});
                d = Math.min(d, Math.abs(p.get(k)[0] - i));
            }
            if (imgs.isEmpty())
                Background(GetSeries(i), d);
            else
                GetSeries(i).ReadjustImgPrioritiesCombined(imgs);
        }
    }

    // the thumbnails of the series nStart..nEnd-1 in sight before all else (-2), the other thumbnails -1, the images as they are
    public void SelectorViewPriorities(int nStart, int nEnd) {
        for (int i = 0; i < NumSeries(); i++)
            for (int j = 0; j < GetSeries(i).NumImages(); j++)
                GetSeries(i).GetImage(j).GetThumbnail().ModifyPriority(i >= nStart && i < nEnd ? -2 : -1);
    }

    // after every image of the series in view
    static void Background(ERSeries s, int nDistance) {
        for (int j = 0; j < s.NumImages(); j++)
            s.GetImage(j).ModifyPriority(Math.min(nDistance + 1, 1000) * 100000 + j);
    }

    int m_nStreamPos;   //-- characters of the cumulative HTTP text already used

    // blocks "<series>,<image>,<chunk>:<base64>\n"; chunk -(100+k) is thumbnail block k.
    // A WebSocket message holds one block; the HTTP text grows and repeats what was used before.
    public void WSProcessImageBlock(String data) {
        int p = 0;
        if (m_nStreamPos > 0 && data.length() > m_nStreamPos && data.charAt(m_nStreamPos - 1) == '\n')
            p = m_nStreamPos;
        int e = data.indexOf('\n', p);
        while (e >= 0) {
            int c = data.indexOf(':', p);
            String[] h = data.substring(p, c).split(",");
            BlockReceived(Integer.parseInt(h[0]), Integer.parseInt(h[1]), Integer.parseInt(h[2]), data.substring(c + 1, e));
            p = e + 1;
            e = data.indexOf('\n', p);
        }
        m_nStreamPos = p;
    }

    // the client stores the block and acknowledges it
    public void BlockReceived(int nSeries, int nImage, int nChunk, String base64) {}

    public void delete() {
        for (int i = 0; i < NumSeries(); i++) GetSeries(i).delete();
        m_vSeries.clear();
    }
}
