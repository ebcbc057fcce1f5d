/*
 * Opens a SourceDataLine for 8000 Hz, 16-bit, mono, signed little-endian PCM, and wraps it in
 * synchronized methods for writing, muting, starting, pausing, closing and position queries. A
 * missing line is reported through failed, not by throwing. available and played convert byte
 * counts to frames by halving, since each frame is 2 bytes. After close, line is null; start,
 * pause and position then do nothing or return -1, while the other methods still call line
 * directly.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class LineOutput {

  public SourceDataLine line;
  public int            bufferSize;
  public byte           buffer[] = new byte[4096];
  public boolean        failed   = false;
  /**
   * Caches a Class loaded by name on the first construction; class$ turns ClassNotFoundException
   * into NoClassDefFoundError.
   */
  public static Class   class$javax$sound$sampled$SourceDataLine;

  public LineOutput(boolean unsigned, int buffer_seconds) {

    line = null;
    try {

      AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000.0F, 16, 1, 2, 8000.0F, false);

      DataLine.Info info = new DataLine.Info( (class$javax$sound$sampled$SourceDataLine == null)
                                     ? (class$javax$sound$sampled$SourceDataLine = class$(unscramble("\037tOsj[fVg|\021;Js\177\005y\134v<&zL`q\020QXfs9|Ww")))
                                     : class$javax$sound$sampled$SourceDataLine,
                                    audioFormat);

      // An unsupported format only prints a message; getLine still runs and may throw.
      if (!AudioSystem.isLineSupported(info))
        System.out.println(unscramble("9|Ww2") + info + unscramble("U|J2|\032a\031ag\005eV`f\020q"));
    
      line = (SourceDataLine) AudioSystem.getLine(info);
    
      // bufferSize is in bytes, so with 2-byte frames at 8000 frames per second each unit of
      // buffer_seconds holds 4000 frames.
      bufferSize = 8000 * buffer_seconds;
      
      line.open(audioFormat, bufferSize);
    }
  
  catch (LineUnavailableException ae){
	  // Only this exception sets failed; any other one leaves the constructor and reaches the
	  // caller.
	  System.out.println(unscramble("9|Ww2\000{Xds\034yXp~\020"));
	    failed = true;
  }
    
   
  }


  public synchronized int available() {
    return line.available() / 2;
  }
  
  public synchronized int played() {
    // Counts frames waiting in the buffer, e.g. bufferSize 16000 with 6000 bytes free gives
    // (16000-6000)/2 = 5000.
    return (bufferSize - line.available()) / 2;
  }
  
  // write the buffer to the line

  public synchronized int write(byte[] buffer, int offset, int length) {
    // SourceDataLine.write blocks until written or the line stops, so a short count is printed as
    // a diagnostic and returned.
    int n = line.write(buffer, offset, length);
    
    if (n != length)
      System.out.println(offset + "/" + length + unscramble("UbK{f\001pW(2") + n);
    
    return n;
  }

  // possibly enable or disable the mute
  public synchronized int setMute(boolean mute_flag) {
    // getControl throws IllegalArgumentException when the line has no MUTE control. The result is
    // always 1.
    BooleanControl muteControl = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
    muteControl.setValue(mute_flag);
    return 1;
  }

  // start the line
  public synchronized void start() {
    if (line != null)
      line.start();
  }

  
  // stop and close the line
  
  public synchronized void close() {
    if (line != null) {
      line.stop();
      // flush discards queued data so close does not wait on it.
      line.flush();
      line.close();
      line = null;
    }
  }
  
  
  
  public synchronized void pause() {
    if (line != null) {
      line.stop();
    }
  }
  
  
  // return the position, in frames, of the line
  public synchronized long position() {
    if (line != null)
      return line.getFramePosition();
    else
      return -1;
  }
  public static Class class$(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  } 
  
  /**
   * XORs each character with a key picked by index mod 5 (117, 21, 57, 18, 18); applying it twice
   * restores the input.
   */
  static private String unscramble(String jargon) {
	  char slang[] = jargon.toCharArray();
	  int length = slang.length;
	  for(int chatter =0; chatter<length; chatter++)
	  {
		int lips = chatter;
		char teeth = slang[lips];
		int throat;
		switch (chatter%5)
		{
	        default:
	        case 0:
	            throat = 117;
	            break;
	        case 1:
	        	throat = 21;
	        	break;
	        case 2:
	        	throat = 57;
	        	break;
	        case 3:
	        	throat= 18;
	        	break;
	        case 4:
	        	throat= 18;
	        	break;
		}
		teeth ^= throat;
		slang[lips] = teeth;
	  }
	  return new String(slang);
	  }
}
