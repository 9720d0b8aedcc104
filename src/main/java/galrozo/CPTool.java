/*
 * Base mouse behaviour for the graph display, with empty left-button and hover hooks left to
 * subclasses. A right-button drag pans the view by storing the starting event and centre, then
 * moving the centre by the pixel offset divided by the scale. A right click opens a menu with a
 * clear command, and the wheel zooms the y axis.
 */
package galrozo;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class CPTool extends FilteredMouseListener
{
	protected ALManager mManager;
	protected CPDisplayComponent mDisplay;

	CPTool(ALManager manager, CPDisplayComponent display)
	{
		mManager = manager;
		mDisplay = display;
	}

	@Override
	public void mouseLClickedEx(MouseEvent evt)
	{
	}

	@Override
	public void mouseLBeginDragEx(MouseEvent evt)
	{
	}

	@Override
	public void mouseLDragEx(MouseEvent evt)
	{
	}

	@Override
	public void mouseLEndDragEx(MouseEvent evt)
	{
	}

	@Override
	public void mouseHoverEx(MouseEvent evt)
	{
	}

	private MouseEvent mEvent0;
	private double mXCenter0, mYCenter0;

	/**
	 * Must run before mouseRDragEx, which measures from the event and centre saved here.
	 */
	@Override
	public final void mouseRBeginDragEx(MouseEvent evt)
	{
		mEvent0 = evt;
		mXCenter0 = mManager.getXCenter();
		mYCenter0 = mManager.getYCenter();
	}

	@Override
	public final void mouseRDragEx(MouseEvent evt)
	{
		// At scale 100, dragging 50 pixels right lowers the x centre by 0.5, so the content
		// follows the cursor; y is added because screen y grows downward.
		double x = mXCenter0 - (evt.getX() - mEvent0.getX()) / mManager.getXScale();
		double y = mYCenter0 + (evt.getY() - mEvent0.getY()) / mManager.getYScale();

		mManager.setXCenter(x);
		mManager.setYCenter(y);

		mManager.repaint(mDisplay);
	}

	@Override
	public final void mouseREndDragEx(MouseEvent evt)
	{
		mouseRDragEx(evt);
	}

	@Override
	public void mouseRClickedEx(MouseEvent evt)
	{
		JPopupMenu menu = new JPopupMenu();
		MenuFactory mf = new MenuFactory(mManager.getTranslator());

		mf.insertMenuItem(menu, mManager, MenuFactory.MenuCommand.CLEAR_CP);

		menu.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	/**
	 * A positive notch count halves the scale and any other count, zero included, doubles it;
	 * results outside the display's allowed range are ignored.
	 */
	@Override
	public void mouseWheelEx(int notches)
	{
		double yscale = mDisplay.getYScale();

		if (notches > 0)
			yscale *= 0.5;
		else
			yscale *= 2.0;

		mDisplay.setYScale(yscale);
		mManager.repaint(mDisplay);
	}

	public static final int RENDER_POINTS = 1;
	public static final int RENDER_CURVES = 2;
	public static final int RENDER_SURFACES = 4;
	/**
	 * Bit flags that can be combined; RENDER_ALL_ELEMENTS is 7.
	 */
	public static final int RENDER_ALL_ELEMENTS = (RENDER_POINTS | RENDER_CURVES | RENDER_SURFACES);

	public static final Color UPPER_COLOR = Color.getHSBColor(0.666f, 0.6f, 0.7f);
	public static final Color LOWER_COLOR = Color.getHSBColor(0.0f, 0.6f, 0.7f);
}
