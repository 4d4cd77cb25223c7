// Headless-Chromium check of the README start (run by .ci/run, node --experimental-websocket): registers a study of two
// 16-bit CT series, opens /EPVWeb/?cStudy=<UID> signed in, and checks that the page boots (Splash hidden, getUserData
// answered), that the image stream arrives over the WebSocket and that the study's thumbnails are drawn; once with the
// browser's WebGL and once without it (the canvas renderer), then without WebSocket (the stream over HTTP, which carries no
// session token in its URL). In the first, the settings panel's report width, changed, left, focused again and saved,
// resizes the panel. Screenshots: <out>/viewer-webgl.png, <out>/viewer-canvas.png, <out>/viewer-http.png.
const { spawn, execFileSync } = require('child_process');
const zlib = require('zlib');
const fs = require('fs'), os = require('os'), path = require('path');
const out = process.argv[2] || os.tmpdir(), root = path.join(__dirname, '..');
const study = '2.25.' + Date.now(), base = 'http://localhost:8080';
const sleep = (ms) => new Promise((r) => setTimeout(r, ms));

function dicom(series, image) {
	const parts = [Buffer.alloc(128), Buffer.from('DICM')];
	const el = (g, e, vr, v) => {
		let b = Buffer.isBuffer(v) ? v : typeof v === 'number' ? Buffer.from([v & 255, v >> 8]) : Buffer.from(v.length % 2 ? v + (vr == 'UI' ? '\0' : ' ') : v, 'latin1');
		const h = Buffer.alloc(vr[0] == 'O' ? 12 : 8);
		h.writeUInt16LE(g, 0); h.writeUInt16LE(e, 2); h.write(vr, 4, 'latin1');
		if (vr[0] == 'O') h.writeUInt32LE(b.length, 8); else h.writeUInt16LE(b.length, 6);
		parts.push(h, b);
	};
	const n = 256, px = Buffer.alloc(n * n * 2);
	for (let y = 0; y < n; y++)
		for (let x = 0; x < n; x++)
			px.writeUInt16LE(Math.hypot(x - 128, y - 128) < 40 + 30 * image ? 4000 : x * 12 + series * 300, 2 * (y * n + x));
	el(2, 0x10, 'UI', '1.2.840.10008.1.2.1');
	el(8, 0x16, 'UI', '1.2.840.10008.5.1.4.1.1.2'); el(8, 0x18, 'UI', `${study}.${series}.${image}`);
	el(8, 0x20, 'DA', '20240131'); el(8, 0x60, 'CS', 'CT'); el(8, 0x103e, 'LO', 'series ' + series);
	el(0x10, 0x10, 'PN', 'Viewer^Check'); el(0x20, 0x0d, 'UI', study); el(0x20, 0x0e, 'UI', `${study}.0.${series}`);
	el(0x20, 0x11, 'IS', '' + series); el(0x20, 0x13, 'IS', '' + image);
	el(0x28, 2, 'US', 1); el(0x28, 4, 'CS', 'MONOCHROME2'); el(0x28, 0x10, 'US', n); el(0x28, 0x11, 'US', n);
	el(0x28, 0x30, 'DS', '0.5\\0.5'); el(0x28, 0x100, 'US', 16); el(0x28, 0x101, 'US', 12); el(0x28, 0x102, 'US', 11);
	el(0x28, 0x103, 'US', 0); el(0x28, 0x1050, 'DS', '2048'); el(0x28, 0x1051, 'DS', '4096'); el(0x7fe0, 0x10, 'OW', px);
	const f = path.join(os.tmpdir(), `check-${series}-${image}.dcm`);
	fs.writeFileSync(f, Buffer.concat(parts));
	execFileSync('mvn', ['-q', '-B', '-pl', 'stubs/storescpreg', 'exec:java', '-Dexec.mainClass=cases.StorescpReg', '-Dexec.args=-f ' + f], { cwd: root, stdio: 'inherit' });
}

// pixels of the screenshot that are grey between 100 and 240: the thumbnails' gradients (the page's chrome is darker)
function greys(png) {
	let pos = 8, w, ct, idat = [];
	while (pos < png.length) {
		const len = png.readUInt32BE(pos), type = png.toString('latin1', pos + 4, pos + 8), d = png.subarray(pos + 8, pos + 8 + len);
		if (type == 'IHDR') { w = d.readUInt32BE(0); ct = d[9]; }
		if (type == 'IDAT') idat.push(d);
		pos += 12 + len;
	}
	const bpp = ct == 6 ? 4 : 3, raw = zlib.inflateSync(Buffer.concat(idat)), stride = w * bpp;
	let prev = Buffer.alloc(stride), n = 0;
	for (let o = 0; o < raw.length; o += stride + 1) {
		const f = raw[o], line = Buffer.from(raw.subarray(o + 1, o + 1 + stride));
		for (let i = 0; i < stride; i++) {
			const a = i >= bpp ? line[i - bpp] : 0, b = prev[i], c = i >= bpp ? prev[i - bpp] : 0, p = a + b - c;
			const pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
			line[i] += f == 1 ? a : f == 2 ? b : f == 3 ? (a + b) >> 1 : f == 4 ? (pa <= pb && pa <= pc ? a : pb <= pc ? b : c) : 0;
		}
		for (let i = 0; i < stride; i += bpp) if (line[i] == line[i + 1] && line[i] == line[i + 2] && line[i] >= 100 && line[i] <= 240) n++;
		prev = line;
	}
	return n;
}

async function run(name, flags, http) {
	const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'chromium-'));
	const chrome = spawn('chromium', ['--headless', '--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run',
		'--disable-background-networking', '--disable-component-update', '--disable-sync', '--user-data-dir=' + dir,
		'--window-size=1280,800', '--remote-debugging-address=127.0.0.1', '--remote-debugging-port=9333', ...flags, 'about:blank'], { stdio: 'ignore' });
	let target;
	for (let i = 0; i < 50 && !target; i++) {
		await sleep(200);
		target = await fetch('http://127.0.0.1:9333/json/list', { signal: AbortSignal.timeout(2000) }).then((r) => r.json()).then((l) => l.find((t) => t.type == 'page')).catch(() => null);
	}
	const ws = new WebSocket(target.webSocketDebuggerUrl);
	await new Promise((r) => ws.onopen = r);
	let id = 0; const wait = {}, reqs = {}, seen = { rpc: [], frames: 0, errors: [] };
	ws.onmessage = (m) => {
		const d = JSON.parse(m.data), p = d.params;
		if (d.id) return wait[d.id](d.result);
		if (d.method == 'Network.requestWillBeSent') reqs[p.requestId] = p.request;
		if (d.method == 'Network.responseReceived' && /epvweb\/epv$/.test(p.response.url) && reqs[p.requestId].postData)
			seen.rpc.push(p.response.status + ' ' + reqs[p.requestId].postData.split('|')[6]);
		if (d.method == 'Network.webSocketFrameReceived') seen.frames++;
		if (d.method == 'Runtime.exceptionThrown') seen.errors.push(p.exceptionDetails.exception ? p.exceptionDetails.exception.description : p.exceptionDetails.text);
	};
	const send = (method, params) => new Promise((r) => { wait[++id] = r; ws.send(JSON.stringify({ id, method, params })); });
	await send('Network.enable'); await send('Runtime.enable'); await send('Page.enable');
	if (http) await send('Page.addScriptToEvaluateOnNewDocument', { source: 'delete window.WebSocket;' });
	await send('Page.navigate', { url: `${base}/login.jsp?user=check&r=` + encodeURIComponent('/EPVWeb/?cStudy=' + study) });
	let splash, shot, grey = 0;
	for (let i = 0; i < 60 && !(splash == 'none' && (http || seen.frames > 0) && grey > 8000); i++) {
		await sleep(1000);
		splash = (await send('Runtime.evaluate', { expression: "getComputedStyle(document.getElementById('Splash')).display" })).result.value;
		shot = Buffer.from((await send('Page.captureScreenshot', { format: 'png' })).data, 'base64');
		grey = greys(shot);
	}
	fs.writeFileSync(path.join(out, `viewer-${name}.png`), shot);
	const urls = Object.values(reqs).map((r) => r.url).filter((u) => /RefererHost=/.test(u));
	const checks = {};
	if (name == 'webgl') {
		const mouse = (type, x, y) => send('Input.dispatchMouseEvent', { type, x, y, button: 'left', buttons: type == 'mousePressed' ? 1 : 0, clickCount: 1 });
		const click = async (sel) => {
			const [x, y] = (await send('Runtime.evaluate', { expression: `(()=>{const e=${sel};e.scrollIntoView({block:'center'});const r=e.getBoundingClientRect();return [r.x+r.width/2,r.y+r.height/2];})()`, returnByValue: true })).result.value;
			await mouse('mousePressed', x, y); await mouse('mouseReleased', x, y); await sleep(300);
		};
		const box = "document.querySelectorAll('input.Input')[2]", left = async () => (await send('Runtime.evaluate', { expression: box + '.getBoundingClientRect().x' })).result.value;
		const h = (await send('Runtime.evaluate', { expression: 'innerHeight' })).result.value;
		await mouse('mousePressed', 96, h - 15); await mouse('mouseReleased', 96, h - 15); await sleep(2000); // the settings button
		const before = await left(), width = (await send('Runtime.evaluate', { expression: box + '.value' })).result.value == '50' ? '40' : '50';
		await click(box); await send('Runtime.evaluate', { expression: box + '.select()' }); await send('Input.insertText', { text: width });
		await send('Input.dispatchKeyEvent', { type: 'rawKeyDown', key: 'Tab', code: 'Tab', windowsVirtualKeyCode: 9 }); await send('Input.dispatchKeyEvent', { type: 'keyUp', key: 'Tab', code: 'Tab', windowsVirtualKeyCode: 9 });
		await click(box);
		await click("Array.from(document.querySelectorAll('button')).filter((e)=>e.textContent=='Save')[1]");
		await sleep(2000);
		checks[name + ': report width saved after a second focus resizes the settings panel'] = await left() != before;
	}
	chrome.kill();
	if (http) return Object.assign(checks, {
		[name + ': page boots (Splash hidden)']: splash == 'none',
		[name + ': image stream over HTTP, no session token in its URL ' + urls.join(' ')]: urls.length > 0 && !urls.some((u) => /ParentSession/.test(u)),
		[name + ': thumbnails drawn']: grey > 8000,
	});
	return Object.assign(checks, {
		[name + ': page boots (Splash hidden)']: splash == 'none',
		[name + ': getUserData answered']: seen.rpc.some((r) => /^200 getUserData/.test(r)),
		[name + ': image stream over the WebSocket']: seen.frames > 0,
		[name + ': thumbnails drawn']: grey > 8000,
		[name + ': no uncaught exception ' + seen.errors.join('; ')]: seen.errors.length == 0,
	});
}

async function main() {
	setTimeout(() => { console.log('viewer: timed out'); process.exit(1); }, 600000);
	for (const [s, i] of [[1, 1], [1, 2], [2, 1]]) dicom(s, i);
	const checks = Object.assign(await run('webgl', []), await run('canvas', ['--disable-webgl']), await run('http', ['--disable-webgl'], true));
	let failed = 0;
	for (const [k, v] of Object.entries(checks)) { console.log((v ? 'ok   ' : 'FAIL ') + k); if (!v) failed++; }
	console.log(`viewer: ${Object.keys(checks).length - failed} passed, ${failed} failed`);
	process.exit(failed ? 1 : 0);
}
main().catch((e) => { console.error(e); process.exit(1); });
