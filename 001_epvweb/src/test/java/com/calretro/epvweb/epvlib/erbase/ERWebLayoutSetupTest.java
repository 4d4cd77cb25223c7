package com.calretro.epvweb.epvlib.erbase;

import static org.junit.Assert.*;

import com.calretro.epvweb.shared.EPVWebLayoutSetup;
import java.util.ArrayList;
import org.junit.Test;

// job: layout setups kept in ERSettings.LAYOUTS, turned into the RPC EPVWebLayoutSetup and back
public class ERWebLayoutSetupTest {
	@Test
	public void layoutRoundTrip() {
		ERArray<ERArray<int[]>> l = new ERArray<>();
		l.add(new ERArray<int[]>());
		l.get(0).Add(new int[]{1});
		l.get(0).Add(new int[]{0, 0, 2, 1});
		ERArray<ERArray<String>> d = new ERArray<>();
		d.add(new ERArray<String>());
		d.get(0).Add("0|CT head");
		d.get(0).Add(null);
		ERSettings.LAYOUTS.put("mine", new ERWebLayoutSetup(l, d));

		ERWebLayoutSetup kept = ERSettings.LAYOUTS.get("mine");
		EPVWebLayoutSetup rpc = new EPVWebLayoutSetup(kept.layouts, kept.layoutsDescs);
		// RPC fields hold plain lists
		assertEquals(ArrayList.class, rpc.getLayout(0).getClass());
		assertEquals(ArrayList.class, rpc.getLayoutDescs(0).getClass());

		ERWebLayoutSetup back = new ERWebLayoutSetup();
		back.setLayouts(rpc.layouts);
		back.setLayoutsDescs(rpc.layoutsDescs);
		assertEquals(1, back.l_size());
		assertArrayEquals(new int[]{0, 0, 2, 1}, back.getLayout(0).Get(1));
		assertEquals("0|CT head", back.getLayoutDescs(0).get(0));
		assertNull(back.getLayoutDescs(0).get(1));
		assertTrue(new ERArray<String>(null).isEmpty());
	}
}
