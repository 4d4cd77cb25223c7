/*
 * Checks how an ERImage is cut into 128-pixel texture blocks plus a one-block thumbnail, and in
 * what order their downloads run. Pump serves as the download task: the scheduler runs one task at
 * a time by priority, and each Run marks one block fetched and records its image in the shared
 * order list. The list thus shows the order that the study's priorities produce.
 */
package com.calretro.epvweb.epvlib.erbase;

import static org.junit.Assert.*;

import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;
import java.util.ArrayList;
import org.junit.Test;

// images split into 128x128 blocks and a thumbnail, pumped in priority order, marked done
public class ERImageBlocksTest {
	/**
	 * Spacing (2,3), position (5,6,7), identity orientation and one byte per voxel.
	 */
	static ERImage img(int w, int h) {
		return new ERImage(1, "u", "f", w, h, 0, 1, new Vector3f(2, 3, 1), 1, 0, new Vector3f(5, 6, 7), new Matrix4x4f(), 256, 128, false, "", null);
	}

	@Test
	public void blocksCoverTheImageAndTheThumbnailTheSameRectangle() {
		ERImage im = img(300, 200);
		// 300 / 128 rounds up to 3 columns and 200 / 128 to 2 rows, giving 6 blocks; block 5 is at
		// column 2, row 1.
		assertEquals(6, im.GetNumBlocks());
		JTextureBlock last = im.GetBlockDescriptor(5);
		assertNull(im.GetBlockDescriptor(6));
		assertEquals(5, last.ordinal);
		assertEquals(256f, last.tile_pos.x, 0);
		assertEquals(128f, last.tile_pos.y, 0);
		assertEquals(128f, last.texture_size.x, 0);
		// 128 * 128 texels of one byte each.
		assertEquals(16384, last.GetDataSizeInBytes());
		// the edge block holds 44x72 pixels of its 128x128 texture
		Vector3f used = last.UnitsToTextureCoords.tra_h(new Vector3f(1, 1, 0));
		assertEquals(44f / 128, used.x, 1e-6);
		assertEquals(72f / 128, used.y, 1e-6);

		ERImage th = im.GetThumbnail();
		assertTrue(th.IsThumb());
		assertSame(th, th.GetThumbnail());
		assertEquals(1, th.GetNumBlocks());
		// The thumbnail keeps the aspect: 200 * 128 / 300 = 85.3 gives 85.
		assertEquals(85, th.m_nHeight);
		Vector3f far = last.UnitsToWorldCoords.tra_h(new Vector3f(1, 1, 0));
		Vector3f farT = th.GetBlockDescriptor(0).UnitsToWorldCoords.tra_h(new Vector3f(1, 1, 0));
		Vector3f near = im.GetBlockDescriptor(0).UnitsToWorldCoords.tra_h(new Vector3f());
		Vector3f nearT = th.GetBlockDescriptor(0).UnitsToWorldCoords.tra_h(new Vector3f());
		assertEquals(0f, far.sub(farT).len(), 1e-3);
		assertEquals(0f, near.sub(nearT).len(), 1e-3);
		// Block 0 starts half a pixel before the position: 5 - 2 / 2 = 4.
		assertEquals(4f, near.x, 1e-6);
	}

	static final ArrayList<String> order = new ArrayList<>();

	static class Pump extends ERSchedulable {
		final ERImage im;
		/**
		 * The priority is negated because the heap serves the largest first, so a lower
		 * GetPriority runs sooner.
		 */
		Pump(ERImage im) { this.im = im; m_nPriority = -im.GetPriority(); }
		@Override public void Run() {
			im.GetNextBlockToDownload().status = 1;
			order.add((im.IsThumb() ? "t" : "") + im.nOrdinal);
			// After the last block, DownloadComplete runs, which the next test sees as a null
			// m_pDownloadTask.
			if (!im.MoreToDownload()) im.DownloadComplete();
			Finished();
		}
	}

	@Test
	public void imageInViewFirstThenItsNeighbours() {
		ERStudy st = new ERStudy(new ERDoc(), "dud");
		ERSeries se = new ERSeries("s", "", "CT");
		st.AddSeries(se);
		ERSchedulerST sch = new ERSchedulerST(0);
		for (int i = 0; i < 5; i++) {
			se.AddImage(img(100, 100));
			for (ERImage im : new ERImage[]{se.GetImage(i), se.GetImage(i).GetThumbnail()}) {
				im.m_pDownloadTask = new Pump(im);
				sch.AddTask(im.m_pDownloadTask);
			}
		}
		order.clear();
		st.ReadjustImgPriorities(0, 2);
		sch.SetMaxRun(1);
		sch.StartNextTask();
		// With image 2 in view, all thumbnails come first, then the full images outward from 2,
		// the lower index first on a tie.
		assertEquals("[t0, t1, t2, t3, t4, 2, 1, 3, 0, 4]", order.toString());
		assertTrue(sch.IsEmpty());
		assertFalse(se.GetImage(4).MoreToDownload());
		assertNull(se.GetImage(4).m_pDownloadTask);
	}

	@Test
	public void thumbnailsOfTheSeriesInSightFirst() {
		ERDoc d = new ERDoc();
		ERStudy st = new ERStudy(d, "dud");
		d.AddStudy(st);
		ERSchedulerST sch = new ERSchedulerST(0);
		for (int s = 0; s < 4; s++) {
			ERSeries se = new ERSeries("s" + s, "", "CT");
			st.AddSeries(se);
			se.AddImage(img(100, 100));
			se.GetImage(0).nOrdinal = s;	// one image a series, named by its series
			for (ERImage im : new ERImage[]{se.GetImage(0), se.GetImage(0).GetThumbnail()}) {
				im.m_pDownloadTask = new Pump(im);
				sch.AddTask(im.m_pDownloadTask);
			}
		}
		order.clear();
		// No image is in view; of the two selector ranges, the later one (series 2 to 4) gets its
		// thumbnails first.
		st.ReadjustImgPriorities(-1, -1);
		d.SelectorViewPriorities(0, 0, 2);
		d.SelectorViewPriorities(0, 2, 4);
		sch.SetMaxRun(1);
		sch.StartNextTask();
		assertEquals("[t2, t3, t0, t1, 0, 1, 2, 3]", order.toString());
	}

	@Test
	public void streamedBlocksFromMessagesAndFromGrowingText() {
		final ArrayList<String> got = new ArrayList<>();
		class St extends ERStudy {
			St() { super(null, "dud"); }
			@Override public void BlockReceived(int s, int i, int c, String b) { got.add(s + "," + i + "," + c + ":" + b); }
		}
		String b1 = "0,1,-100:QUJD\n", b2 = "0,2,3:REVGR\n";
		ERStudy ws = new St();
		// The first study gets one whole message a call, so a repeated block is passed on again.
		ws.WSProcessImageBlock(b1);
		ws.WSProcessImageBlock(b1);
		ws.WSProcessImageBlock(b2);
		assertEquals("[0,1,-100:QUJD, 0,1,-100:QUJD, 0,2,3:REVGR]", got.toString());
		got.clear();
		ERStudy http = new St();
		// The second gets the whole text so far: only complete lines not yet passed on are
		// delivered, and a trailing line without a newline waits.
		http.WSProcessImageBlock(b1 + "0,2");
		http.WSProcessImageBlock(b1 + b2 + "1,0,0:AA");
		http.WSProcessImageBlock(b1 + b2 + "1,0,0:AAAA\n");
		assertEquals("[0,1,-100:QUJD, 0,2,3:REVGR, 1,0,0:AAAA]", got.toString());
	}
}
