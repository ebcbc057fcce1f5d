/*
 * Feeds hand-built clips from Clips to a player's session and checks what the reader makes of
 * them: header fields, block offsets, frame slots and the mu-law bytes left in the player's
 * buffer, then the refusal of bad headers and the verdicts of the domain check.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ClipTest {
	// G.711 mu-law of these samples, the last but two through the zero-code trap
	static final short[] SAMPLES = { 0, -1, 8000, -8000, 32767, -32768, 100, -100 };
	static final int[] MU_LAW = { 0xff, 0x7f, 0xa0, 0x20, 0x80, 0x02, 0xf2, 0x72 };

	// a player on the mu-law path (no Java Sound line) reading the clip as its input, a few bytes a read as from a network
	static StreamPlayer player(byte[] clip) throws Exception {
		URL base = new URL("file:/clips/");
		StreamPlayer player = new StreamPlayer(new Applet(), base, base, new Vector(), "test.vcs", null, null,
			0, 0, 320, 240, null, true, 2, 1000, 2, false, 1, false, 0, "");
		// Each read hands back at most 5 bytes, so every field must survive arriving in pieces.
		player.input = new FilterInputStream(new ByteArrayInputStream(clip)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 5));
			}
		};
		player.throttle = new AudioOutput(false, 3, false);
		return player;
	}

	@Test
	public void readsHeaderBlockTableFramesAndAudioIntoTheRingBuffer() throws Exception {
		short[] pcm = new short[160];
		for (int i = 0; i < pcm.length; i++) pcm[i] = SAMPLES[i % 8];
		byte[][] pictures = { { 1, 2, 3 }, { 4, 5, 6, 7 } };
		StreamPlayer player = player(Clips.clip(3, 10, 10, pictures, pcm));
		MuLawEncodingInputStream session = new MuLawEncodingInputStream(player);

		assertTrue(session.readHeader());
		assertEquals(20, session.totalSamples);
		assertEquals(2, player.blockCount);
		assertEquals(10, player.blockSize);
		// Block 0 starts at 38: the 26-byte header, 4 bytes of table counts and two 4-byte
		// entries.
		assertEquals(26 + 4 + 8, player.blockSizes[0]);
		// Frame 0 takes 4 length bytes, 2 flag bytes, the 3-byte picture and one 161-byte audio
		// block (length byte plus 80 two-byte samples), so block 1 starts at 208.
		assertEquals(38 + 6 + 3 + 161, player.blockSizes[1]);
		assertTrue(player.blockDone[1]);
		assertArrayEquals(pictures[0], session.slots[0].data);
		assertEquals(1, session.slots[0].status);

		assertTrue(session.readNextBlock());
		assertArrayEquals(pictures[1], session.slots[1].data);
		assertEquals(10, session.slots[1].position);
		assertFalse(session.readNextBlock());

		// Each of the 160 samples leaves one byte in the buffer.
		assertEquals(160, player.bytesBuffered);
		for (int i = 0; i < 160; i++)
			assertEquals("sample " + i, MU_LAW[i % 8], player.buffer[i] & 0xff);
	}

	@Test
	public void readHeaderRefusesBadMagicVersionsAndAKeylessVersion4() throws Exception {
		byte[] clip = Clips.clip(3, 10, 10, new byte[][] { { 1 } }, new short[80]);
		// A wrong magic, versions 0 and 5, and version 4 with no accepted key must each be
		// refused.
		for (String magic : new String[] { "XCS3", "VCS0", "VCS5", "VCS4" }) {
			byte[] bad = Arrays.copyOf(clip, clip.length);
			System.arraycopy(magic.getBytes(), 0, bad, 0, 4);
			assertFalse(magic, new MuLawEncodingInputStream(player(bad)).readHeader());
		}
	}

	@Test
	public void verifyDomainAllowsLocalClipsAndNoRemoteOneWithoutAValidKey() throws Exception {
		URL local = new URL("file:/clips/"), remote = new URL("http://example.com/clips/");
		StreamPlayer player = player(new byte[0]);
		long now = System.currentTimeMillis();
		assertEquals(1, player.verifyDomain(now, local, "0Xkey"));
		assertEquals(-1, player.verifyDomain(now, remote, null));
		// Keys for a remote base still give 0, since Descrambler.evaluate returns NaN and no key
		// is accepted; the sixteen verdict flags stay zero.
		assertEquals(0, player.verifyDomain(now, remote, "0Xkey, Kkey"));
		assertArrayEquals(new int[16], player.verdictFlags);
	}

}
