/**
 * STAND-IN for the maker's licence key check and clip cipher, which are not to be had.
 * It refuses every key: evaluate never gives the value verifyDomain accepts and leaves
 * the verdict flags at zero, so no domain key passes and version-4 (encrypted) clips
 * are refused before descramble is ever reached.
 */

public class Descrambler {

	public Descrambler ( String product ) {}

	public double evaluate ( String key, String url, int [] verdictFlags ) {
		return Double.NaN;
	}

	public static void descramble ( byte [] data, int [] verdictFlags, int offset, int round, int rounds ) {
		throw new UnsupportedOperationException("no cipher in the licence stand-in");
	}

}
