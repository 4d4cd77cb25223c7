/*
 * Describes one image frame as a JVolume cut into 128x128 texture blocks, each carrying the
 * matrices that place its unit square in world space and in its texture. GetThumbnail lazily
 * builds a smaller ERImage of the same class over the same world rectangle, linked to the same
 * series and ordinal. Download state lives in the blocks' status and data. Priorities are stored
 * here and forwarded to a download task when one is set. delete and lostChild free block textures
 * and recurse into the thumbnail.
 */
package com.calretro.epvweb.epvlib.erbase;

import com.calretro.epvweb.epvlib.hanging.CMammoProperties;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.calretro.epvweb.epvlib.jvol.JVolume;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

// one frame: 128x128 blocks (an edge block is a whole 128x128 texture too, its UnitsToTextureCoords mark the part the image
// fills) and a thumbnail of one block covering the same world rectangle
public class ERImage extends JVolume {
    /**
     * Block edge in pixels; also the long side of a thumbnail and the divisor for edge-block
     * texture scales.
     */
    public static final int TILE = 128;

    public int nOrdinal;     //-- Index in the parent series
    /**
     * Last value given to ModifyPriority, kept even while no download task exists.
     */
    protected int m_nPriority;
    protected ERSchedulable m_pDownloadTask;
    protected int nScheduledBlock;
    public boolean m_bIsLocalizer = false;
    public String m_strAttachmentType;

    int m_nFrameNum, m_nWidth, m_nHeight, m_nFrameRef;
    String m_strObjectUID, m_strFileName, m_strSOPClassUID;
    Vector3f m_vSpacing, m_vPos;
    Matrix4x4f m_mOrient;
    float m_fWindow, m_fLevel;
    boolean m_bNoMetrics, m_bThumb;
    /**
     * Built once by GetThumbnail and reused; a thumbnail never gets one, since GetThumbnail
     * returns this for it.
     */
    ERImage m_pThumb;
    ERSeries m_pParentSeries;
    int m_nProcessedBytes;
    ERArray<ERImaLib> m_vIma = new ERArray<>();
    ERArray<ERPSgLib> m_vPSg = new ERArray<>();

    public ERImage(int n, String sUID, String sFN, int w, int h, float ri, float rs, Vector3f res, int nBytes,
                   int iFrameRef, Vector3f pos, Matrix4x4f orient, float win, float lev, boolean bNoMetrics,
                   String strSOPClassUID, String strAttachType) {
        m_nFrameNum = n;
        m_strObjectUID = sUID;
        m_strFileName = sFN;
        m_nWidth = w;
        m_nHeight = h;
        m_fRescaleIntercept = ri;
        m_fRescaleSlope = rs;
        m_vSpacing = res;
        m_nBytesPerVoxel = nBytes;
        m_nFrameRef = iFrameRef;
        m_vPos = pos;
        m_mOrient = orient;
        m_fWindow = win;
        m_fLevel = lev;
        m_bNoMetrics = bNoMetrics;
        m_strSOPClassUID = strSOPClassUID;
        m_strAttachmentType = strAttachType == null ? "" : strAttachType;

        // Blocks per row and column, rounded up: a 300x200 image gives nx=3, ny=2, so 6 blocks
        // numbered row by row.
        int nx = (w + TILE - 1) / TILE, ny = (h + TILE - 1) / TILE;
        nBlocks = nx * ny;
        m_pBlockDescriptor = new JTextureBlock[nBlocks];
        // The orientation's first row is the image row direction, the second the column direction,
        // the third the normal.
        Vector3f rowDir = orient.r1(), colDir = orient.r2(), normal = orient.r3();
        for (int i = 0; i < nBlocks; i++) {
            JTextureBlock tb = new JTextureBlock();
            // Pixel origin of block i: with nx=3, block 4 sits at tx=128, ty=128.
            int tx = (i % nx) * TILE, ty = (i / nx) * TILE;
            // Pixels the image covers in this block; a 300-wide image gives its third column
            // uw=300-256=44.
            float uw = Math.min(TILE, w - tx), uh = Math.min(TILE, h - ty);
            tb.ordinal = i;
            tb.owner = this;
            tb.tile_pos = new Vector3f(tx, ty, 0);
            // unit square -> tile rectangle; pos is the centre of the first pixel
            Vector3f c0 = rowDir.mul(uw * res.x), c1 = colDir.mul(uh * res.y);
            // Block corner lies half a pixel before the first pixel centre along row and column,
            // so the unit square starts at the pixel's outer edge.
            Vector3f t = pos.add(rowDir.mul((tx - 0.5f) * res.x)).add(colDir.mul((ty - 0.5f) * res.y));
            // Written as columns of the row-major matrix: unit x maps to c0, unit y to c1, unit z
            // to the normal, the origin to t.
            float[] d = tb.UnitsToWorldCoords.data;
            d[0] = c0.x;
            d[1] = c1.x;
            d[2] = normal.x;
            d[3] = t.x;
            d[4] = c0.y;
            d[5] = c1.y;
            d[6] = normal.y;
            d[7] = t.y;
            d[8] = c0.z;
            d[9] = c1.z;
            d[10] = normal.z;
            d[11] = t.z;
            // Limits the unit square to the filled part of the 128x128 texture; the 44-pixel edge
            // block uses 44/128 = 0.34375 of its width.
            tb.UnitsToTextureCoords.data[0] = uw / TILE;
            tb.UnitsToTextureCoords.data[5] = uh / TILE;
            m_pBlockDescriptor[i] = tb;
        }
    }

    // virtual constructor, so that the thumbnail is of the same class
    public ERImage factory(int n, String sUID, String sFN, int w, int h, float ri, float rs, Vector3f res, int nBytes,
                           int iFrameRef, Vector3f pos, Matrix4x4f orient, float win, float lev, boolean bNoMetrics,
                           String[] strPatientOrientation, String strSOPClassUID, String strAttachType) {
        return new ERImage(n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, orient, win, lev, bNoMetrics,
                strSOPClassUID, strAttachType);
    }

    // long side TILE; same world rectangle as the image; same series and ordinal
    public ERImage GetThumbnail() {
        // A thumbnail is its own thumbnail, so no chain of ever smaller images is built.
        if (m_bThumb) return this;
        if (m_pThumb == null) {
            // The longer side becomes TILE and the other keeps the aspect ratio, at least 1:
            // 512x256 gives 128x64, 256x512 gives 64x128.
            boolean wide = m_nWidth >= m_nHeight;
            int tw = wide ? TILE : Math.max(1, Math.round(m_nWidth * (float) TILE / m_nHeight));
            int th = wide ? Math.max(1, Math.round(m_nHeight * (float) TILE / m_nWidth)) : TILE;
            // Spacing grows by the shrink factor so the thumbnail spans the same world extent: 512
            // pixels down to 128 gives four times the row spacing.
            Vector3f res = new Vector3f(m_vSpacing.x * m_nWidth / tw, m_vSpacing.y * m_nHeight / th, m_vSpacing.z);
            // Shifts the first pixel centre by half the spacing difference so the outer edges
            // coincide; spacing 1 to 4 moves it 1.5 along the row.
            Vector3f pos = m_vPos.add(m_mOrient.r1().mul((res.x - m_vSpacing.x) / 2)).add(m_mOrient.r2().mul((res.y - m_vSpacing.y) / 2));
            m_pThumb = factory(m_nFrameNum, m_strObjectUID, m_strFileName, tw, th, m_fRescaleIntercept, m_fRescaleSlope, res,
                    m_nBytesPerVoxel, m_nFrameRef, pos, m_mOrient, m_fWindow, m_fLevel, m_bNoMetrics, null, m_strSOPClassUID,
                    m_strAttachmentType);
            // factory does not carry these, so they are set on the new object.
            m_pThumb.m_bThumb = true;
            m_pThumb.nOrdinal = nOrdinal;
            m_pThumb.m_pParentSeries = m_pParentSeries;
        }
        return m_pThumb;
    }

    public boolean IsThumb() { return m_bThumb; }

    // "<studyUID>/<fileName>_<frame>"; the frame id of the tiles adds ".128x128t" for the thumbnail
    public String getImageID() {
        // Needs the parent series and its study to be set; the thumbnail shares them, so both give
        // the same ID.
        return m_pParentSeries.GetParentStudy().GetStudyUID() + "/" + m_strFileName + "_" + m_nFrameNum;
    }

    public String AssembleFrameRequest() {
        return getImageID() + (m_bThumb ? ".128x128t" : "");
    }

    public int getImageIndex() { return nOrdinal; }
    public float GetWindow() { return m_fWindow; }
    public float GetLevel() { return m_fLevel; }
    public String GetObjectUID() { return m_strObjectUID; }
    public boolean NoMetrics() { return m_bNoMetrics; }
    public String GetSOPClassUID() { return m_strSOPClassUID; }
    public int GetFrameRef() { return m_nFrameRef; }
    public Vector3f GetUntransformedNormal() { return m_mOrient.r3(); }

    // -1 unknown, 0 axial, 1 coronal, 2 sagittal
    public int GetHeuristicOrientation() {
        if (m_nFrameRef < 0) return -1;
        Vector3f n = m_mOrient.r3();
        float x = Math.abs(n.x), y = Math.abs(n.y), z = Math.abs(n.z);
        // Picks the largest absolute component of the normal; ties favour z, then y, so (0, 0.7,
        // 0.7) counts as axial.
        return z >= x && z >= y ? 0 : (y >= x ? 1 : 2);
    }

    // the study description carries no laterality or view
    public void GetMammoProps(CMammoProperties props) {}

    public boolean ForProcessing() {
        return SOPIn(".1.1", ".2.1", ".3.1");
    }

    public boolean ForPresentation() {
        return SOPIn(".1", ".2", ".3");
    }

    // DX, MG, IO image storage (1.2.840.10008.5.1.4.1.1.1.x) with the given endings
    private boolean SOPIn(String... ends) {
        // Exact string match; a null SOP class matches nothing.
        for (String e : ends)
            if (("1.2.840.10008.5.1.4.1.1.1" + e).equals(m_strSOPClassUID)) return true;
        return false;
    }

    public ERSeries GetParentSeries() { return m_pParentSeries; }
    public void SetParentSeries(ERSeries s) { m_pParentSeries = s; }

    public boolean IsDownloaded() {
        // An image with no blocks counts as downloaded.
        for (int i = 0; i < nBlocks; i++)
            if (!m_pBlockDescriptor[i].IsDownloaded()) return false;
        return true;
    }

    // p = 0 for the image in view, |i - focus| for its neighbours, -1 for thumbnails; the smallest p is pumped first
    public void ModifyPriority(int p) {
        m_nPriority = p;
        if (m_pDownloadTask != null) m_pDownloadTask.SetPriority(-p);
    }

    public int GetPriority() { return m_nPriority; }

    public void ScheduleDownload(String imageID) {}

    public JTextureBlock GetNextBlockToDownload() {
        // Blocks are handed out in row-major order, the first with status 0 first; null once every
        // block left status 0.
        for (int i = 0; i < nBlocks; i++)
            if (m_pBlockDescriptor[i].status == 0) return m_pBlockDescriptor[i];
        return null;
    }

    public boolean MoreToDownload() {
        return GetNextBlockToDownload() != null;
    }

    public void DownloadComplete() {
        // Without a task, later ModifyPriority calls only store the value.
        m_pDownloadTask = null;
    }

    public void IncProcessed(int bytes) { m_nProcessedBytes += bytes; }

    public int GetCompletionCurrent() { return nScheduledBlock; }
    public int GetCompletionTotal() { return nBlocks; }

    public String GetOrientationText(int pos) { return ""; }

    public void CameraLookingFrom(Vector3f eye) {}

    public void addIma(ERImaLib ima) { m_vIma.add(ima); }
    public void addPSg(ERPSgLib psg) { m_vPSg.add(psg); }

    public void delete() {
        // Frees the pixel data and the texture of every window slot; the thumbnail is released the
        // same way.
        for (int i = 0; i < nBlocks; i++) {
            m_pBlockDescriptor[i].pData = null;
            for (int w = 0; w < JTextureBlock.MAX_WINDOWS; w++) Drop(m_pBlockDescriptor[i], w);
        }
        if (m_pThumb != null) m_pThumb.delete();
    }

    // a window went away: free its textures and canvas caches
    public void lostChild(int ind) {
        for (int i = 0; i < nBlocks; i++) Drop(m_pBlockDescriptor[i], ind);
        if (m_pThumb != null) m_pThumb.lostChild(ind);
    }

    private static void Drop(JTextureBlock tb, int w) {
        // Release deletes the texture through its manager; nulling the slots lets JTextureManager
        // see it as gone and skip deleting it again.
        if (tb.pTex_a[w] != null) tb.pTex_a[w].Release();
        tb.pTex_a[w] = null;
        tb.pCache_a[w] = null;
    }
}
