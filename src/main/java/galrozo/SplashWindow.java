/*
 * Shows an undecorated, always-on-top frame, centered on screen, with the splash image taken from
 * the class resource path, and hides it on any mouse click. The constructor waits for the image to
 * load so its size is known before the frame is sized. Without the image the frame is 400 by 300
 * and paint fills it red. paint also draws a light bordered strip EXTRA_HEIGHT pixels high along
 * the bottom of the clip area.
 */
package galrozo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.net.URL;

public class SplashWindow extends Frame implements MouseListener {

	static final int EXTRA_HEIGHT= 0;

	private Image mImage;

	static final long serialVersionUID = 1L;

	public SplashWindow()
	{
		super();
		mImage= null;
		// The path is relative to this class's package directory; a missing resource leaves mImage
		// null.
		URL imgURL= SplashWindow.class.getResource("images/splash.png");
		if (imgURL != null) {
			mImage= Toolkit.getDefaultToolkit().createImage(imgURL);
		}
		if (mImage != null) {
			MediaTracker mediaTracker = new MediaTracker(this);
			mediaTracker.addImage(mImage, 0);
			try {
				// Blocks until the image is loaded, so getWidth and getHeight below return its
				// real size.
				mediaTracker.waitForID(0);
			} catch (InterruptedException ie) {}
		}

		Dimension sd= Toolkit.getDefaultToolkit().getScreenSize();
		int w= 400, h= 300;
		if (mImage != null) {
			w= mImage.getWidth(this);
			h= mImage.getHeight(this);
		}
		h+= EXTRA_HEIGHT;
		this.setSize(w, h);
		// Centers the frame: a 400 by 300 frame on a 1920 by 1080 screen lands at (760, 390).
		this.setLocation((sd.width - w)/2, (sd.height - h)/2);
		this.setResizable(false);
		this.setAlwaysOnTop(true);
		this.setUndecorated(true);
		this.addMouseListener(this);
	}
		
	/* (non-Javadoc)
	 * @see java.awt.Container#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics g)
	{
		// Drawing uses a copy of the Graphics, disposed at the end, so color changes do not carry
		// over to the caller.
		Graphics2D g2 = (Graphics2D)g.create();
		Rectangle cb = g2.getClipBounds();
		if (mImage == null) {
			g2.setColor(Color.red);
			g2.fillRect(cb.x, cb.y, cb.width, cb.height);						
		}
		else {
			g2.drawImage(mImage, 0, 0, null);
		}

		g2.setColor(Color.getHSBColor(0.0f, 0.0f, .96f));
		Rectangle2D.Float r2d = new Rectangle2D.Float(cb.x,
		             cb.y+cb.height-EXTRA_HEIGHT, cb.width-1, EXTRA_HEIGHT-1);
		g2.fill(r2d);
		g2.setColor(Color.black);
		g2.draw(r2d);
		g2.dispose();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent event)
	{
		// Hides the splash window on click; it is not disposed here.
		this.setVisible(false);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseEntered(MouseEvent event) {}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseExited(MouseEvent event) {}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent event) {}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent event) {}

}
