import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

/**
 * The bar under the video box: how much is loaded, buffered or played, with a label.
 */

public class ProgressListener extends Canvas {
	public float progress = 0f;
	public String label = "";

	public void setProgress ( float progress ) {
		this.progress = progress;
		repaint();
	}

	public void update ( int seconds, int totalSeconds, String text ) {
		label = text;
		setProgress(totalSeconds > 0 ? (float) seconds / totalSeconds : 0f);
	}

	public void paint ( Graphics g ) {
		g.setColor(Color.darkGray);
		g.fillRect(0, 0, (int) (getSize().width * progress), getSize().height);
		g.setColor(Color.white);
		g.drawString(label, 4, getSize().height - 5);
	}

}
