package galrozo;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Helper class to distinguish between a click and a slight drag.
 */
abstract class FilteredMouseListener
	implements MouseListener, MouseMotionListener, MouseWheelListener {

	/**
	 * Becomes true once the pointer moves over 10 pixels from the press, or on the first timer
	 * tick.
	 */
	private boolean mDragging = false; // when true, a drag operation has started 
	private boolean mButtonDown = false;
	
	private MouseEvent mEvent0; // the first mouse down event
	private MouseEvent mEvent1; // the last mouse drag event
	
	private Timer 	   mTimer;
	
	// we don't react on clicks, we react on button down/up
	public void mouseClicked(MouseEvent e)  {}

	/**
	 * A press while a button is already held is ignored; the first button owns the gesture until
	 * its own release.
	 */
	public void mousePressed(MouseEvent e)  {
		if( mButtonDown )
			return;
		
		mButtonDown = true;
		mEvent0     = e;
		mEvent1     = null;
		
		// arm timer, a new instance every time
		mTimer = new Timer();
		// Fires first after 500 ms, then every 500 ms, on the Timer's own thread, which hands each
		// tick to the event thread.
		mTimer.scheduleAtFixedRate(new RefreshTask(this), 500, 500);		
	}

	public void mouseReleased(MouseEvent e) {
		if (!mButtonDown)
			return;

		// Only the button that started the gesture can end it.
		if (e.getButton() != mEvent0.getButton()) {
			// ignore the release of another button
			return;
		}

		// kill timer
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mDragging)
			mouseEndDragEx(e);
		else
			mouseClickedEx(e);

		mButtonDown = false;
		mDragging = false;
		mEvent0 = null;
		mEvent1 = null;
	}

	public void mouseEntered(MouseEvent e)  {}
	public void mouseExited( MouseEvent e)  {}
	
	public void mouseDragged(MouseEvent e) {
		if (!mButtonDown)
			return;

		mEvent1 = e;
		if (!mDragging) {	
			// Manhattan distance: dx 6 and dy 5 give 11 and start a drag, while 5 and 5 give 10
			// and do not.
			if( Math.abs(e.getX() - mEvent0.getX()) +
				Math.abs(e.getY() - mEvent0.getY()) <= 10 )
				return;

			mDragging = true;
			// Begin-drag gets the press event, so the drag starts where the button went down.
			mouseBeginDragEx(mEvent0);
		}
		mouseDragEx(mEvent1);
	}

	public void mouseMoved(MouseEvent e)    {
		mouseHoverEx(e);
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		// Any positive rotation maps to +1, zero or negative to -1.
		mouseWheelEx((e.getWheelRotation() > 0) ? +1 : -1);
	}

	// helper
	private void mouseClickedEx(MouseEvent e) {
		// Every button other than BUTTON1 goes to the R handlers.
		if (mEvent0.getButton() == MouseEvent.BUTTON1 )
			mouseLClickedEx(e);
		else
			mouseRClickedEx(e);
	}

	private void mouseBeginDragEx(MouseEvent e) {
		if (mEvent0.getButton() == MouseEvent.BUTTON1)
			mouseLBeginDragEx(e);
		else
			mouseRBeginDragEx(e);
	}

	private void mouseDragEx(MouseEvent e) {
		if (mEvent0.getButton() == MouseEvent.BUTTON1) 
			mouseLDragEx(e);
		else
			mouseRDragEx(e);
	}

	private void mouseEndDragEx(MouseEvent e) {
		if (mEvent0.getButton() == MouseEvent.BUTTON1) 
			mouseLEndDragEx(e);
		else
			mouseREndDragEx(e);
	}

	// abstract methods
	abstract void mouseLClickedEx(MouseEvent e);
	abstract void mouseLBeginDragEx(MouseEvent e);
	abstract void mouseLDragEx(MouseEvent e);
	abstract void mouseLEndDragEx(MouseEvent e);

	abstract void mouseRClickedEx(MouseEvent e);
	abstract void mouseRBeginDragEx(MouseEvent e);
	abstract void mouseRDragEx(MouseEvent e);
	abstract void mouseREndDragEx(MouseEvent e);

	abstract void mouseWheelEx(int rotation);
	abstract void mouseHoverEx(MouseEvent e);

	/*
	 *  Handling button down not moving: starts a drag once the button
	 *  is held, then repeats the last drag event.
	 */
	class RefreshTask extends TimerTask {
		private FilteredMouseListener mOwner;
		
		public RefreshTask(FilteredMouseListener c) { mOwner = c; }
		
		/**
		 * The first tick with the button held and no drag yet starts one from the press event.
		 * Later ticks repeat the last drag event, or do nothing if the pointer never moved.
		 */
		public void run() {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(this);
				return;
			}
			if( !mButtonDown )
				return;
			if (!mDragging) {
				mDragging = true;
				mOwner.mouseBeginDragEx(mEvent0);
				return;
			}
			if( mEvent1 != null ) {
				mOwner.mouseDragEx(mEvent1);
			}
		}		
	}

}
