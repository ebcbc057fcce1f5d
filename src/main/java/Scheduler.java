import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Shows the video frames of the player's session: decodes the picture of the slot
 * that waits next, draws it when the play position reaches the slot's position,
 * then frees the slot for the next frame readFrame brings in.
 */

public class Scheduler extends Thread {
	public StreamPlayer player;
	public volatile boolean quiet = false;
	public volatile boolean [] busy = new boolean [ 2 ];
	public volatile int current = 0;
	public Image [] pictures = new Image [ 2 ];
	public int rate, channels;

	public Scheduler ( StreamPlayer player, String name, int rate, int channels ) {
		super(name);
		this.player = player;
		this.rate = rate;
		this.channels = channels;
	}

	public void run () {
		while ( true ) {
			MuLawEncodingInputStream session = player.session;
			// Read once per pass, so every step of the pass uses the same session even if the
			// player replaces or clears it meanwhile.
			Slot slot = ( session != null && session.ready ) ? session.slots[session.readSlot] : null;

			if ( slot != null && slot.status == 1 && slot.done == 0 ) {
				try {
					// Decodes into the buffer not on screen; an unreadable picture leaves null
					// there, which draw skips, yet the slot still advances.
					pictures[1 - current] = ImageIO.read(new ByteArrayInputStream(slot.data));
				}
				catch ( IOException ex ) {
					pictures[1 - current] = null;
				}
				slot.done = 1;
			}

			if ( slot != null && slot.done == 1 && player.getPosition() >= slot.position ) {
				// Shows the decoded picture only once play reaches its position, then frees the
				// slot and moves readSlot on, wrapping at slotCount.
				current = 1 - current;
				busy[current] = true;
				draw();
				slot.done = 0;
				slot.status = 0;
				session.readSlot = (session.readSlot + 1) % session.slotCount;
				busy[current] = false;
			}
			else try {
				sleep(10);
			}
			catch ( InterruptedException ex ) {}
		}
	}

	// draws the picture shown last in the box, or in the pop-up window while it is open
	public void draw () {
		Image picture = pictures[current];
		if ( picture == null ) return;
		// From the first drawn picture on, paint redraws the frame instead of the status text.
		quiet = true;
		if ( player.popupShown )
			player.popup.canvas.getGraphics().drawImage(picture, 0, 0, player.boxWidth, player.boxHeight, null);
		else {
			player.graphics.drawImage(picture, player.originX, player.originY, player.boxWidth, player.boxHeight, null);
			VideoFrame.drawIcon(player.graphics, player.originX + player.boxWidth - 32, player.originY + 1);
		}
	}

}
