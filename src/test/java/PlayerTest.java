import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The player as the applet host joins it, on the sample clip; sound goes to the ALSA stand-in's file. */
public class PlayerTest {
	static final File SOUND = new File("/tmp/videoclip.raw");
	VideoClipApplet applet;

	@Before
	public void removeSound() {
		SOUND.delete();
	}

	@After
	public void close() {
		applet.stop();
		((Window) applet.getParent()).dispose();
	}

	VideoClipApplet open(String... parameters) throws Exception {
		String[] page = { "codebase=clips/", "width=320", "height=260" };
		String[] args = Arrays.copyOf(page, page.length + parameters.length);
		System.arraycopy(parameters, 0, args, page.length, parameters.length);
		return applet = AppletHost.open(args);
	}

	static void await(BooleanSupplier condition, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	static byte[] littleEndian(short[] pcm) {
		ByteBuffer bytes = ByteBuffer.allocate(2 * pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(pcm);
		return bytes.array();
	}

	byte[] playedSound(int length) throws Exception {
		await(() -> applet.player.worker == null && SOUND.length() >= length, 20000);
		return Arrays.copyOf(Files.readAllBytes(SOUND.toPath()), length);
	}

	@Test
	public void javaSoundLineWritesTheClipsSamples() throws Exception {
		open("javasound=true");
		byte[] tone = littleEndian(Clips.tone());
		assertArrayEquals(tone, playedSound(tone.length));
	}

	@Test
	public void muLawPathDeliversTheG711BytesOfTheSamples() throws Exception {
		open();
		AudioInputStream pcm = new AudioInputStream(new ByteArrayInputStream(littleEndian(Clips.tone())),
			new AudioFormat(8000f, 16, 1, true, false), 32000);
		AudioInputStream muLaw = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, pcm);
		byte[] expected = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, muLaw).readAllBytes();
		assertArrayEquals(expected, playedSound(expected.length));
	}

	@Test
	public void clickInTheBoxPausesAndResumesTheClock() throws Exception {
		open("autostart=false");
		await(() -> applet.player.playing, 5000);
		int start = applet.player.getCurrentPosition();
		Thread.sleep(300);
		assertEquals(start, applet.player.getCurrentPosition());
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
	public void stopEndsTheWorker() throws Exception {
		open();
		await(() -> applet.player.playing, 5000);
		applet.stop();
		assertNull(applet.player.worker);
		assertNull(applet.player.session);
	}

	@Test
	public void progressiveLoadsTheWholeClipThenPlaysIt() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream status = new ByteArrayOutputStream();
		System.setOut(new PrintStream(status, true));
		try {
			open("javasound=true", "progressive=true", "display=2");
			byte[] tone = littleEndian(Clips.tone());
			assertArrayEquals(tone, playedSound(tone.length));
		} finally {
			System.setOut(out);
		}
		String shown = status.toString();
		assertTrue(shown, shown.matches("(?s).*status: Loading: Loaded \\d+%, \\d+ bytes.*status: Loaded\n.*status: 0:04 / 0:04 - .*"));
	}

	@Test
	public void stopPositionPausesThePlayer() throws Exception {
		open("stop=1");
		await(() -> applet.player.playing && applet.player.paused, 8000);
		int position = applet.player.getCurrentPosition();
		assertTrue("paused at " + position, position >= 2000 && position < 3000);
	}
}
