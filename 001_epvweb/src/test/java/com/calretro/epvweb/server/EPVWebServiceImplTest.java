/*
 * Drives the per-user services (settings, layouts, monitor setups, hanging XML, user data and
 * image annotations) through RpcClient against the shared test server, checking what each call
 * returns and which files it changes. Each test signs in under its own user name, so their saved
 * data stays apart. Some tests also seed or inspect files directly under the USERS_DATA folder
 * that the server reads. The refused helper and the sign-in test expect a failing call to come
 * back as HTTP 500.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.*;

import com.calretro.epvweb.client.EPVWebService;
import com.calretro.epvweb.shared.EPVHangingService;
import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.EPVUserSettingsData;
import com.calretro.epvweb.shared.EPVUserSettingsService;
import com.calretro.epvweb.shared.EPVWebLayoutService;
import com.calretro.epvweb.shared.EPVWebLayoutSetup;
import com.calretro.epvweb.shared.EPVWebMonitorService;
import com.calretro.epvweb.shared.EPVWebMonitorSetup;
import com.calretro.epvweb.shared.MyMonitor;
import com.calretro.epvweb.shared.ima.ERIma;

import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The per-user services, called over GWT-RPC through the servlet that web.xml registers. */
public class EPVWebServiceImplTest {

	/**
	 * The same data folder the server uses, so a test can seed files there before a call and check
	 * them after it.
	 */
	private static final String USERS = IMEnvBase.getEnv("USERS_DATA");

	@BeforeClass
	public static void start() throws Exception {
		// start returns at once if another test class in this JVM has already started the server
		// and emptied ROOT.
		EPVWebTestServer.start();
	}

	@Test
	public void settingsSaveLoadResetAndList() throws Exception {
		RpcClient rpc = new RpcClient("settings");
		// Before any save, loading USER_DEFAULT yields the defaults; the lines below assert two of
		// them.
		EPVUserSettingsData data = (EPVUserSettingsData) rpc.call(EPVUserSettingsService.class, "loadSettings", "USER_DEFAULT");
		assertEquals("#000000", data.BACKGROUND_COLOR);
		assertEquals(30, data.REPORT_AREA_WIDTH);
		data.BACKGROUND_COLOR = "#123456";
		data.REPORT_AREA_WIDTH = 44;
		// HELP_STATE and ENABLE_WINDOW_OPEN get values other than their defaults (2 and false,
		// asserted after the delete), so the reset to defaults shows.
		data.HELP_STATE = 0;
		data.ENABLE_WINDOW_OPEN = true;
		rpc.call(EPVUserSettingsService.class, "saveSettings", "USER_DEFAULT", data);
		data = (EPVUserSettingsData) rpc.call(EPVUserSettingsService.class, "loadSettings", "USER_DEFAULT");
		assertEquals("#123456", data.BACKGROUND_COLOR);
		assertEquals(44, data.REPORT_AREA_WIDTH);
		assertEquals(0, data.HELP_STATE);
		assertTrue(data.ENABLE_WINDOW_OPEN);
		// Once the saved USER_DEFAULT is deleted, the next load falls back to the defaults instead
		// of failing or returning null.
		rpc.call(EPVUserSettingsService.class, "deleteSettings", "USER_DEFAULT");
		data = (EPVUserSettingsData) rpc.call(EPVUserSettingsService.class, "loadSettings", "USER_DEFAULT");
		assertEquals("#000000", data.BACKGROUND_COLOR);
		assertEquals(2, data.HELP_STATE);
		assertFalse(data.ENABLE_WINDOW_OPEN);
		// The list is the three built-in names in this fixed order, and USER_DEFAULT stays listed
		// even after its saved copy was deleted.
		assertEquals(Arrays.asList("FACTORY_DEFAULT", "USER_DEFAULT", "COMPUTER_DEFAULT"),
				rpc.call(EPVUserSettingsService.class, "getSavedSettingsList"));
		// With the extra argument "regular", the call made by user "settings" is expected to fail
		// on the server with HTTP 500.
		refused(rpc, EPVUserSettingsService.class, "getSavedSettingsList", "regular");
	}

	@Test
	public void layoutsRoundTrip() throws Exception {
		RpcClient rpc = new RpcClient("layouts");
		EPVWebLayoutSetup def = (EPVWebLayoutSetup) rpc.call(EPVWebLayoutService.class, "getLayout", "USER_DEFAULT");
		// The built-in default has entry {0} followed by {1, 1} in its first layout; the grid
		// saved later swaps the second entry.
		assertArrayEquals(new int[] {0}, def.getLayout(0).get(0));
		assertArrayEquals(new int[] {1, 1}, def.getLayout(0).get(1));

		EPVWebLayoutSetup free = new EPVWebLayoutSetup();
		// A first entry {1} followed by two four-number entries, with one null description, checks
		// that arrays of other lengths and null strings survive serialization.
		free.layouts.add(new ArrayList<int[]>(Arrays.asList(new int[] {1}, new int[] {0, 0, 50, 100}, new int[] {50, 0, 50, 100})));
		free.layoutsDescs.add(new ArrayList<String>(Arrays.asList("CT axial", null)));
		rpc.call(EPVWebLayoutService.class, "saveLayout", "two", free);
		EPVWebLayoutSetup grid = new EPVWebLayoutSetup();
		grid.layouts.add(new ArrayList<int[]>(Arrays.asList(new int[] {0}, new int[] {2, 3})));
		grid.layoutsDescs.add(new ArrayList<String>());
		// Saving under a built-in name overrides it; "two" is then listed after the two built-in
		// names, not in alphabetical order.
		rpc.call(EPVWebLayoutService.class, "saveLayout", "COMPUTER_DEFAULT", grid);
		assertEquals(Arrays.asList("USER_DEFAULT", "COMPUTER_DEFAULT", "two"), rpc.call(EPVWebLayoutService.class, "getLayoutsList"));

		EPVWebLayoutSetup back = (EPVWebLayoutSetup) rpc.call(EPVWebLayoutService.class, "getLayout", "two");
		assertArrayEquals(new int[] {50, 0, 50, 100}, back.getLayout(0).get(2));
		assertEquals(Arrays.asList("CT axial", null), back.getLayoutDescs(0));
		back = (EPVWebLayoutSetup) rpc.call(EPVWebLayoutService.class, "getLayout", "COMPUTER_DEFAULT");
		assertArrayEquals(new int[] {2, 3}, back.getLayout(0).get(1));

		rpc.call(EPVWebLayoutService.class, "deleteLayout", "two");
		rpc.call(EPVWebLayoutService.class, "deleteLayout", "COMPUTER_DEFAULT");
		// Deleting the saved COMPUTER_DEFAULT keeps the name listed and makes getLayout return the
		// built-in {1, 1} again.
		assertEquals(Arrays.asList("USER_DEFAULT", "COMPUTER_DEFAULT"), rpc.call(EPVWebLayoutService.class, "getLayoutsList"));
		back = (EPVWebLayoutSetup) rpc.call(EPVWebLayoutService.class, "getLayout", "COMPUTER_DEFAULT");
		assertArrayEquals(new int[] {1, 1}, back.getLayout(0).get(1));
		// A deleted name that has no built-in value answers null.
		assertNull(rpc.call(EPVWebLayoutService.class, "getLayout", "two"));
		refused(rpc, EPVWebLayoutService.class, "getLayoutsList", "regular");
	}

	@Test
	public void monitorSetupsKeepTheNewestTen() throws Exception {
		RpcClient rpc = new RpcClient("monitors");
		// The browser name becomes a folder of per-address record files.
		File dir = new File(USERS + "/monitors/monitorsetups/Chrome");
		dir.mkdirs();
		// Seeds ten records with timestamps 1000 to 1009; the save below adds one more, and the
		// record with the oldest timestamp (1000, in 10.0.0.0.rec) is removed, so ten remain.
		for (int i = 0; i < 10; i++)
			Files.writeString(new File(dir, "10.0.0." + i + ".rec").toPath(), "count=0\ntimestamp=" + (1000 + i) + "\n");
		EPVWebMonitorSetup setup = new EPVWebMonitorSetup();
		setup.monitors.add(new MyMonitor(0, 0, 1920, 1080, 0));
		setup.monitors.add(new MyMonitor(1920, 0, 1280, 1024, 3));
		rpc.call(EPVWebMonitorService.class, "saveSetup", "Chrome", setup);
		assertFalse(new File(dir, "10.0.0.0.rec").exists());
		assertEquals(10, dir.list().length);

		EPVWebMonitorSetup back = (EPVWebMonitorSetup) rpc.call(EPVWebMonitorService.class, "getSetup", "Chrome");
		// The returned setup carries the signed-in user's name, not the browser name.
		assertEquals("monitors", back.user);
		assertEquals(2, back.monitors.size());
		assertEquals(1920, back.monitors.get(1).left);
		assertEquals(3, back.monitors.get(1).content);
		// No setup was saved for this browser, so the answer is null.
		assertNull(rpc.call(EPVWebMonitorService.class, "getSetup", "Firefox"));
	}

	@Test
	public void nativeSetupsAreTheSignedInUsersOwn() throws Exception {
		RpcClient rpc = new RpcClient("native");
		EPVWebMonitorSetup setup = new EPVWebMonitorSetup();
		setup.monitors.add(new MyMonitor(0, 0, 1024, 768, 0));
		// The setup name is NATIVE followed by the saving user's name; user "regular" is refused
		// both reading and writing it, while its owner still reads it.
		rpc.call(EPVWebMonitorService.class, "saveSetup", "NATIVEnative", setup);
		RpcClient other = new RpcClient("regular");
		refused(other, EPVWebMonitorService.class, "getSetup", "NATIVEnative");
		refused(other, EPVWebMonitorService.class, "saveSetup", "NATIVEnative", new EPVWebMonitorSetup());
		assertEquals(1024, ((EPVWebMonitorSetup) rpc.call(EPVWebMonitorService.class, "getSetup", "NATIVEnative")).monitors.get(0).width);
	}

	@Test
	public void hangingXml() throws Exception {
		RpcClient rpc = new RpcClient("hanging");
		File xml = new File(USERS, "Hanging.xml");
		// Deleting first makes the null check independent of earlier runs; with the file present,
		// its text comes back unchanged.
		xml.delete();
		assertNull(rpc.call(EPVHangingService.class, "getXml"));
		new File(USERS).mkdirs();
		Files.writeString(xml.toPath(), "<hanging>\n<protocol name=\"CT\"/>\n</hanging>\n");
		assertEquals("<hanging>\n<protocol name=\"CT\"/>\n</hanging>\n", rpc.call(EPVHangingService.class, "getXml"));
	}

	@Test
	public void userDataOfNewAndKnownUser() throws Exception {
		// A user with nothing saved gets default settings, the two built-in layout names, no
		// monitor setup and the default layout as hanging.
		EPVUserData fresh = (EPVUserData) new RpcClient("newcomer").call(EPVWebService.class, "getUserData", "Chrome");
		assertEquals("#4C4C4C", fresh.settings.MENU_COLOR);
		assertEquals(Arrays.asList("USER_DEFAULT", "COMPUTER_DEFAULT"), fresh.list);
		assertNull(fresh.monitors);
		assertArrayEquals(new int[] {1, 1}, fresh.hanging.getLayout(0).get(1));

		RpcClient rpc = new RpcClient("regular");
		EPVUserSettingsData data = (EPVUserSettingsData) rpc.call(EPVUserSettingsService.class, "loadSettings", "USER_DEFAULT");
		data.MENU_COLOR = "#010203";
		rpc.call(EPVUserSettingsService.class, "saveSettings", "USER_DEFAULT", data);
		EPVWebLayoutSetup grid = new EPVWebLayoutSetup();
		grid.layouts.add(new ArrayList<int[]>(Arrays.asList(new int[] {0}, new int[] {3, 2})));
		grid.layoutsDescs.add(new ArrayList<String>());
		rpc.call(EPVWebLayoutService.class, "saveLayout", "USER_DEFAULT", grid);
		EPVWebMonitorSetup setup = new EPVWebMonitorSetup();
		setup.monitors.add(new MyMonitor(0, 0, 800, 600, 0));
		rpc.call(EPVWebMonitorService.class, "saveSetup", "Chrome", setup);
		// After saving, the user data reflects all three: settings, the browser's monitor setup,
		// and hanging taken from the saved USER_DEFAULT layout ({3, 2}).
		EPVUserData known = (EPVUserData) rpc.call(EPVWebService.class, "getUserData", "Chrome");
		assertEquals("#010203", known.settings.MENU_COLOR);
		assertEquals(800, known.monitors.monitors.get(0).width);
		assertArrayEquals(new int[] {3, 2}, known.hanging.getLayout(0).get(1));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void imaAnnotationsOfAnImage() throws Exception {
		// Each .ima file (plain and numbered) of an image yields one ERIma; the "version 2" line
		// is left out of the annotations, and "a%20b" stays encoded.
		File proc = new File(RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, "1.2.3", true));
		Files.writeString(new File(proc, "IMG0001_1.ima").toPath(), "ruler 1 2 3 4\nversion 2\ntext 5 6 a%20b\n");
		Files.writeString(new File(proc, "IMG0001_1.ima1").toPath(), "oval 1 1 2 2\n");
		List<ERIma> imas = (List<ERIma>) new RpcClient("ima").call(EPVWebService.class, "getIma", "1.2.3/IMG0001_1");
		assertEquals(2, imas.size());
		assertEquals(Arrays.asList("ruler 1 2 3 4", "text 5 6 a%20b"), imas.get(0).annotations);
		assertEquals(Arrays.asList("oval 1 1 2 2"), imas.get(1).annotations);
		// An image with no annotation files gives an empty list, not null.
		assertTrue(((List<ERIma>) new RpcClient("ima").call(EPVWebService.class, "getIma", "1.2.3/IMG0002_1")).isEmpty());
	}

	@Test
	public void everyCallIsRefusedWithoutSignIn() throws Exception {
		// A null user sends no sessionid cookie, so every service must reject the call.
		RpcClient nobody = new RpcClient(null);
		Object[][] calls = {
				{EPVWebService.class, "getUserData", new Object[] {"Chrome"}},
				{EPVUserSettingsService.class, "loadSettings", new Object[] {"USER_DEFAULT"}},
				{EPVWebLayoutService.class, "getLayoutsList", new Object[] {}},
				{EPVWebMonitorService.class, "getSetup", new Object[] {"Chrome"}},
				{EPVHangingService.class, "getXml", new Object[] {}}};
		for (Object[] c : calls) {
			try {
				nobody.call((Class<?>) c[0], (String) c[1], (Object[]) c[2]);
				fail(c[1] + " answered without sign-in");
			} catch (IllegalStateException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 500"));
			}
		}
	}

	/** the call fails on the server */
	private static void refused(RpcClient rpc, Class<?> service, String name, Object... args) throws Exception {
		try {
			rpc.call(service, name, args);
			fail(name + " " + args[0] + " answered");
		} catch (IllegalStateException e) {
			assertEquals("HTTP 500", e.getMessage());
		}
	}
}
