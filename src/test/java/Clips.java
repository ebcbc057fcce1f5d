import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Writes clips as MuLawEncodingInputStream reads them: a 26-byte "VCSn" header, for
 * version 3 and up the block table, then each frame (length, flags: the audio blocks
 * that follow, picture) and its audio blocks (length byte, 16-bit PCM).
 */
public class Clips {
	public static final int BLOCK = 80; // samples in an audio block
	public static final File SAMPLE = new File("clips/sample.vcs");

	// the sample clip's sound: 4 s at 8000 Hz, a note a second (440, 550, 660 and 880 Hz)
	public static short[] tone() {
		short[] pcm = new short[32000];
		double phase = 0;
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) Math.round(8000 * Math.sin(phase));
			// The phase accumulates, so the wave has no jump where the note changes each 8000
			// samples.
			phase += 2 * Math.PI * new int[] { 440, 550, 660, 880 }[i / 8000] / 8000;
		}
		return pcm;
	}

	// pictures[i] is shown at i * frameMs; seekMs > 0 adds a block table of seekMs blocks
	public static byte[] clip(int version, int frameMs, int seekMs, byte[][] pictures, short[] pcm) {
		// 8 samples a millisecond: a 10 ms frame holds 80 samples, one block; frameMs not a
		// multiple of 10 drops samples.
		int blocksPerFrame = frameMs * 8 / BLOCK, ms = pcm.length / 8;
		int seekBlocks = seekMs > 0 ? ms / seekMs : 0;
		// Clips beyond 1 MiB throw BufferOverflowException.
		ByteBuffer out = ByteBuffer.allocate(1 << 20);
		out.put(("VCS" + version).getBytes()).putShort((short) BLOCK).put((byte) 1)
			.putShort((short) pcm.length).putShort((short) 8000).put((byte) 100).putInt(0);
		// The first 16 bytes are big-endian; from here on all is little-endian, the PCM samples
		// too, 26 bytes of header in all.
		out.order(ByteOrder.LITTLE_ENDIAN).putInt(0).putShort((short) frameMs).putInt(ms);
		int table = out.position();
		if (version >= 3) {
			out.putShort((short) seekBlocks).putShort((short) seekMs);
			// The entries are left blank and filled in as the frames that start them are written.
			out.position(out.position() + 4 * seekBlocks);
		}
		for (int f = 0; f < pictures.length; f++) {
			// An entry is set only for a frame starting exactly on a seek boundary, holding its
			// offset with the top bit set.
			if (seekMs > 0 && f * frameMs % seekMs == 0 && f * frameMs / seekMs < seekBlocks)
				out.putInt(table + 4 + 4 * (f * frameMs / seekMs), out.position() | 0x80000000);
			out.putInt(pictures[f].length).putShort((short) blocksPerFrame).put(pictures[f]);
			for (int b = 0; b < blocksPerFrame; b++) {
				// 161: 80 samples of 2 bytes, plus 1.
				out.put((byte) (2 * BLOCK + 1));
				for (int s = 0; s < BLOCK; s++)
					out.putShort(pcm[(f * blocksPerFrame + b) * BLOCK + s]);
			}
		}
		return Arrays.copyOf(out.array(), out.position());
	}
}
