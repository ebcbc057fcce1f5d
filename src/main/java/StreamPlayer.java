/*
 * Drives one background worker thread that opens an audio resource relative to a base URL, wraps
 * it in a MuLawEncodingInputStream session, fills a byte buffer up to a threshold, and then hands
 * the session to an AudioOutput or, in fallback mode, moves a position clock forward by wall time.
 * run() loops over attempts and decrements retriesLeft as it goes; when a seek is pending it
 * reopens the resource at a stored block offset. seek() stops the worker, keeps the block-aligned
 * position and starts a new one. Position reporting mixes session read counters with wall-clock
 * time. Progress goes to the status bar, a drawn box or a ProgressListener, and outcomes reach the
 * applet as Event ids 102 to 105 through applet.action.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Controls background stream access and audio playback.
 */

public class StreamPlayer extends Frame implements Runnable, Flags {
	public boolean finished = false;
	/**
	 * When true, releaseSession drops the session reference without closing it.
	 */
	public boolean keepOpen = false;
	/**
	 * When true, getPosition reads the output's frame position, a seek opens a URLConnection with
	 * a request property, and checkEnvironment skips its watchdog probe.
	 */
	public boolean isLocal = false;
	/**
	 * Together with isLocal, makes a seek take the hand-written socket request instead of the
	 * URLConnection path.
	 */
	public boolean forceReload = false;
	public boolean holdOnPause = false;

	/**
	 * Makes getPosition report the smaller of its two bounds.
	 */
	public boolean streaming = false;
	/**
	 * Thread executing run(); both run() and stop() clear it, and stop() polls it to learn when
	 * the loop has ended.
	 */
	public Thread worker = null;
    public boolean running = false;
    /**
     * Rebuilt after each successful header read; whether its line field is non-null decides the
     * buffer doubling and the clock checks in run().
     */
    public AudioOutput throttle = null;
	/**
	 * Descrambler.evaluate fills these. verifyDomain zeroes the first four unless its state ends
	 * at 1, and sets them to 1 when the page-host check finds no match.
	 */
	public int [] verdictFlags = new int [ 16 ];
	/**
	 * Extra request text built from a cookie value or a login dialog credential and inserted into
	 * the hand-written socket request.
	 */
	public String sessionToken = "";

	public boolean pendingSeek;
	public String errorMessage;	

	/**
	 * A limit in seconds. updateStatus fires event 105 once the reported time passes it, then
	 * resets it to 0 so the event fires only once.
	 */
	public double stopPosition = 0.0;
	/**
	 * Bit 1 draws the StatusDisplay box and bit 2 writes to the applet status bar; 3 does both.
	 */
	public int displayMode = 1;
	
	public ProgressListener progressListener;
	public boolean useCaches = true;
	public boolean remoteLoaded = false;
	
	public String resourceName, footer;
	public URL baseUrl, pageUrl;
	public Vector allowedHosts;
	public String domain;
	public int contentLength = 0;
	public long bytesRead = 0;
	
	/**
	 * Result of verifyDomain: 1 for pass, 0 for fail, -1 when no domain list was given.
	 * getStatusText also reads it.
	 */
	public int state = 1;
	
	/**
	 * Any nonzero value makes every wait and read loop in run() exit. run() resets it to 0 just
	 * before buffering starts.
	 */
	public volatile int abortFlag = 0;
	public volatile boolean playing = false;
	public volatile int boxWidth, boxHeight;
	public volatile int syncState, pendingBytes;
	
	public int maxRetries = 10;
	public int prefetchDelay;
	
	public volatile boolean ready = false;
	
	public volatile int originX, originY;
	
	public Graphics graphics;
	
	public VideoFrame popup = null;
	
	public volatile boolean popupShown = false;
	public volatile boolean shutdown = false;
	
	public boolean progressive, errorShown;
	public int retriesLeft;
	public boolean autoRestart, autoStart;
	
	public Applet applet;
	
	/**
	 * Kept across restarts so a seek can decode from mid-stream without rereading the start of the
	 * resource.
	 */
	public byte header [] = null;
	/**
	 * blockSizes[position / blockSize] is used as the byte offset in the resource where that block
	 * begins.
	 */
	public int blockCount, blockSize, blockSizes [];
	public boolean blockDone [];
	
	public boolean seekPending = false;
	public boolean snapToBlock = true;


	public InputStream input;
	public MuLawEncodingInputStream session = null;
	
	/**
	 * Start offset of the current pass, in the same millisecond units as getPosition. It is
	 * nonzero only while restarting after a seek.
	 */
	public int position = 0;
	
	public int maxPosition = 0;
	/**
	 * Copied from the scheduler in seek so the next Scheduler is built with the same rate and
	 * channel count.
	 */
	public int savedRate = 0, savedChannels = 0;

	public int seconds;
	public double fraction = 0.0;
	/**
	 * 180000 milliseconds on the getPosition clock. It is the first deadline and the step by which
	 * the deadline grows after each nudge in getPosition.
	 */
	public int timeoutMs = 0x2bf20;
	public long deadline;
	public Scheduler scheduler = null;
	/**
	 * True when checkEnvironment fails or the AudioOutput reports itself disabled. Position then
	 * comes only from the wall-clock bound.
	 */
	public boolean fallbackMode = false;
	public final int bytesPerSec = 8000;
	public byte [] logTable = new byte [ 0x100 ];
	
	public byte [] buffer;
	public int bufferSize;
	/**
	 * Buffer counters that run() zeroes at the start of each worker run; the waits in run() read
	 * bytesBuffered.
	 */
	public int readIndex, bytesConsumed, bytesBuffered, writeIndex;

	public StreamPlayer ( Applet host, URL baseUrl, URL pageUrl, Vector allowedHosts, String name, String domain, Graphics graphics, int x, int y, int boxWidth, int boxHeight, Object listener, boolean autoStart, int maxRetries, int prefetchDelay, int bufferDuration, boolean progressive, int retriesLeft, boolean autoRestart, int displayMode, String footer ) {
		this.applet = host;
		this.footer = footer;
		this.displayMode = displayMode;
		this.graphics = graphics;
		originX = x; 
		originY = y;
		this.boxWidth = boxWidth; 
		this.boxHeight = boxHeight;
		progressListener = (ProgressListener) listener;
		this.autoRestart = autoRestart;
		this.autoStart = autoStart;
		// Values below 2 are raised to 2.
		this.maxRetries = (maxRetries < 2 ? 2 : maxRetries);
		this.prefetchDelay = prefetchDelay;
		
		int p;

		this.progressive = progressive;
		this.retriesLeft = retriesLeft;

		// At 8000 bytes per second, a 4 second bufferDuration gives 32000 bytes.
		bufferSize = bufferDuration * bytesPerSec;
		buffer = new byte [ bufferSize ];

		this.seconds = bufferDuration;

		// Only when the base URL has a host, each space in the name is replaced by a decoded text.
		if ( baseUrl.getHost().length() > 0 )
			while ( (p = name.indexOf(' ')) >= 0 )
				name = name.substring(0, p) + decodeText("Z\0258") + name.substring(p + 1);

		resourceName = name;
		this.baseUrl = baseUrl;
		this.pageUrl = pageUrl;
		this.allowedHosts = allowedHosts;
		this.domain = domain;
		
		// logTable[b] holds the number of bits needed to represent b
		int b = 0;
		// Entries come out as floor(log2 b): entries 0 and 1 hold 0, 2 and 3 hold 1, 4 to 7 hold
		// 2, and 128 to 255 hold 7.
		int mask = 0;
		for ( int n = 2; n <= 0x100; n <<= 1 ) {
			for ( ; b < n; ++b ) logTable[b] = (byte) mask;
			mask++;
		}

	}
	
	public void setAutoRestart ( boolean restart ) {
		autoRestart = restart;
		// Passes the flag on to a live session; run() also copies it into each new session.
		if ( session != null ) session.setSilent(autoRestart);
	}
	
	/**
	 * Returns milliseconds played, using 8 bytes per millisecond at 8000 bytes per second. It
	 * returns 0 before the session's first read, while firstReadTime is still Long.MAX_VALUE.
	 */
	public long getPosition () {

		long readPos = 0;
		if ( session == null || session.firstReadTime == Long.MAX_VALUE ) return 0;

		// Lower bound is bytes actually read, plus a 150 ms allowance once reading has begun.
		// Upper bound is the bytes counted at the clock start plus the milliseconds elapsed since
		// then.
		long readPosLowerBound   = session.readCount / 8 + (session.readCount > 0 ? 150 : 0);
		long readPosUpperBound = session.firstReadCount / 8 + (System.currentTimeMillis() - session.firstReadTime);

		if ( !session.ready || fallbackMode )
			readPos = readPosUpperBound;
		else if ( isLocal )
			readPos = throttle.getFramePosition() / 8 + 150;
		else if ( streaming )
			
			readPos = ( readPosUpperBound < readPosLowerBound ? readPosUpperBound : readPosLowerBound );
		else {
			readPos = readPosLowerBound;
			// Past the deadline, the threshold grows by one for each 256 ms of overrun. For
			// example, readPos 180512 with deadline 180000 gives 2. If the masked bits of the
			// session's last sample are below it, playback is paused and resumed 50 ms apart, and
			// the deadline moves ahead by timeoutMs.
			if ( !paused && readPos > deadline ) {


				int threshold = (int) (readPos - deadline >> 8);
				if ( (session.lastSample & 0x70) < threshold ) {
					System.out.println(decodeText("-B{/\010\034\007i\042F") + readPos + " " + threshold);
					togglePause();
					try {

						Thread.sleep(50);
					}
					catch ( Exception ex ) {}
					deadline = readPos + this.timeoutMs;
					togglePause();
				}

			}
		}
		
		return readPos;
		
	}
	
	public int getCurrentPosition() {
		// Adds the seek offset to the time played in this pass and records the largest value seen
		// in maxPosition.
		int pos = position + (int) getPosition();
		if ( pos > maxPosition ) maxPosition = pos;
		return pos;
	}
	
	public int getDuration () {
		// Duration in the session's millisecond units, or -1 while there is no session.
		if ( session != null ) return session.totalSamples;
		else return -1;
	}
	
	public String getStatusText() {
		
		String status = "";
		
		// Chooses one of five texts from whether a worker and session exist, whether playback is
		// paused, whether any bytes have been read, and state.
		if ( worker == null || session == null )
			status = decodeText(",Sg&\026\032C");
		else if ( paused )
			if ( session.readCount == 0 )
				if ( state == 1 )
					status = decodeText("<Ka5\015_Sgv\026\023Fq");
				else
					status = decodeText("*Iz3\001\026T|3\024\032C(5\011\017^({F\034Ka5\015_Sgv\026\023Fq");
			else
				status = decodeText("/F}%\003\033");
		else
			status = decodeText("/Ki/\017\021@");

		return status;

	}

	public void start() {
		// Each start restarts the getPosition deadline at timeoutMs.
		deadline = timeoutMs;
		if ( scheduler == null ) {
			scheduler = new Scheduler(this, decodeText(",D`3\002\012Km$"), savedRate, savedChannels);
			scheduler.start();
		}
		
		if ( worker == null ) {
			// A new worker always starts paused, so start() alone leaves playback held. resume()
			// clears the flag afterwards.
			paused = true;
			worker = new Thread(this, decodeText(",Sz3\007\022wd7\037\032U"));
			worker.start();
		}
	}
	
	public void resume() {
		start();
		paused = false;
	}
	
	public boolean paused = false;
	
	public void setPaused ( boolean value ) {
		// Acts only on a change, because togglePause flips the flag.
		if ( paused != value ) togglePause();
	}
	
	public void togglePause() {
		// Does nothing until run() has set playing, so a pause requested during buffering is
		// ignored.
		if ( playing ) {
			
			paused = !paused;
			
			if ( throttle != null ) {
				throttle.playSource(session, paused);
				session.drainSource();
			}
			
			if ( !paused ) {
				// In fallback mode, resuming restarts the clock, and pausing folds the elapsed
				// time into firstReadCount at 8 per ms. A 2000 ms stretch adds 16000.
				if ( fallbackMode ) session.firstReadTime = System.currentTimeMillis();
			}
			else if ( fallbackMode ) {
				session.firstReadCount += (int) (System.currentTimeMillis() - session.firstReadTime) * 8;
				session.firstReadTime = Long.MAX_VALUE;
			}
		
		}
		
	}

	private void releaseSession () {

		// Stops the scheduler first so a later pass or start() builds a fresh one.
		if ( scheduler != null ) {
			scheduler.stop();
			scheduler = null;
		}
		
		if ( session != null ) {
			playing = false;
			if ( !fallbackMode && throttle != null ) throttle.halt(session);
			
			try {
				// Sets the abort flag and waits 100 ms so run()'s loops can see it before the
				// session is closed under them.
				abortFlag = 1;
				Thread.sleep(100);
				if ( !keepOpen ) session.close();
				session = null;
			}
			catch ( InterruptedException iex ) {
				iex.printStackTrace();
			}
			catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	private void finishPlayback () {
		
		releaseSession();
		
		// A seek restarts playback right away, so no end event is sent. Otherwise 103 follows a
		// connection error message and 102 a normal end.
		if ( !seekPending ) {
			Event event = new Event(applet, errorShown ? 103 : 102, null);
			applet.action(event, null);
		}
	}

	public void stop() {
		
		// Clears a pause so the worker's waits can move on.
		if ( paused ) togglePause();
		
		if ( throttle != null && session != null ) throttle.playSource(session, true);
		
		int iterations = 0;
		
		try {
			// Asks the worker to end for up to 200 polls of 10 ms, about 2 seconds. Zeroing
			// retriesLeft ends run()'s do-while, and the abort flag ends its inner loops.
			while ( iterations < 200 && worker != null ) {
				retriesLeft = 0;
				abortFlag = 1;
				paused = false;
				iterations++;
				Thread.sleep(10);
			}

			// If the worker still has not cleared itself, the thread is stopped and the cleanup
			// and end event are done here.
			if ( worker != null ) {
				worker.stop();
				worker = null;
				finishPlayback();
			}

		}
		catch ( Exception ex )  {}
		
	}
	
	public void showMessage ( String message ) {

		// The box is 16 pixels high and sits along the bottom edge of the player area.
		if ( (displayMode & 1) == 1 )
			StatusDisplay.show(applet, graphics, originX, originY + boxHeight - 0x10, boxWidth, 0x10, message);
		
		if ( (displayMode & 2) == 2 )
			applet.showStatus(message);
		
	}

	public void run () {

		boolean getRequestFailed = false;

		try {
			
			writeIndex = 0;
			bytesBuffered = 0;
			bytesConsumed = 0;
			readIndex = 0;
			
			long limit = 0;

			// On a failed check, limit becomes 1 ms, so the first progress check in the main loop
			// sets pendingSeek.
			int validationResult = verifyDomain(new Date().getTime(), baseUrl, domain);
			if ( validationResult != 1 ) {
				state = 1;
				limit = 0x01;
				errorMessage = decodeText("1H(:\017\034Bf5\003_Ag$F\013Oa%F\014N|3");
			}

			do {
				
				// A retry is used up only when starting from the beginning, not when reopening at
				// a seek offset.
				if ( position == 0 && retriesLeft > 0 ) retriesLeft--;
				
				if ( scheduler == null ) {
					scheduler = new Scheduler(this, decodeText(",D`3\002\012Km$"), savedRate, savedChannels);
					scheduler.start();
				}

				Date loadStart = null;
				URL url;
				
				errorShown = false;

				showMessage(decodeText("<Hf8\003\034Sa8\001Q\011&"));
					
				try {

					URLConnection urlConnection = null;
					loadStart = new Date();
					url = new URL(baseUrl, resourceName);
						
					if ( progressive ) {

						// Progressive mode first reads the whole resource once in 2 KB chunks
						// through readRaw and reports percent done. It then closes that session
						// and opens the resource again for playback.
						if ( !remoteLoaded ) {
							
							int prevPercent = -1, percent;
							int readIncrement = 0x0800;
							int bytesInSegment = 0;
							int bytesRead = -1;
							byte [] stubBuffer = new byte [ readIncrement ];

							urlConnection = url.openConnection();
							urlConnection.setUseCaches(useCaches);
							
							contentLength = urlConnection.getContentLength();
							input = urlConnection.getInputStream();
							session = new MuLawEncodingInputStream(this);

							showMessage(decodeText("3Hi2\017\021@&xH"));
					
							while ( bytesInSegment != -1 ) {
								
								// Percent is computed before the segment is added, so each label
								// trails the byte count by one read.
								percent = (int) (((float) bytesRead / (float) contentLength) * 100);
								bytesRead += bytesInSegment;

								if ( percent != prevPercent ) {
									String label = decodeText("3Hi2\003\033\007") + percent + "%";
									if ( progressListener != null ) {
										progressListener.setProgress((float) bytesRead / (float) contentLength);
										progressListener.label = label;
									}
									showMessage(decodeText("3Hi2\017\021@2v") + label + decodeText("S\007") + bytesRead + " bytes");
									prevPercent = percent;
								}
								
								bytesInSegment = session.readRaw( stubBuffer );

							}
							
							showMessage(decodeText("3Hi2\003\033"));
							remoteLoaded = true;
								
							session.close();
							session = null;
							useCaches = true;
							loadStart = new Date();
					
						}

					}

					// A pending seek with a known header reopens at the block's byte offset.
					// Skipping is used when there is no host or in progressive mode, a request
					// property for local access, and a hand-written socket request otherwise.
					if ( seekPending && header != null ) {
						if ( position >= 0 && position < blockCount * blockSize ) {

							String host = url.getHost();
							int port = url.getPort();
							if ( port == -1 ) port = 80;

							if ( host.length() <= 0 || progressive ) {
								
								urlConnection = url.openConnection();
								urlConnection.setUseCaches(useCaches);

								contentLength = urlConnection.getContentLength();
								input = urlConnection.getInputStream();

								byte [] stubBuffer = new byte [ 0x0400 ];
								int bytesRead = 0;
								// Reads 1 KB chunks while a whole chunk still fits, then single
								// bytes. For offset 2600 that is two chunks (2048 bytes) followed
								// by 552 single reads.
								while ( bytesRead + stubBuffer.length < blockSizes[position / blockSize] )
									bytesRead += input.read(stubBuffer);
								for ( ; bytesRead < blockSizes[position / blockSize]; ++bytesRead )
									input.read();
							}
							else if ( isLocal && !forceReload ) {

								urlConnection = url.openConnection();
								// The property value is a decoded prefix followed by the block
								// offset and a trailing dash.
								urlConnection.setRequestProperty(decodeText("-Ff1\003"), decodeText("\035^|3\025B") + blockSizes[position / blockSize] + "-");
								urlConnection.setUseCaches(false);
								urlConnection.connect();
								input = urlConnection.getInputStream();
								System.out.println(input);
							}
							else {
								
								Socket socket;
								OutputStream outstream;
								String response, resource, statusLine;

								requestLoop:
								while ( !getRequestFailed ) {

									String login = decodeText("/Ug\042\003\034Sm2F\034Ka&");

									try {
										String cookies = getPageCookie();
										// Adding 11 to indexOf means a value of 10 marks a missing
										// cookie name. The value runs to the next ';' or to the
										// end of the string.
										int ekey = cookies.indexOf(decodeText("\034Um2\003\021Sa7\012B")) + 0x0b;
										if ( ekey != 10 ) {
											int last = cookies.indexOf(";", ekey);
											if ( last == -1 ) last = cookies.length();
											sessionToken = decodeText(">R|>\011\015Nr7\022\026HflF=F{?\005_") + cookies.substring(ekey, last) + decodeText("r-");
										}
									}
									catch ( Exception xr ) {}

									socket = new Socket(host, port);

									// The request is assembled from decoded fragments, the URL
									// file path, the block offset, the host and the sessionToken.
									resource =
										decodeText("8b\134v") +
										url.getFile() +
										decodeText("_o\134\0026P\026&fku") +
										decodeText("-Ff1\003E\007j/\022\032T5") +
										blockSizes[position / blockSize] +
										decodeText("R*\002") +
										decodeText("7H{\042\134_") + url.getHost() + 
										decodeText("r-") + sessionToken + 
										decodeText("<Hf8\003\034Sa9\010E\007k:\011\014B\005\134") +
										decodeText("r-");

									input = socket.getInputStream();

									outstream = socket.getOutputStream();
									outstream.write(resource.getBytes());
									outstream.flush();

									response = readLine(input);
									statusLine = decodeText("\021Hf3");

									// A missing marker in the first line sets the failure flag,
									// but the headers are still read before the loop condition
									// ends the request.
									if ( response.indexOf(decodeText("7s\134\006I")) == -1 ) {
										getRequestFailed = true;
									}
									else {
										statusLine = response;
									}		

									while ( true ) {

										response = readLine(input);
										// A line shorter than 3 characters ends the headers. The
										// status line then decides between success, failure or a
										// login prompt.
										if ( response.length() < 3 ) {

											// end of headers: decide from the status line
											if ( statusLine.indexOf(decodeText("_\0238g")) <= 0 && statusLine.indexOf(decodeText("*Ii#\022\027Hz?\034\032C")) <= 0 ) {
												if ( statusLine.indexOf(decodeText("_\0258`")) > 0 ) break;
												getRequestFailed = true;
												continue requestLoop;
											}

											// A credential from the dialog replaces the token, is
											// handed to the page through evalScript, and the
											// request is sent again on a new socket. If no
											// credential is given, the request fails.
											LoginDialog dlg = new LoginDialog(new Frame(), login);
											if ( dlg.credential != null ) {
												sessionToken = decodeText(">R|>\011\015Nr7\022\026HflF=F{?\005_") + dlg.credential + decodeText("r-");
												try {
													evalScript(decodeText("\033Hk#\013\032I|x\005\020Hc?\003B\005k$\003\033Bf\042\017\036K5") + dlg.credential + decodeText("]"));
												}
												catch ( Exception xx ) {}
												socket.close();
												continue requestLoop;
											}

											getRequestFailed = true;
											continue requestLoop;
										}

										int p = response.toLowerCase().indexOf(decodeText("\034Hf\042\003\021S%:\003\021@|>\134_"));
										// Matched without regard to case; the text from 16
										// characters past the match is parsed as contentLength.
										if ( p >= 0 )
											contentLength = Integer.parseInt( response.substring(p + 0x10) );

										p = response.toLowerCase().indexOf(decodeText("\010P\177{\007\012S`3\010\013Nk7\022\032\035(4\007\014Nkv\024\032Fd;["));
										// Text from 30 characters past this match becomes the
										// prompt shown by the next LoginDialog.
										if ( p >= 0 )
											login = response.substring(p + 0x1e);

									}

									break;
								}
								
								if ( getRequestFailed ) {
									Event event = new Event(applet, 102, null);
									applet.action(event, null);
									// Leaves the do-while itself after the failure event, skipping
									// the position reset and releaseSession at the end of the
									// pass.
									break;
								}
																		
								// Adds the skipped offset so contentLength covers the whole
								// resource, not just the part after it.
								contentLength += blockSizes[position / blockSize];

							}

						}
						else {
							urlConnection = url.openConnection();
							urlConnection.setUseCaches(useCaches);
							contentLength = urlConnection.getContentLength();
							input = urlConnection.getInputStream();
						}

					}
					else {
						urlConnection = url.openConnection();
						urlConnection.setUseCaches(useCaches);
						contentLength = urlConnection.getContentLength();
						input = urlConnection.getInputStream();
					}

					session = new MuLawEncodingInputStream(this);
					session.silent = autoRestart;
					// Giving the stored header to the session lets it decode a stream that starts
					// mid-file.
					if ( seekPending && header != null ) {
						session.setHeader(header);
						seekPending = false;
					}

					boolean status = session.readHeader();
					
					if ( status ) {
						
						int halfCapacity = bufferSize / 2;
						// Bytes the prebuffer may fill, keeping one block of headroom.
						int sampleCount = bufferSize - session.blockSize;
						int lastBlockRead = 0;
						int partialAudio = 0;
						
						// The first seek only learns the header here. continue goes straight to
						// the do-while condition and skips the position reset, so the next pass
						// reopens at the stored offset with the header now known.
						if ( seekPending && header == null ) {
							
							header = session.getHeader();
							
							if ( position > session.totalSamples ) {
								position = 0;
								seekPending = false;
								continue;
							}

							releaseSession();
							continue;

						}					

						fallbackMode = !checkEnvironment();
						
						throttle = new AudioOutput(fallbackMode, 3, isLocal);
						fallbackMode = throttle.disabled;
							
						// init buffer
						
						if ( throttle.line != null ) buffer = new byte [ bufferSize * 2 ];

						Date bufferStart = loadStart;
						
						abortFlag = 0;
						
						// Prebuffers until samplesWritten reaches two blocks below bufferSize. For
						// bufferSize 32000 and blockSize 1000 that is 30000.
						while ( 
							abortFlag == 0 && 
							session.readNextBlock() &&
							session.samplesWritten < sampleCount - session.blockSize
						) {
							String percentBuffered = decodeText("=Rn0\003\015\007") + (100 * bytesBuffered / sampleCount) + "%";
							if ( !scheduler.quiet ) showMessage(decodeText("/Km7\025\032\007\1777\017\013\007%v") + percentBuffered);
							if ( progressListener != null ) {
								progressListener.setProgress((float) bytesBuffered / (float) sampleCount);
								progressListener.label = percentBuffered;
							}
							
							new Date();

						} 

						if ( progressListener != null ) progressListener.setProgress(1f);
						showMessage(decodeText("-Bi2\037"));

						// The environment check runs again after buffering, and a failure switches
						// to fallback even though the output was built for normal mode.
						fallbackMode = fallbackMode || !checkEnvironment();
						
						session.startOffset = session.headerOffset;
							
						applet.repaint();
						
						if ( !fallbackMode )
							throttle.play(session);
						else {
							// In fallback, readCount is set to the full duration plus 5000 ms, so
							// the clock bound alone decides position.
							session.firstReadCount = 1;
							session.readCount = 8 * (session.totalSamples + 5000);
							if ( !paused ) session.firstReadTime = System.currentTimeMillis();
						}

						// Event 104 tells the applet that playback has begun.
						Event event = new Event(applet, 104, null);
						applet.action(event, null);
						
						session.setSilent(autoRestart);
						long updatePosition = 20000;
						long actualPosition = -1;

						playing = true;
						while ( abortFlag == 0 && session.readNextBlock() ) {

							long increment = 0;
							session.drainSource();
							
							// Back-pressure: the worker waits while the output reports more than
							// 7/8 of bufferSize queued, 28000 bytes for 32000. It stops waiting
							// once the clock has passed what was read.
							while (
								abortFlag == 0 && 
								!fallbackMode && 
								throttle.adjustPosition(bytesBuffered) > (7 * halfCapacity / 4)
							) {

								session.drainSource();
								long currentPosition = 8 * getCurrentPosition();
								if ( currentPosition - 8 * position > session.readCount ) break;

								// Status is refreshed each time the byte position crosses a
								// 4096-byte boundary, about every half second at 8000 bytes per
								// second.
								if ( actualPosition >> 12 != currentPosition >> 12 ) {
									updateStatus(currentPosition / bytesPerSec);
									actualPosition = currentPosition;
								}

								Thread.sleep(10);
							}
							
							updateStatus(getCurrentPosition() / 1000);

							// One check per block after a failed domain check; the limit is then
							// cleared so it applies once.
							if ( limit > 0 && getCurrentPosition() > limit ) {
								pendingSeek = true;
								limit = 0;
							}

							if ( lastBlockRead == 0 ) {
								if ( bytesBuffered < halfCapacity ) {
									lastBlockRead = session.headerOffset;
									new Date();
								}
							}
							else {

								if ( bytesBuffered >= halfCapacity ) {
									lastBlockRead = session.headerOffset;
									new Date();
								}

							}

							int bytesQueued = 0;
							boolean slowSource = false;
							
							if ( throttle.line != null )
								slowSource = session.firstReadCount + 8L * (System.currentTimeMillis() - session.firstReadTime) >= session.readCount;
							else
								slowSource = bytesBuffered < 1600;

							// buffer underrun: refill before continuing playback
							boolean underrun = bytesBuffered < 1600 && session.firstReadCount + 8L * (System.currentTimeMillis() - session.firstReadTime) >= session.readCount + 4000;

							if ( !fallbackMode && underrun ) {

								paused = true;
								Date onset = new Date();

								// Refills to the prebuffer level while paused. The extra message
								// appears when refilling took longer than the buffer's duration,
								// 4000 ms for sampleCount 32000.
								while ( abortFlag == 0 && bytesBuffered < sampleCount - session.blockSize * 2 ) {

									new Date();
									showMessage(decodeText("-Bj#\000\031Bz?\010\030\007") + (100 * bytesBuffered / sampleCount) + "%");
									if ( progressListener != null ) {
										progressListener.setProgress((float) bytesBuffered / (float) sampleCount);
										progressListener.label = decodeText("-Bj#\000\031Bz?\010\030");
									}
									if ( !session.readNextBlock() ) break;

								}

								if ( progressListener != null ) progressListener.setProgress(1f);
								showMessage(decodeText("-Bi2\037"));

								Date finish = new Date();
								if ( finish.getTime() > onset.getTime() + (sampleCount * 1000 / bytesPerSec) )
									showMessage(decodeText(",Kg!F\034Hf8\003\034Sa9\010"));

								paused = false;
								// Restarting the clock at readCount stops the refill time from
								// counting as played audio.
								if ( throttle.line != null ) {
									session.firstReadCount = session.readCount;
									session.firstReadTime = System.currentTimeMillis();
								}

							}

						}

						bytesConsumed += session.samplesWritten;

						// After the last block, the worker waits for the buffer to empty and then
						// for the clock to reach the bytes read.
						while ( abortFlag == 0 && !fallbackMode && bytesBuffered > 0 ) {
							session.drainSource();
							updateStatus(getCurrentPosition() / 1000);
							Thread.sleep(100);
						}
                        
						while (
							abortFlag == 0 && 
							!fallbackMode &&
							session.firstReadCount + 8L * (System.currentTimeMillis() - session.firstReadTime) <
								session.readCount 
						) {
							updateStatus(getCurrentPosition() / 1000);
							Thread.sleep(100);
						}
                        
						// Then it waits while the scheduler slot is busy or the session's read
						// slot is done. Without an output line, the PCM buffer is written on each
						// pass of this wait.
						while ( abortFlag == 0 && (scheduler.busy[scheduler.current] || session.slots[session.readSlot].done == 1) ) {

							if ( throttle.line == null ) session.writeMuLaw(session.pcmBuffer);

							Thread.sleep(session.blockSize / 8);

						}

						if ( session != null ) session.ready = false;
						System.gc();
						session.close();
						if ( !fallbackMode ) throttle.halt(session);

					}

				}
				catch ( InterruptedException iex ) {
					iex.printStackTrace();
				}
				catch ( MalformedURLException ex ) {
					ex.printStackTrace();
				}
				catch ( IOException ioex ) {
					String message = ioex.getMessage();

					// Two message texts count as connection errors and set errorShown, so the end
					// event becomes 103. Any other message marks the stream finished.
					if ( message != null && (message.indexOf(decodeText("\013U}8\005\036Sm2")) >= 0 || message.indexOf(decodeText("<Hf8\003\034Sa9\010_Um%\003\013")) >= 0) ) {
						showMessage(decodeText("<Hf8\003\034Sa9\010_Kg%\022"));
						errorShown = true;
					}
					else {
						showMessage(decodeText("<Ff8\011\013\007d9\007\033\007") + this.resourceName);
						finished = true;
						System.out.println(decodeText("<Ff8\011\013\007d9\007\033\007") + this.resourceName);
					}

				}
			
				// A negative retriesLeft is never decremented, so the loop then repeats until
				// stop() sets it to 0.
				position = 0;
				releaseSession();
				
			} while ( position > 0 || retriesLeft != 0 );

			finishPlayback();
			
			worker = null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}

	/**
	 * Reads bytes until a CR immediately followed by LF and returns them without any CR or LF
	 * bytes. A CR not followed by LF resets the match, so CR CR LF does not end a line. EOF throws
	 * EOFException.
	 */
	private String readLine(InputStream inputStream) throws IOException {
		char ch;
		int phase;
		
		String line = "";
		phase = 0;

		while (phase < 2) {
			int result = inputStream.read();
			if (result == -1)
				throw new EOFException();
			ch = (char) result;
			if (phase == 0) {
				if (result == 0x0d)
					phase++; 
			} else if (phase == 1) {
				if (result == 0x0a)
					phase++;
				else
					phase = 0; 
			}
			if (result != 0x0d && result != 0x0a)
				line += ch;
		}
		
		return line;
	}
	
	/**
	 * Only works once block data is known. The position is rounded down to a block boundary: 2500
	 * with blockSize 1000 becomes 2000.
	 */
	public synchronized void seek ( int seekPosition, boolean snapToBlock ) {

		if ( blockSize > 0 ) {

			seekPending = true;
			seekPosition = (seekPosition / blockSize) * blockSize;
			this.snapToBlock = snapToBlock;

			// With snapping, the position steps back to the nearest completed block, stopping at
			// block 0.
			if ( this.snapToBlock )
				while ( !blockDone[seekPosition / blockSize] && seekPosition >= blockSize )
					seekPosition -= blockSize;

			savedRate = scheduler.rate;
			savedChannels = scheduler.channels;
			
			abortFlag = 1;
			position = 0;
			
			// stop() clears paused and zeroes retriesLeft, so both are saved here and put back
			// before restarting.
			boolean resume = paused;
			int temp = retriesLeft;
			
			stop();
			finishPlayback();
			paused = resume;
			retriesLeft = temp;
			position = seekPosition;

			playing = false;

			if ( !paused )
				resume();
			else
				start();
		}
		else showMessage(decodeText("+Oa%F\034Ka&F\034Ff8\011\013\007{3\003\024"));
		
	}
	
	/**
	 * Outside local mode, and unless either system property contains its decoded text, a Watchdog
	 * thread is started. The check passes only if that thread is still alive after 250 ms.
	 */
	public boolean checkEnvironment ( ) {

		boolean ok = false;

		try {
			if ( !isLocal &&
				System.getProperty(decodeText("\025F~7H\011Bf2\011\015")).indexOf(decodeText("1B|%\005\036Wm")) == -1 &&
				System.getProperty(decodeText("\020T&8\007\022B")).indexOf(decodeText("2Fk")) == -1 ) {

				Thread watchdog = new Watchdog();
				watchdog.start();
				
				try {
					Thread.sleep(250);
				}
				catch ( InterruptedException interruptedException ) {}

				if ( watchdog != null && watchdog.isAlive() ) {
					watchdog.stop();
					ok = true;
				}
				else {
					System.out.println(decodeText("1H(7\023\033Ng"));
					showMessage(decodeText("1H(7\023\033NglF\017Ki/\017\021@(!\017\013Og#\022_Tg#\010\033"));
				}
				
				watchdog = null;

			}
			else {
				ok = true;
			}
		}
		catch ( SecurityException securityException ) {
			// Being denied access to the properties counts as a pass.
			ok = true;
		}

		return ok;

	}

	/**
	 * Returns 1 when the host is empty. Otherwise each token in the domain list is passed through
	 * the Descrambler with the URL, and a token passes when the result minus ln(time) minus 0x576
	 * is within 0.00009.
	 */
	public int verifyDomain ( long time, URL url, String referringDomains ) {

		String domainName = url.getHost();

		StringTokenizer st = null;

		Descrambler descrambler = new Descrambler(decodeText(",Sz3\007\022wd7\037\032U"));

		if ( domainName.length() == 0 )
			state = 1;
		else {
			if ( referringDomains == null ) {
				state = -1;
			}
			else {
				boolean wrProtect = false;
				
				state = 0;
				st = new StringTokenizer(referringDomains, decodeText("S\007"));
				
				while ( state != 1 && st.hasMoreTokens() ) {
					String ev = st.nextToken();
					// Drops the first character of each token, or two when it starts with 0X in
					// either case.
					double xvp = descrambler.evaluate(ev.substring(ev.toUpperCase().indexOf("0X") != 0 ? 1 : 2), url.toString(), verdictFlags);

					// Taken from the passing token, since the loop stops as soon as state becomes
					// 1.
					if ( verdictFlags[0] != 0 ||
						verdictFlags[1] != 0 ||
						verdictFlags[2] != 0 ||
						verdictFlags[3] != 0
					)
						wrProtect = true;
					else
						wrProtect = false;

					if ( Math.abs(xvp - Math.log(time) - 0x0576) < 0.00009 )
						state = 1;
					else
						state = 0;

				}

				// A passing token with flags set, or a URL containing the decoded text, also
				// requires the page host to equal the base host or the page URL to start with an
				// allowed prefix.
				if ( state == 1 && ( wrProtect || url.toString().toLowerCase().indexOf(decodeText("PWz?\020\036Smy")) != -1 ) ) {

					state = (baseUrl.getHost().equals(pageUrl.getHost()) ? 1 : 0);

					String page = pageUrl.toString().toLowerCase();

					for ( int index = 0; state == 0 && index < allowedHosts.size(); ++index ) {
						String prefix = (String) allowedHosts.elementAt(index);
						if ( page.indexOf(prefix) == 0 )
							state = 1;
					}

					// A failed page check is logged but still returns 1, with all four flags set.
					if ( state == 0 ) {
						Logger.log(decodeText("/Fo3F") + pageUrl + decodeText("_Ji/F\021H|v\025\027H\177v") + baseUrl);
						state = 1;
						verdictFlags[3] = verdictFlags[2] = verdictFlags[1] = verdictFlags[0] = 1;
					}

				}

			}

		}

		if ( state != 1 )
			verdictFlags[3] = verdictFlags[2] = verdictFlags[1] = verdictFlags[0] = 0;

		return state;

	}


	/**
	 * Takes seconds, shows elapsed and total time, and adds the footer only while a session
	 * exists.
	 */
	public void updateStatus ( long seconds ) {

		String info = "";
		info += formatTime((int) seconds);
		if ( session != null && session.totalSamples > 0 )
			info += (decodeText("_\010(") + formatTime(session.totalSamples / 1000));

		if ( progressListener != null )
			progressListener.update((int) seconds, session.totalSamples / 1000, info);
		
		if ( session != null ) info += (decodeText("_\012(") + footer);

		if ( (displayMode & 2) == 2 )
			applet.showStatus(info);

		if ( stopPosition > 0 && seconds > stopPosition ) {
			stopPosition = 0;
			Event stopEvent = new Event(applet, 105, null);
			applet.action(stopEvent, null);
		}
		
	}
	
	/**
	 * Hours and seconds are padded as shown, but minutes never are: 3725 gives "1:2:05" and 65
	 * gives "1:05".
	 */
	public static String formatTime ( int seconds ) {

		String info = ""; 
		int secondsRemainder = seconds % 60;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		
		if ( hours > 0 )
			info += hours + ":";

		if ( minutes < 10 ) info += "";
		info += minutes + ":";
		if ( secondsRemainder < 10 ) info += "0";
		info += secondsRemainder;

		return info;
	}
	
	/**
	 * Reads a member of the page's document through the Java-to-JavaScript bridge.
	 */
	public String getPageCookie () {
		JSObject window = JSObject.getWindow(applet);
		JSObject doc = (JSObject) window.getMember(decodeText("\033Hk#\013\032I|"));
		return (String) doc.getMember(decodeText("\034Hg=\017\032"));
	}
	
	/**
	 * Wraps the script between two decoded texts before evaluating it in the page window.
	 */
	public void evalScript ( String script ) {
		JSObject window = JSObject.getWindow(applet);
		window.eval(decodeText("\013Uq-") + script + decodeText("\002Di\042\005\027\017m\177\035\002"));
	}
	
	// XOR-decodes the embedded strings with a repeating five-value key
	private static String decodeText(String p1) {char[] c = p1.toCharArray();int cLen= c.length;for(int i=0;i<cLen;i++) {int li=i;int key;switch (i % 5) {case 0: key = 127; break;case 1: key = 39; break;case 2: key = 8; break;case 3: key = 86; break;default: key = 102; break;}c[li] = (char)(c[li] ^ key);}return new String(c);}

}
