/*
 * Fetches one texture tile of an image per scheduled run, hands it to the owning document, and
 * requeues itself while the image still has tiles. Run takes the next block from the image and
 * PumpBlock fetches it. Finished reports completion to the image once nothing is left.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.epvlib.erbase.ERSchedulable;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;

import mellevex.util.Helper;

public class ERImagePumpTask extends ERSchedulable {

    public ERImagePumpTask(ERImageServer _img, int priority) {
        img = _img;
        m_nPriority = priority;
    }

    ERImageServer img;
    JTextureBlock textureBlock;

    void PumpBlock(JTextureBlock tb) {
        // only blocks that are still empty get fetched
        if (tb.status != 0) {
            return;
        }
        // Status 1 marks the block as taken before the fetch, so a second call with the same block
        // returns at the check above.
        tb.status = 1;
        String imgPath = img.AssembleFrameRequest();
        int x = (int) tb.tile_pos.x;
        int y = (int) tb.tile_pos.y;
        int w = (int) tb.texture_size.x;
        int h = (int) tb.texture_size.y;
        // The header is "seriesOrdinal,imageOrdinal,chunk", and it is pushed to the document
        // together with the tile bytes.
        String header = "";
        header = header + Integer.toString(img.GetParentSeries().nOrdinal);
        int nImg = img.nOrdinal;
        header = header + "," + Integer.toString(nImg);
        // if this is a thumbnail, use negative numbers
        int nCnk = tb.ordinal;
        if (img.IsThumb())
            nCnk = -(100 + nCnk);
        header = header + "," + Integer.toString(nCnk);

        ERDocServer doc = img.GetParentDoc();
        byte data[] = ERFrameTiler.GetBytes(imgPath, x, y, w, h);
        if (data == null || data.length < 1 ) {
            Helper.ERRORLOG("ERImagePumpTask","PumBlock Error fetching tile (" + header + ") from " + imgPath);
        }
        doc.PushBlock(header, data);
    }

    @Override
    public void Run() {
        textureBlock = img.GetNextBlockToDownload();
        if (textureBlock != null)
            PumpBlock(textureBlock);
        if (img.MoreToDownload()) {
            img.ScheduleDownload(m_pScheduler);
        }
        Finished();
    }

    @Override
    public void Finished() {
        if (!img.MoreToDownload()) {
            img.DownloadComplete();
        }
    }

}
