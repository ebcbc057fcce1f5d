/*
 * Runs the whole applet through AppletHost on the sample clip, on a 320 by 260 page that leaves a
 * 320 by 240 box above the 20-pixel bar, and checks the sound written to SOUND, the clock,
 * pausing, seeking, looping and the status lines. The HTTP tests add a loopback server that wants
 * a Basic credential and honours Range requests, so the player's requests can be read back
 * afterwards.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The player as the applet host joins it, on the sample clip; sound goes to the ALSA stand-in's file. */
public class PlayerTest {
	/**
	 * Deleted before each test so its length measures only that test's sound.
	 */
	static final File SOUND = new File("/tmp/videoclip.raw");
	static final String CREDENTIAL = "Authorization: Basic dXNlcjpzZWNyZXQ="; // user:secret
	VideoClipApplet applet;

	@Before
	public void removeSound() {
		SOUND.delete();
	}

	@After
	public void close() {
		// The applet's parent is the Frame AppletHost made; disposing it frees the window between
		// tests.
		applet.stop();
		((Window) applet.getParent()).dispose();
	}

	VideoClipApplet open(String... parameters) throws Exception {
		// Test parameters come after the page's, and the host's map keeps the last value, so a
		// test's codebase replaces clips/.
		String[] page = { "codebase=clips/", "width=320", "height=260" };
		String[] args = Arrays.copyOf(page, page.length + parameters.length);
		System.arraycopy(parameters, 0, args, page.length, parameters.length);
		return applet = AppletHost.open(args);
	}

	static void await(BooleanSupplier condition, long ms) throws InterruptedException {
		// Polls every 20 ms and fails once the deadline has passed with the condition still false.
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	static byte[] littleEndian(short[] pcm) {
		ByteBuffer bytes = ByteBuffer.allocate(2 * pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(pcm);
		return bytes.array();
	}

	// all the sound played, once the clip has ended and at least this much has come
	byte[] playedSound(int length) throws Exception {
		await(() -> applet.player.worker == null && SOUND.length() >= length, 20000);
		return Files.readAllBytes(SOUND.toPath());
	}

	@Test
	public void javaSoundLineWritesTheClipsSamples() throws Exception {
		open("javasound=true");
		// 32000 samples give 64000 bytes; the file may hold more after them, so only its first
		// part is compared.
		byte[] tone = littleEndian(Clips.tone());
		assertArrayEquals(tone, Arrays.copyOf(playedSound(tone.length), tone.length));
		assertEquals(5, applet.player.throttle.adjustPosition(5)); // the closed line counts no more
	}

	// the sound of these samples after G.711 mu-law and back
	static byte[] muLaw(short[] samples) throws Exception {
		AudioInputStream pcm = new AudioInputStream(new ByteArrayInputStream(littleEndian(samples)),
			new AudioFormat(8000f, 16, 1, true, false), samples.length);
		// Java Sound encodes to mu-law and decodes back, the same loss the player's mu-law path
		// must show.
		AudioInputStream muLaw = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, pcm);
		return AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, muLaw).readAllBytes();
	}

	@Test
	public void muLawPathDeliversTheG711BytesOfTheSamples() throws Exception {
		open();
		byte[] expected = muLaw(Clips.tone());
		assertArrayEquals(expected, Arrays.copyOf(playedSound(expected.length), expected.length));
		applet.player.togglePause(); // after the end, pause and stop have nothing to do
		applet.player.stop();
		assertFalse(applet.player.paused);
	}

	@Test
	public void clickInTheBoxPausesAndResumesTheClock() throws Exception {
		// With autostart off, start calls player.start rather than resume, so the clock stands
		// still until the first click.
		open("autostart=false");
		await(() -> applet.player.playing, 5000);
		int start = applet.player.getCurrentPosition();
		Thread.sleep(300);
		assertEquals(start, applet.player.getCurrentPosition());
		// (10, 10) lies in the box but outside the top-right 32-pixel icon, so each click toggles
		// the pause.
		applet.mouseDown(null, 10, 10);
		Thread.sleep(800);
		int played = applet.player.getCurrentPosition();
		assertTrue(played + " after 800 ms", played > start + 400);
		applet.mouseDown(null, 10, 10);
		int paused = applet.player.getCurrentPosition();
		Thread.sleep(300);
		assertEquals(paused, applet.player.getCurrentPosition(), 100);
	}

	@Test
	public void muteAndLoopCountPlayTheClipTwiceInSilence() throws Exception {
		open("javasound=true", "mute=true", "loop=2");
		// Two plays of 32000 16-bit samples make 128000 bytes, all zero because of mute.
		assertArrayEquals(new byte[128000], Arrays.copyOf(playedSound(128000), 128000));
	}

	@Test
	public void stopEndsTheWorker() throws Exception {
		open();
		await(() -> applet.player.playing, 5000);
		applet.stop();
		// Both are cleared by the time stop returns.
		assertNull(applet.player.worker);
		assertNull(applet.player.session);
	}

	@Test
	public void progressiveLoadsTheWholeClipThenPlaysIt() throws Exception {
		// AppletHost prints each new status line to System.out, so it is captured here and
		// restored in finally even when the sound check fails.
		PrintStream out = System.out;
		ByteArrayOutputStream status = new ByteArrayOutputStream();
		System.setOut(new PrintStream(status, true));
		try {
			open("javasound=true", "progressive=true", "display=2");
			byte[] tone = littleEndian(Clips.tone());
			assertArrayEquals(tone, Arrays.copyOf(playedSound(tone.length), tone.length));
		} finally {
			System.setOut(out);
		}
		String shown = status.toString();
		// Loading percentages come first, then Loaded, then the time line with the footer
		// separator.
		assertTrue(shown, shown.matches("(?s).*status: Loading: Loaded \\d+%, \\d+ bytes.*status: Loaded\n.*status: 0:04 / 0:04 - .*"));
	}

	@Test
	public void stopPositionPausesThePlayer() throws Exception {
		// stop=1 sets stopPosition; the player's event 105 makes the applet pause, and the test
		// accepts a position from 2000 up to 3000 ms.
		open("stop=1");
		await(() -> applet.player.playing && applet.player.paused, 8000);
		int position = applet.player.getCurrentPosition();
		assertTrue("paused at " + position, position >= 2000 && position < 3000);
	}

	@Test
	public void clickOnTheBarSeeksAFileClipToTheBlockAndPlaysOnFromThere() throws Exception {
		open();
		await(() -> applet.player.getCurrentPosition() > 300, 5000);
		applet.mouseDown(null, 200, 250); // 200/320 of the 4 s: in the block from 2 s
		assertEquals(2000, applet.player.position);
		// Bytes 32000 to 64000 are samples 16000 to 32000, the round-tripped sound from 2 s to the
		// end at 8000 Hz.
		byte[] after = Arrays.copyOfRange(muLaw(Clips.tone()), 32000, 64000);
		byte[] sound = playedSound(after.length);
		int at = 0;
		while (at + after.length <= sound.length && !Arrays.equals(sound, at, at + after.length, after, 0, after.length)) at += 2;
		// 16000 bytes are 8000 samples, one second of sound before the part after the seek begins.
		assertTrue("the sound from 2 s on, after at most 1 s", at < 16000 && at + after.length <= sound.length);
	}

	@Test
	public void seekOverHttpAsksForTheLoginAndSendsRangeHostAndAuthorization() throws Exception {
		byte[] clip = Files.readAllBytes(Clips.SAMPLE.toPath());
		List<String> requests = new CopyOnWriteArrayList<>();
		ServerSocket server = serve(clip, requests, false);
		try {
			// The host's login lets the first load through; the Range request after the seek,
			// shown below to lack the credential, is what brings up the LoginDialog.
			open("codebase=http://127.0.0.1:" + server.getLocalPort() + "/", "login=user:secret");
			await(() -> applet.player.playing, 5000);
			// The code base is remote and no domain key is given, so the player carries this
			// message while it plays.
			assertEquals("No licence for this site", applet.player.errorMessage);
			applet.mouseDown(null, 200, 250);
			await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof LoginDialog && w.isShowing()), 5000);
			LoginDialog login = (LoginDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof LoginDialog).findFirst().get();
			// The title carries the realm from the server's WWW-Authenticate header.
			assertTrue(login.getTitle().contains("\"clips\""));
			login.user.setText("user");
			login.password.setText("secret");
			// An action whose target is not cancel stores the Base64 credential and disposes the
			// dialog.
			login.action(new Event(login.ok, Event.ACTION_EVENT, "OK"), "OK");
			await(() -> applet.player.playing && applet.player.getCurrentPosition() > 2000, 5000);
		} finally {
			server.close();
		}
		String range = "Range: bytes=" + applet.player.blockSizes[2] + "-";
		// The last two requests are the refused Range request and its repeat with Host and the
		// credential.
		String asked = requests.get(requests.size() - 2), sent = requests.get(requests.size() - 1);
		assertTrue(asked, asked.startsWith("GET /sample.vcs HTTP/1.0") && asked.contains(range) && !asked.contains(CREDENTIAL));
		assertTrue(sent, sent.contains(range) && sent.contains("Host: 127.0.0.1") && sent.contains(CREDENTIAL));
		assertEquals(clip.length, applet.player.contentLength);
	}

	@Test
	public void seekOverHttpEndsWhenTheServerClosesInTheStatusLine() throws Exception {
		// With cut set, any Range request gets only the start of a status line before the socket
		// closes.
		ServerSocket server = serve(Files.readAllBytes(Clips.SAMPLE.toPath()), new CopyOnWriteArrayList<>(), true);
		try {
			open("codebase=http://127.0.0.1:" + server.getLocalPort() + "/", "login=user:secret");
			await(() -> applet.player.playing, 5000);
			applet.mouseDown(null, 200, 250);
			// The worker must end rather than hang on the broken reply.
			await(() -> applet.player.worker == null, 5000);
		} finally {
			server.close();
		}
	}

	// a loopback server that answers each request on a thread of its own
	static ServerSocket serve(byte[] clip, List<String> requests, boolean cut) throws Exception {
		// Port 0 takes a free port on loopback; closing the server makes accept throw, which ends
		// the accepting thread.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) try {
				Socket socket = server.accept();
				new Thread(() -> answer(socket, clip, requests, cut)).start();
			} catch (Exception ex) { return; }
		}).start();
		return server;
	}

	// the clip, to those with the credential: whole, or from the Range's first byte on; cut, a Range gets half a status line
	static void answer(Socket socket, byte[] clip, List<String> requests, boolean cut) {
		// The socket closes after one reply, which is what ends an HTTP/1.0 body.
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String request = "";
			for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) request += line + "\n";
			requests.add(request);
			OutputStream out = socket.getOutputStream();
			Matcher range = Pattern.compile("Range: bytes=(\\d+)-").matcher(request);
			int from = range.find() ? Integer.parseInt(range.group(1)) : 0;
			if (cut && from > 0)
				out.write("HTTP/1.0 206".getBytes());
			else if (!request.contains(CREDENTIAL))
				out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"clips\"\r\nContent-Length: 0\r\n\r\n".getBytes());
			else {
				out.write(((from > 0 ? "HTTP/1.0 206 Partial Content" : "HTTP/1.0 200 OK") + "\r\nContent-Length: " + (clip.length - from) + "\r\n\r\n").getBytes());
				out.write(clip, from, clip.length - from);
			}
		} catch (Exception ex) {}
	}

	@Test
	public void appletPlaysTheClipItsSchedulePicks() throws Exception {
		// clip=none.vcs must lose to the clip that the schedule file in clips picks.
		open("schedule=schedule.txt", "clip=none.vcs");
		await(() -> applet.player.playing, 5000);
		assertEquals("sample.vcs", applet.player.resourceName);
	}
}
