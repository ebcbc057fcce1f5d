/**
 * Turns an audio block of the clip into PCM samples: a block holds
 * little-endian signed 16-bit mono samples.
 */

public class Decoder {
	public int frameSamples;

	public Decoder ( int blockSize, int channels, int sampleCount, double ratio, int sampleRate ) {
		frameSamples = blockSize;
	}

	public void decode ( int samples, byte [] block, short [] pcm ) {
		for ( int i = 0; i < samples; ++i )
			pcm[i] = (short) ((block[2 * i] & 0xff) | (block[2 * i + 1] << 8));
	}

}
