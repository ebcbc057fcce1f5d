import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws the player's message strip at the foot of the video box.
 */

public class StatusDisplay {

	public static void show ( Applet applet, Graphics g, int x, int y, int width, int height, String message ) {
		g.setColor(Color.black);
		g.fillRect(x, y, width, height);
		g.setColor(Color.white);
		g.drawString(message, x + 4, y + height - 4);
	}

}
