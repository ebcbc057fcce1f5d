/**
 * One video frame waiting in the session: its picture, flags and position (ms).
 * status is 1 from readFrame until the Scheduler has shown it; done is 1 while
 * its picture is decoded and waits for its time.
 */

public class Slot {
	public byte [] data;
	public int flags, position;
	public volatile int status, done;

	public void allocate ( int length ) {
		data = new byte [ length ];
	}

}
