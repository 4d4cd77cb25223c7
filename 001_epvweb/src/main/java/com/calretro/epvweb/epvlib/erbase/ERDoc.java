/*
 * Holds the open studies in order, with each study's nOrdinal kept equal to its index by AddStudy
 * and RemoveStudyRefOnly. Studies are found by index, by UID or by URL. The priority methods pass
 * view positions to the matching study, treating an out-of-range study index as study 0.
 * GetFingerprint and GetStatus sum up all the studies.
 */
package com.calretro.epvweb.epvlib.erbase;

public class ERDoc {
    ERArray<ERStudy> m_vStudies = new ERArray<>();
    public boolean m_bChanged;

    public int NumStudies() { return m_vStudies.size(); }

    public ERStudy GetStudy(int i) {
        return i < 0 || i >= NumStudies() ? null : m_vStudies.get(i);
    }

    public ERStudy GetStudy(String studyUID) {
        for (int i = 0; i < NumStudies(); i++)
            if (GetStudy(i).GetStudyUID().equals(studyUID)) return GetStudy(i);
        return null;
    }

    // the stored URL can be a redirect: a URL naming the study UID matches too
    public ERStudy GetStudyUrl(String url) {
        for (int i = 0; i < NumStudies(); i++) {
            ERStudy s = GetStudy(i);
            // The UID test is skipped for an empty UID, because every URL contains the empty
            // string.
            if (url.equals(s.m_strURL) || (!s.GetStudyUID().isEmpty() && url.contains(s.GetStudyUID()))) return s;
        }
        return null;
    }

    public void AddStudy(ERStudy s) {
        // The ordinal is set before the add, so it equals the new index.
        s.nOrdinal = NumStudies();
        m_vStudies.add(s);
    }

    public void RemoveStudy(ERStudy s) {
        RemoveStudyRefOnly(s);
        // The study leaves the list first and is then deleted.
        s.delete();
    }

    public void RemoveStudyRefOnly(ERStudy s) {
        m_vStudies.remove(s);
        // Renumbering after a removal: removing study 1 of 0, 1, 2 gives the old study 2 ordinal
        // 1.
        for (int i = 0; i < NumStudies(); i++) GetStudy(i).nOrdinal = i;
    }

    public String GetFingerprint() {
        String f = "";
        // UIDs in order, each followed by ';': "A;B;" for two studies, so a change of order
        // changes the fingerprint.
        for (int i = 0; i < NumStudies(); i++) f += GetStudy(i).GetStudyUID() + ";";
        return f;
    }

    public void Changed() { m_bChanged = true; }

    public void createHashMap(int windowId) {}

    // the lowest study status, 0 without studies
    public int GetStatus() {
        // Starting from MAX_VALUE lets the first study set the minimum: statuses 2 and 1 give 1.
        int n = NumStudies() > 0 ? Integer.MAX_VALUE : 0;
        for (int i = 0; i < NumStudies(); i++) n = Math.min(n, GetStudy(i).status);
        return n;
    }

    // the server's doc holds one study while the client sends its own study index: out of range means study 0
    ERStudy Study(int n) {
        return GetStudy(n) != null ? GetStudy(n) : GetStudy(0);
    }

    public void SelectorViewPriorities(int nStudy, int nStart, int nEnd) {
        if (Study(nStudy) != null) Study(nStudy).SelectorViewPriorities(nStart, nEnd);
    }

    public void ImageViewPriorities(int nStudy, int nSeries, int nImage) {
        if (Study(nStudy) != null) Study(nStudy).ReadjustImgPriorities(nSeries, nImage);
    }

    // data: {study, series, image}
    public void CombinedViewPriorities(ERArray<int[]> data) {
        // Each study gets the {series, image} pairs whose study index maps to it through Study, so
        // out-of-range indices go to study 0; every study is called, even with an empty list.
        for (int s = 0; s < NumStudies(); s++) {
            ERArray<int[]> p = new ERArray<>();
            for (int k = 0; k < data.size(); k++)
                if (Study(data.get(k)[0]) == GetStudy(s)) p.add(new int[]{data.get(k)[1], data.get(k)[2]});
            GetStudy(s).CombinedViewPriorities(p);
        }
    }

    public void log(String s) {}
}
