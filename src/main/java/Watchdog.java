/**
 * A thread that must still be alive when StreamPlayer.checkEnvironment looks
 * at it 250 ms after starting it.
 */

public class Watchdog extends Thread {

	public void run () {
		try {
			sleep(1000);
		}
		catch ( InterruptedException ex ) {}
	}

}
