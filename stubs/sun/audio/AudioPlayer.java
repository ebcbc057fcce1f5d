package sun.audio;

import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * REPLACEMENT for sun.audio.AudioPlayer, which JDK 9 removed: one daemon thread that plays
 * the 8 kHz mono mu-law stream given to start(in) through Java Sound (the JDK's mu-law
 * codec and a SourceDataLine), 8000 samples a second, until the stream ends or stop(in).
 */

public class AudioPlayer extends Thread {
	public static final AudioPlayer player = new AudioPlayer();
	private volatile InputStream stream;

	private AudioPlayer () {
		super("Audio Player");
		setDaemon(true);
		start();
	}

	public synchronized void start ( InputStream in ) {
		stream = in;
		notifyAll();
	}

	public synchronized void stop ( InputStream in ) {
		if ( stream == in ) stream = null;
	}

	private synchronized InputStream next () {
		while ( stream == null )
			try {
				wait();
			}
			catch ( InterruptedException ex ) {}
		return stream;
	}

	public void run () {
		AudioFormat muLaw = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);
		byte [] buffer = new byte [ 800 ];
		while ( true ) {
			InputStream in = next();
			int n = 0;
			AudioInputStream pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
				new AudioInputStream(in, muLaw, AudioSystem.NOT_SPECIFIED));
			try ( SourceDataLine line = AudioSystem.getSourceDataLine(pcm.getFormat()) ) {
				line.open();
				line.start();
				for ( long due = System.currentTimeMillis(); stream == in && (n = pcm.read(buffer)) > 0; ) {
					line.write(buffer, 0, n);
					// the sound card's pace, which the null device under the line does not keep
					due = Math.max(due, System.currentTimeMillis()) + n / 16;
					sleep(Math.max(0, due - System.currentTimeMillis()));
				}
			}
			catch ( Exception ex ) {
				n = -1;
			}
			// a stream that ended or failed is played no more
			if ( n < 0 ) stop(in);
		}
	}

}
