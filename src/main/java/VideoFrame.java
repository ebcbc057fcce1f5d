/*
 * Holds a single canvas in a black AWT frame tied to a StreamPlayer. resizeAndCenter sizes the
 * canvas, packs the frame, centres it on screen and records the frame's border sizes. Closing the
 * window clears two StreamPlayer flags and hides the frame instead of disposing it. The static
 * drawIcon paints an orange icon at any point.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

public class VideoFrame extends Frame {
  
  public Canvas      canvas;
  public int         borderWidth, borderHeight;
  public StreamPlayer stream; 
  
  public VideoFrame(StreamPlayer stream) {
    this.stream = stream;
    borderWidth  = 0;
    borderHeight = 0;
    canvas = new Canvas();
    add(canvas);
    setBackground(Color.black);
  }

  
  public void resizeAndCenter(int width, int height) {
    canvas.setSize(width, height);
    canvas.show();
    pack();
    Dimension dm = getSize(); 
    Dimension ds = getToolkit().getScreenSize();
    // e.g. a 1024x768 screen and a 340x260 frame give a location of (342, 254).
    setLocation((ds.width-dm.width)/2, (ds.height-dm.height)/2);
    // Border is the frame size minus the canvas size, e.g. 340 - 320 = 20, read after pack sets
    // the real size.
    borderWidth = dm.width - canvas.getSize().width;
    borderHeight = dm.height - canvas.getSize().height;
  }
  
  /**
   * Every action event is reported as handled.
   */
  public boolean action(Event event, Object what) {
    return true;
  }
  
  public boolean handleEvent(Event event) {
    
    if(event.id == Event.WINDOW_DESTROY) {
      stream.forceReload=false; 
      stream.popupShown = false;
      // hide keeps the frame and canvas alive, so resizeAndCenter can show it again.
      hide();    
      return true;
    }
    else return(super.handleEvent(event));
    
  }
 

  /**
   * Draws a double ring 30 pixels across at (x, y), a centred cross of 3-pixel bars, and a
   * five-point polygon above the centre.
   */
  public static void drawIcon(Graphics g, int x, int y) {
    g.setColor(new Color(255,168,0));   
    g.drawArc(x,y,30,30,0,360);
    g.drawArc(x+1,y+1,28,28,0,360);
    g.fillRect(x+6, y+14, 19, 3 );
    g.fillRect(x+14, y+6, 3, 19 );        
    g.fillPolygon(new int[]{x+15,x+19,x+17,x+13,x+11},new int[]{y+11,y+14,y+19,y+19,y+14},5);
  }
  
  
}
