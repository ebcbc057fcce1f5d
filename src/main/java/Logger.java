/**
 * Prints a log message as one line on standard output.
 */
public class Logger {

	public static void log ( String message ) {
		System.out.println(message);
	}

}
