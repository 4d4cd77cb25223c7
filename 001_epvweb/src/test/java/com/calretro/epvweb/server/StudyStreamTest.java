/*
 * Registers one study with two objects (a single-frame 16-bit image 200 pixels wide and a 20-frame
 * 8-bit 64x64 object), then checks the study XML over RPC and GET, the block stream over WebSocket
 * and over HTTP, key-image limits, ROI values and the streaming port's pages. Each stream uses the
 * doc that a preceding load left in EPVWebServiceImpl.docs. released() waits until every doc is
 * unconnected, and some tests clear docs, so the counts in one test are not changed by another.
 * The study is removed after the class runs.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.*;

import cases.DicomFixture;

import com.calretro.epvweb.client.EPVWebService;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnvBase;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The study XML, the image stream over WebSocket and HTTP, and the ROI values, on a study registered through StorescpReg. */
public class StudyStreamTest {

	/**
	 * nanoTime gives each run a new study UID, so leftovers of an earlier run cannot clash with
	 * it.
	 */
	static final String STUDY = "2.25." + System.nanoTime(), CT = STUDY + ".1", MF = STUDY + ".2";
	/**
	 * The thumbnails (1 + 20 = 21) come before the image blocks, which is the index
	 * firstImageBlock finds.
	 */
	static final int BLOCKS = 4 + 1 + 20 * 2; // the CT's 2x2 blocks and thumbnail; 20 frames of 64x64 and their thumbnails

	static WebSocketClientFactory factory = new WebSocketClientFactory();

	@BeforeClass
	public static void register() throws Exception {
		EPVWebTestServer.start();
		factory.start();
		byte[] ct = new byte[200 * 150 * 2], mf = new byte[20 * 64 * 64];
		for (int i = 0; i < 200 * 150; i++)
			ct[2 * i + 1] = (byte) (i % 200 < 100 ? 0 : 1500 >> 8); // 0 left, 1280 right
		for (int i = 0; i < mf.length; i++)
			mf[i] = (byte) (i / 4096);
		DicomFixture.register(STUDY, true, CT, "1.2.840.10008.5.1.4.1.1.2", "CT", 1, 0x00280010, "US", 150, 0x00280011, "US", 200,
				0x00280100, "US", 16, 0x00281052, "DS", "-1000", 0x00281053, "DS", "2", 0x7fe00010, "OW", ct);
		DicomFixture.register(STUDY, true, MF, "1.2.840.10008.5.1.4.1.1.3.1", "US", 2, 0x00280008, "IS", "20", 0x00280010, "US", 64,
				0x00280011, "US", 64, 0x00280100, "US", 8, 0x7fe00010, "OB", mf);
	}

	@AfterClass
	public static void stop() throws Exception {
		factory.stop();
		StudyRemover.removeStudy(null, STUDY, null, null, true);
	}

	/** the study's XML through GET, and its doc kept for the stream */
	static String load(RpcClient rpc) throws Exception {
		return rpc.body(rpc.open("?cStudy=" + STUDY));
	}

	/** opens the stream as the browser does, sends the messages, acknowledges every block and returns their headers */
	static List<String> streamWS(String... messages) throws Exception {
		BlockingQueue<String> blocks = new LinkedBlockingQueue<String>();
		WebSocket.Connection c = open("/c" + STUDY, blocks);
		c.sendMessage("c" + STUDY);
		for (String m : messages)
			c.sendMessage(m);
		List<String> headers = new ArrayList<String>();
		// Each block is acknowledged with "r" before the next one is awaited; a poll that waits 5
		// seconds with nothing ends the loop early, which leaves fewer than BLOCKS headers.
		for (String b; headers.size() < BLOCKS && (b = blocks.poll(5, TimeUnit.SECONDS)) != null; c.sendMessage("r"))
			headers.add(header(b));
		c.close();
		assertTrue(released()); // the server has let the doc go (last 'r' or the close): the next test counts only its own
		return headers;
	}

	static WebSocket.Connection open(String path, BlockingQueue<String> got) throws Exception {
		WebSocketClient client = factory.newWebSocketClient();
		client.setMaxTextMessageSize(1 << 20); // a browser takes blocks of any size
		return client.open(new URI("ws://127.0.0.1:" + IMEnvBase.getEnv("JETTY_PORT") + path), new TextListener(got)).get(5, TimeUnit.SECONDS);
	}

	static String header(String block) {
		assertTrue(block.endsWith("\n"));
		// A block is "fields:base64\n"; only the first three fields are kept. The payload is
		// 128*128*2 bytes when the first field is "0", and 128*128 otherwise.
		String[] h = block.substring(0, block.indexOf(':')).split(",");
		int size = Base64.getDecoder().decode(block.substring(block.indexOf(':') + 1, block.length() - 1)).length;
		assertEquals(128 * 128 * (h[0].equals("0") ? 2 : 1), size);
		return h[0] + "," + h[1] + "," + h[2];
	}

	static int firstImageBlock(List<String> headers) {
		int k = 0;
		// Skips the leading blocks whose third field is -100 or lower; if every block were such,
		// get would throw.
		while (Integer.parseInt(headers.get(k).split(",")[2]) <= -100)
			k++;
		return k;
	}

	@Test
	public void studyXmlOverRpcAndGet() throws Exception {
		RpcClient rpc = new RpcClient("viewer");
		String xml = (String) rpc.call(EPVWebService.class, "getStudyDescriptor", STUDY, "viewer");
		assertTrue(xml, xml.startsWith("<study studyUID=\"" + STUDY + "\""));
		HttpURLConnection get = rpc.open("?cStudy=" + STUDY);
		assertEquals(xml, rpc.body(get));
		assertEquals(RpcClient.URL + "?cStudy=" + STUDY, get.getHeaderField("ThisUrl"));
		assertEquals("viewer", get.getHeaderField("ParentSession"));
		// Both the RPC call and the GET left a doc, hence two; clearing them keeps later tests'
		// counts their own.
		assertEquals(2, EPVWebServiceImpl.docs.size());
		EPVWebServiceImpl.docs.clear();
		// Without sign-in, the GET answers 401, whereas an RPC call without sign-in answers 500.
		assertEquals(401, new RpcClient(null).open("?cStudy=" + STUDY).getResponseCode());
	}

	@Test
	public void webSocketStreamsEveryBlockThumbnailsFirst() throws Exception {
		load(new RpcClient("viewer"));
		List<String> headers = streamWS();
		assertEquals(BLOCKS, headers.size());
		assertEquals(BLOCKS, headers.stream().distinct().count());
		assertEquals(21, firstImageBlock(headers));
	}

	@Test
	public void priorityMessagesMoveImagesAhead() throws Exception {
		load(new RpcClient("viewer"));
		// "i1,15" makes frame 15 of object 1 the first image block; the "g" message does the same
		// for frame 7.
		List<String> headers = streamWS("i1,15");
		assertEquals("1,15,0", headers.get(firstImageBlock(headers)));
		load(new RpcClient("viewer"));
		headers = streamWS("g0|1,7");
		assertEquals("1,7,0", headers.get(firstImageBlock(headers)));
	}

	@Test
	public void pingBinaryTestAndClose() throws Exception {
		load(new RpcClient("viewer"));
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		WebSocket.Connection c = open("/", got);
		// "t" is answered with text, and "b" with a 3072-byte binary message that TextListener
		// records as its length.
		c.sendMessage("t");
		assertEquals("pong!", got.poll(5, TimeUnit.SECONDS));
		c.sendMessage("b");
		assertEquals("3072 bytes", got.poll(5, TimeUnit.SECONDS));
		c.sendMessage("c" + STUDY);
		assertNotNull(got.poll(5, TimeUnit.SECONDS));
		c.close();
		assertTrue(released());
	}

	/** the server lets the streamed docs go, at once or when the socket's end reaches it */
	static boolean released() throws InterruptedException {
		// Polls at most 50 times, 100 ms apart, so up to 5 seconds, for the server to mark every
		// doc unconnected.
		for (int i = 0; i < 50 && !EPVWebServiceImpl.docs.stream().allMatch(ERDocServer::Unconnected); i++)
			Thread.sleep(100);
		return EPVWebServiceImpl.docs.stream().allMatch(ERDocServer::Unconnected);
	}

	@Test
	public void httpStreamDeliversTheSameBlocks() throws Exception {
		RpcClient rpc = new RpcClient("viewer");
		load(rpc);
		// Over HTTP, the whole stream comes as one body with one block per line, and its doc is
		// gone afterwards.
		String text = rpc.body(rpc.open("?cStudy=" + STUDY + "&RefererHost=http://127.0.0.1&ParentSession=viewer"));
		List<String> headers = new ArrayList<String>();
		for (String line : text.split("(?<=\n)"))
			headers.add(header(line));
		assertEquals(BLOCKS, headers.stream().distinct().count());
		assertEquals(21, firstImageBlock(headers));
		assertTrue(EPVWebServiceImpl.docs.isEmpty());
	}

	@Test
	public void keyImageModeStreamsOnlyThatImage() throws Exception {
		RpcClient rpc = new RpcClient("viewer");
		// The limit applies only to the next load; "_4" selects the frame whose header is 3.
		// "?cKC=true" drops a pending limit and answers "keyimagemodeoff".
		rpc.call(EPVWebService.class, "setImageLimit", MF + "_4");
		load(rpc);
		assertEquals(List.of("1,3,-100", "1,3,0"), streamWS()); // the 4th frame of the object
		load(rpc); // the limit was for the load before
		assertEquals(BLOCKS, streamWS().size());
		rpc.call(EPVWebService.class, "setImageLimit", MF + "_4");
		assertEquals("keyimagemodeoff", rpc.body(rpc.open("?cKC=true")));
		load(rpc);
		assertEquals(BLOCKS, streamWS().size());
	}

	@Test
	public void streamTakesTheDocOfItsOwnLoad() throws Exception {
		RpcClient rpc = new RpcClient("viewer");
		load(rpc); // no stream follows this load
		rpc.call(EPVWebService.class, "setImageLimit", MF + "_4");
		load(rpc);
		assertEquals(List.of("1,3,-100", "1,3,0"), streamWS());
		// The first, unused load's doc is still held, hence one.
		assertEquals(1, EPVWebServiceImpl.docs.size());
		EPVWebServiceImpl.docs.clear();
	}

	@Test
	public void roiValuesOfAFrame() throws Exception {
		// Both corners of the region lie at x 120 to 140, right of column 100, where every pixel
		// is 1280.
		float[] v = (float[]) new RpcClient("viewer").call(EPVWebService.class, "getImageLightData", STUDY + "/" + CT + "_0", STUDY,
				new float[] {120, 20, 0, 140, 40, 0});
		assertArrayEquals(new float[] {1560, 0}, v, 0.001f); // 1280 * 2 - 1000 everywhere right of the middle
	}

	@Test
	public void streamingPortPages() throws Exception {
		assertTrue(page("/wstest.html").contains("streaming socket diagnostics"));
		assertEquals("var ws_dud='ws_dud';\n", page("/wsdud.html"));
		assertEquals("<script>history.back();</script>\n", page("/comeBack.html"));
		assertEquals("<h1>Hello World</h1>\n", page("/any"));
	}

	static String page(String path) throws Exception {
		return new String(new URL("http://127.0.0.1:" + IMEnvBase.getEnv("JETTY_PORT") + path).openStream().readAllBytes());
	}

	/**
	 * Puts text messages in the queue unchanged and binary ones as "<length> bytes", so a test can
	 * await both through one queue.
	 */
	static class TextListener implements WebSocket.OnTextMessage, WebSocket.OnBinaryMessage {
		final BlockingQueue<String> got;

		TextListener(BlockingQueue<String> got) {
			this.got = got;
		}

		public void onMessage(String data) {
			got.add(data);
		}

		public void onMessage(byte[] data, int offset, int length) {
			got.add(length + " bytes");
		}

		public void onOpen(Connection connection) {
		}

		public void onClose(int closeCode, String message) {
		}
	}
}
