/*
 * Routes playback and control calls to a LineOutput line, falling back to the shared
 * sun.audio.AudioPlayer for streams when no line is open. Construction may open the line at once;
 * open records failure in disabled and leaves line null. play, halt and playSource check disabled
 * and line before choosing a path. The accessors such as available, write and pause call line
 * directly, so they need a successful open first and stop not yet called. Console messages pass
 * through unscramble before printing.
 */
import java.io.InputStream;

import sun.audio.AudioPlayer;

public class AudioOutput {

  /**
   * True once an open attempt has failed; play, halt and playSource then do nothing, and
   * adjustPosition returns pos unchanged.
   */
  public boolean    disabled;
  /**
   * Null until open succeeds and again after stop, or after a failed open.
   */
  public LineOutput line;

  public AudioOutput(boolean unsigned, int buffer_seconds, boolean open) {
    disabled = false;
    line = null;
    try {
      disabled = unsigned;
      if (open)
        open(unsigned, buffer_seconds);
    }
 
    catch (Exception e) {
    	// The constructor catches any exception from open, prints a message and the stack trace,
    	// and leaves the object usable in its current state.
    	System.out.println(unscramble("Nslf2/`if1jb"));
      e.printStackTrace();
    }
  }

  // open the audio
  
  public void open(boolean unsigned, int buffer_seconds) {
    try {
    	System.out.println(unscramble("Eg~n}")+System.getProperty(unscramble("eg~nsycz|4`h")));
      line = new LineOutput(unsigned, buffer_seconds);
      // LineOutput reports LineUnavailableException through failed rather than by throwing, so
      // failure must be read here; other exceptions reach the catch below.
      disabled = line.failed;
      if (disabled)
      line = null;
   }
    
    catch (Exception e) {
      disabled = true;
    }
  }

  public int available() {
    return line.available(); 
  }
  
  public int played() {
    return line.played(); 
  }
  
  /**
   * Shifts a position by the frames the line has played, e.g. pos 100 with 3000 played gives 3100;
   * without a live line pos is returned as is.
   */
  public int adjustPosition(int pos) {
    if (!disabled && (line != null))
      return pos + played();
    else
      return pos;
  }
  
  public int write(byte[] buffer, int offset, int length) {
    return line.write(buffer, offset, length);
  }

  public int setMute(boolean mute_flag) {
    return line.setMute(mute_flag);
  }

  public void start() {
    line.start();
  }

  /**
   * The line is closed and dropped, so open must be called again before any line method is used.
   */
  public void stop() {
    line.close();
    line = null;
  }

  

  public void pause() {
    line.pause();
  }

  public long getFramePosition() {
    return line.position();
  }
  
  public void play(InputStream  is) {
    try {
      if (!disabled)
        if (line != null)
          start();
        else
          AudioPlayer.player.start(is);
    }
    catch (SecurityException s) {}
  }
  
  public void halt(InputStream  is) {
    try {
      if (!disabled)
        if (line != null)
          stop();
        else
          AudioPlayer.player.stop(is);
    }
    catch (SecurityException s) {}
  }
  
  
  /**
   * With a line, pause only stops it and start resumes it. Without one, the stream is stopped
   * unless pausing with holdOnPause set, and is restarted only when not pausing. So pause with
   * holdOnPause does nothing, and unpause stops then restarts the stream.
   */
  public void playSource(MuLawEncodingInputStream is, boolean pause) {
    try {
      if (!disabled)
        if (line != null)
          if (pause)
            pause();
          else
            start();
        else {
          if ((!is.buffer.holdOnPause)||(!pause)) {
        	  // closed is set only while AudioPlayer stops the stream, and is cleared so the
        	  // stream can be started again.
        	  is.closed = true;
        	  AudioPlayer.player.stop(is);
        	  is.closed = false;
          }
          if (!pause)
             AudioPlayer.player.start(is);
     }
    }
    catch (SecurityException s) {}
  }

  /**
   * XORs each character with a key picked by index mod 5 (15, 6, 8, 15, 93). XOR undoes itself, so
   * applying it twice returns the input.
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
	        case 0:
	            throat = 15;
	            break;
	        case 1:
	        	throat = 6;
	        	break;
	        case 2:
	        	throat = 8;
	        	break;
	        case 3:
	        	throat= 15;
	        	break;
	        default:
	        	throat = 93;
	        	break;
		}
		teeth ^= throat;
		slang[lips] = teeth;
	  }
	  return new String(slang);
	  }
}
