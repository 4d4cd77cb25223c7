/*
 * Checks JVolume's window/level conversions on ERImage objects of 1, 2 and 3 bytes per voxel.
 */
package com.calretro.epvweb.epvlib.jvol;

import static org.junit.Assert.*;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;
import org.junit.Test;

// window/level to stored voxel values and to texels for 8-bit, 16-bit and RGB images
public class JVolumeWLTest {
	static JVolume img(int bpv, float ri, float rs) {
		return new ERImage(1, "u", "f", 10, 10, ri, rs, new Vector3f(1, 1, 1), bpv, -1, new Vector3f(), new Matrix4x4f(), 0, 0, false, "", "");
	}

	@Test
	public void eightBit() {
		JVolume v = img(1, 0, 1);
		// Black is level - window / 2 = 0 and white is level + window / 2 = 256; a texel is the
		// voxel over 255.
		assertEquals(0f, v.GetBlackVoxelValue(256, 128), 0);
		assertEquals(256f, v.GetWhiteVoxelValue(256, 128), 0);
		assertEquals(1f, v.VoxelToTexel(255), 0);
	}

	@Test
	public void sixteenBitWithRescale() {
		// CT: HU = 2 * stored - 1024; W400/L40 spans -160..240 HU
		JVolume v = img(2, -1024, 2);
		// The rescale is undone: (-160 + 1024) / 2 = 432 and (240 + 1024) / 2 = 632; 16-bit texels
		// divide by 65535.
		assertEquals(432f, v.GetBlackVoxelValue(400, 40), 1e-4);
		assertEquals(632f, v.GetWhiteVoxelValue(400, 40), 1e-4);
		assertEquals(632f / 65535, v.VoxelToTexel(632), 1e-9);
	}

	@Test
	public void rgb() {
		JVolume v = img(3, 0, 1);
		// Black is 128 - 200 / 2 = 28, and white is 228, over 255 as a texel.
		assertEquals(28f, v.GetBlackVoxelValue(200, 128), 0);
		assertEquals(228f / 255, v.VoxelToTexel(v.GetWhiteVoxelValue(200, 128)), 1e-6);
	}
}
