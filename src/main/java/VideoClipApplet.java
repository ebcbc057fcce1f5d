import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The applet that starts the player: reads its parameters, puts the progress bar under the
 * video box, creates the StreamPlayer for the clip and handles the player's events.
 */

public class VideoClipApplet extends Applet {
	public static final int BAR_HEIGHT = 20;

	public StreamPlayer player;
	public ProgressListener bar = new ProgressListener();
	public int boxWidth, boxHeight;

	public String parameter ( String name, String otherwise ) {
		String value = getParameter(name);
		return value == null ? otherwise : value;
	}

	public void init () {
		boxWidth = getSize().width;
		// The bar takes the bottom 20 pixels: a 320 by 260 applet leaves a 320 by 240 box.
		boxHeight = getSize().height - BAR_HEIGHT;
		setBackground(Color.black);
		setForeground(Color.white);
		setLayout(null);
		add(bar);
		bar.setBounds(0, boxHeight, boxWidth, BAR_HEIGHT);

		String clip = parameter("clip", "sample.vcs");
		String schedule = getParameter("schedule");
		if ( schedule != null ) {
			ScheduleParser parser = new ScheduleParser();
			// The first result when the schedule parses to 0 or more, otherwise parser.selected;
			// null from either keeps the clip parameter.
			String picked = parser.parseSchedule(getCodeBase(), schedule, 0) >= 0 ? parser.results[0] : parser.selected;
			if ( picked != null ) clip = picked;
		}

		Vector allowedHosts = new Vector();
		// Split on commas and spaces and lowercased; an empty parameter gives no hosts.
		for ( StringTokenizer st = new StringTokenizer(parameter("hosts", ""), ", "); st.hasMoreTokens(); )
			allowedHosts.addElement(st.nextToken().toLowerCase());

		// A numeric parameter that does not parse throws NumberFormatException here and the player
		// is never made.
		player = new StreamPlayer(this, getCodeBase(), getDocumentBase(), allowedHosts, clip, getParameter("domain"),
			getGraphics(), 0, 0, boxWidth, boxHeight, bar,
			Boolean.parseBoolean(parameter("autostart", "true")),
			Integer.parseInt(parameter("retries", "10")),
			Integer.parseInt(parameter("prefetch", "1000")),
			Integer.parseInt(parameter("buffer", "2")),
			Boolean.parseBoolean(parameter("progressive", "false")),
			Integer.parseInt(parameter("loop", "1")),
			Boolean.parseBoolean(parameter("mute", "false")),
			Integer.parseInt(parameter("display", "1")),
			parameter("footer", ""));
		player.isLocal = Boolean.parseBoolean(parameter("javasound", "false"));
		player.stopPosition = Double.parseDouble(parameter("stop", "0"));
	}

	public void start () {
		// Without autostart the player is started but its clock stands until the first click.
		if ( player.autoStart )
			player.resume();
		else
			player.start();
	}

	public void stop () {
		// Only while a worker exists; after the clip has ended there is nothing to stop.
		if ( player.worker != null ) player.stop();
	}

	public boolean mouseDown ( Event event, int x, int y ) {
		// A click in the bar seeks in proportion to x: 200 of 320 pixels on a 4000 ms clip asks
		// for 2500.
		if ( y >= boxHeight )
			player.seek(x * player.blockCount * player.blockSize / boxWidth, true);
		else if ( x >= boxWidth - 32 && y < 32 ) {
			// The popup is made once and reused on later clicks on the icon.
			if ( player.popup == null ) player.popup = new VideoFrame(player);
			player.popup.resizeAndCenter(boxWidth, boxHeight);
			player.popup.show();
			player.popupShown = true;
		}
		else
			player.togglePause();
		return true;
	}

	// the player's events: 102 the clip ended, 103 it ended after an error (whose message
	// stays in the box), 104 it plays, 105 it reached the stop position
	public boolean action ( Event event, Object what ) {
		if ( event.id == 105 )
			player.setPaused(true);
		else if ( event.id != 103 )
			repaint();
		return true;
	}

	/**
	 * Skips the background clear of the default update, so a shown frame is not wiped before it is
	 * redrawn.
	 */
	public void update ( Graphics g ) {
		paint(g);
	}

	// the status text until the first frame is shown, then the frame shown last; and the icon
	// that opens the video in its own window
	public void paint ( Graphics g ) {
		if ( player == null ) return;
		Scheduler scheduler = player.scheduler;
		if ( scheduler != null && scheduler.quiet )
			scheduler.draw();
		else {
			g.clearRect(0, 0, boxWidth, boxHeight);
			g.setColor(getForeground());
			g.drawString(player.getStatusText(), 8, boxHeight / 2);
		}
		VideoFrame.drawIcon(g, boxWidth - 32, 1);
	}

}
