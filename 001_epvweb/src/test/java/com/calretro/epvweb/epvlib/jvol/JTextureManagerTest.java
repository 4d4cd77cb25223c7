/*
 * Drives JTextureManager with a stub that names each texture by its block's ordinal and logs
 * deletions. Blocks of one image are then locked and released past a budget of three textures, to
 * check which textures are evicted.
 */
package com.calretro.epvweb.epvlib.jvol;

import static org.junit.Assert.*;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;
import java.util.ArrayList;
import org.junit.Test;

// past the byte budget the textures of the released blocks used least recently are deleted; a locked block keeps its texture
public class JTextureManagerTest {
	@Test
	public void leastRecentlyUsedTextureDeletedLockedOneStays() {
		final ArrayList<Object> deleted = new ArrayList<>();
		JTextureManager m = new JTextureManager(3 * 16384) {
			public void DeleteFrameBuffer(JTextureImplementation t) {}
			public void DeleteTextureImpl(JTextureImplementation t) { deleted.add(t.texture); }
			public boolean CreateTextureImplForBlock(JTextureBlock tb) {
				tb.pTex_a[1] = new JTextureImplementation(this);
				tb.pTex_a[1].texture = tb.ordinal;
				return true;
			}
		};
		// blocks 0..4: 8-bit 128x128, 16384 bytes each, drawn in window 1
		ERImage im = new ERImage(1, "u", "f", 640, 128, 0, 1, new Vector3f(1, 1, 1), 1, 0, new Vector3f(), new Matrix4x4f(), 256, 128, false, "", null);
		JTextureBlock[] b = new JTextureBlock[5];
		for (int i = 0; i < 5; i++)
			b[i] = im.GetBlockDescriptor(i);
		b[0].LockTextureBlock(m, 1);
		b[0].ReleaseTextureBlock();
		// Block 1 stays locked from here to the end.
		assertEquals(1, ((JTextureImplementation) b[1].LockTextureBlock(m, 1)).texture);
		b[2].LockTextureBlock(m, 1);
		b[2].ReleaseTextureBlock();
		b[0].LockTextureBlock(m, 1);
		b[0].ReleaseTextureBlock();
		assertTrue(deleted.isEmpty());
		// A fourth texture exceeds the budget; of the released ones, 2 was used least recently,
		// since 0 was locked again after it.
		b[3].LockTextureBlock(m, 1);
		b[3].ReleaseTextureBlock();
		assertEquals("[2]", deleted.toString());
		assertNull(b[2].pTex_a[1]);
		b[4].LockTextureBlock(m, 1);
		assertEquals("[2, 0]", deleted.toString());
		// With blocks 1 and 4 locked, 3 is the only released texture left to evict.
		b[2].LockTextureBlock(m, 1);
		assertEquals("[2, 0, 3]", deleted.toString());
		assertEquals(1, b[1].pTex_a[1].texture);
		assertEquals(2, b[2].pTex_a[1].texture);
		// Three textures remain: those of blocks 1, 4 and 2.
		assertEquals(3 * 16384, m.m_nTextureBytes);
	}
}
