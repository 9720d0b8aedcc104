/*
 * Draws an interactive plot of the expressions flagged for graphing, over a grid with labelled
 * axes, using a view held as a world-space centre and a pixel-per-unit scale on each axis.
 * projectPoint and unprojectPoint convert between world and pixel coordinates, and every drawing
 * step and the edge test in getPosition go through them. paintComponent draws the grid, the axis
 * labels, one curve per graph variable of each expression with guide marks at its current value,
 * and then boxes listing the expressions' values. A Swing timer eases the horizontal scroll speed
 * toward a requested speed and pans the centre on each tick, and the power buttons are forwarded
 * to the manager's current tool.
 */
package galrozo;

import java.awt.BasicStroke;
import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.Timer;

public class CPDisplayComponent extends JComponent implements ActionListener
{
	private ALManager mManager;

	/**
	 * World coordinates shown at the middle of the component.
	 */
	private double mXCenter = 0, mYCenter = 0;
	/**
	 * Pixels per world unit; the setters silently keep the old value when asked for anything
	 * outside [0.001, 1e8].
	 */
	private double mXScale = 100, mYScale = 100;
	/**
	 * Scroll speeds in pixels per timer tick: mXSpeed is the current speed, eased toward
	 * mReqXSpeed by timerAction.
	 */
	private float mXSpeed = 0, mReqXSpeed = 0;
	private ExpressionRenderContext mContext;

	/**
	 * Fires every 50 ms on the Swing event thread and runs only while a scroll is in progress.
	 */
	private Timer mTimer = new Timer(50, new TimerAction(this));

	private Button mPowerUp, mPowerDown;

	class TimerAction extends AbstractAction
	{
		private CPDisplayComponent mTarget;
		private static final long serialVersionUID = 1L;

		public TimerAction(CPDisplayComponent target)
		{
			mTarget = target;
		}

		public void actionPerformed(ActionEvent e)
		{
			mTarget.timerAction();
		}
	}

	public static final double MAX_PICKING_DISTANCE = 10;
	public static final double UPPER_LINE = 0.5;
	public static final double LOWER_LINE = -0.5;
	public static final int ARROW_WIDTH = 2;

	public static final int POINT_RADIUS = 2;

	/**
	 * Compares the event source by identity, so up gives +1, down gives -1 and any other source
	 * gives 0; with no current tool the event is dropped.
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		int power;

		if (evt.getSource() == mPowerUp)
			power = 1;
		else if (evt.getSource() == mPowerDown)
			power = -1;
		else
			power = 0;

		ALTool tool = mManager.getCurrentTool();

		if (tool != null)
			tool.processPowerButtonEvent(power);
	}

	public CPDisplayComponent(ALManager manager)
	{
		mManager = manager;
		mContext = mManager.getContext();
	}

	public double getXCenter()
	{
		return mXCenter;
	}

	public double getYCenter()
	{
		return mYCenter;
	}

	public double getXScale()
	{
		return mXScale;
	}

	public double getYScale()
	{
		return mYScale;
	}

	public void setXCenter(double xCenter)
	{
		mXCenter = xCenter;
	}

	public void setYCenter(double yCenter)
	{
		mYCenter = yCenter;
	}

	public void setXScale(double xScale)
	{
		if (xScale >= 0.001 && xScale <= 1e8)
			mXScale = xScale;
	}

	public void setYScale(double yScale)
	{
		if (yScale >= 0.001 && yScale <= 1e8)
			mYScale = yScale;
	}

	/**
	 * Tests x against the world x of pixel columns -1 and width; with width 200, centre 0 and
	 * scale 100 those are -1.01 and 1.0, so x = 1.5 returns 1, x = -2 returns -1 and x = 0.3
	 * returns 0.
	 */
	public int getPosition(double x)
	{
		int width = getWidth();

		double x1 = unprojectPoint(new Point(-1, 0)).getX();
		double x2 = unprojectPoint(new Point(width, 0)).getX();

		if (x <= x1)
			return -1;
		else if (x >= x2)
			return 1;
		else
			return 0;
	}

	/**
	 * Only starts the timer; once the request is zero, timerAction stops it after the speed has
	 * decayed.
	 */
	public void setRequestedXSpeed(float speed)
	{
		mReqXSpeed = speed;

		if (!mTimer.isRunning() && mReqXSpeed != 0)
			mTimer.start();
	}

	/**
	 * Sets the speed at once with no easing; a zero speed stops the timer immediately.
	 */
	public void setXSpeed(float speed)
	{
		mXSpeed = speed;
		mReqXSpeed = speed;

		if (!mTimer.isRunning() && mReqXSpeed != 0)
			mTimer.start();

		if (mTimer.isRunning() && mXSpeed == 0 && mReqXSpeed == 0)
			mTimer.stop();

		repaint();
	}

	public void timerAction()
	{
		// Moves 30% of the way toward the requested speed on each tick: from 0 toward 10 it goes
		// 3, 5.1, 6.57 and so on.
		mXSpeed = (70 * mXSpeed + 30 * mReqXSpeed) / 100;

		// Dividing by the scale turns a pixel speed into world units, so the plot slides by
		// mXSpeed pixels per tick.
		mXCenter += mXSpeed / mXScale;

		// With a zero request a speed of 10 decays by 0.7 per tick and drops below 0.1 after 13
		// ticks, at which point the timer stops.
		if (mTimer.isRunning() && mReqXSpeed == 0 && Math.abs(mXSpeed) < 0.1)
			mTimer.stop();

		repaint();
	}

	public static final int NB_GRAPH_HUES = 5;
	/**
	 * Indexed by an expression's graph colour modulo NB_GRAPH_HUES, so colours repeat after five
	 * graphs.
	 */
	public static final float GraphHues[] =
	{ 0, 0.333f, 0.666f, 0.75f, 0.5f };

	@Override
	protected void paintComponent(Graphics g0)
	{
		int width = getWidth(), height = getHeight();

		// Pixel (-1, height) lies one pixel outside the bottom-left corner, and because screen y
		// points down it gives the smallest visible world x and y.
		Point2D topleft = unprojectPoint(new Point(-1, height));

		double xFirst = topleft.getX();
		double yFirst = topleft.getY();

		Point2D bottomright = unprojectPoint(new Point(width, -1));
		double xLast = bottomright.getX();
		double yLast = bottomright.getY();

		// Drawing on a copy keeps the colour, stroke and hint changes below off the caller's
		// Graphics; the copy is disposed at the end.
		Graphics2D g = (Graphics2D) g0.create();

		/*
		 * Clear the image
		 */

		g.setBackground(Color.getHSBColor(0.13f, 0.3f, 1.0f));
		g.clearRect(0, 0, width, height);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		double xTick = ALManager.getTick(mXScale);
		double yTick = ALManager.getTick(mYScale);

		g.setStroke(new BasicStroke(1));

		/*
		 * Draw the vertical grid lines
		 */

		for (double x = xTick * Math.floor(xFirst / xTick); x <= xLast; x += xTick)
		{
			// The loop starts at the largest multiple of the tick at or below xFirst. Because x is
			// a running sum, the axis line is picked by being within half a tick of zero, not by
			// exact equality.
			int u = round(projectPoint(x, 0).getX());

			if (Math.abs(x) < xTick * 0.5)
				g.setColor(Color.black);
			else
				g.setColor(Color.lightGray);

			g.drawLine(u, 0, u, height);
		}

		/*
		 * Draw the horizontal grid lines
		 */

		for (double y = yTick * Math.floor(yFirst / yTick); y <= yLast; y += yTick)
		{
			int v = round(projectPoint(0, y).getY());

			if (Math.abs(y) < yTick * 0.5)
				g.setColor(Color.black);
			else
				g.setColor(Color.lightGray);

			g.drawLine(0, v, width, v);
		}

		g.setBackground(Color.white);

		Point2D origin = projectPoint(0, 0);

		// xsep means the horizontal axis (y = 0) falls inside the component and ysep means the
		// vertical axis does; when both are visible, the origin label comes from the horizontal
		// axis only.
		boolean xsep = true, ysep = true;

		if (round(origin.getX()) < 0 || round(origin.getX()) >= width)
			ysep = false;

		if (round(origin.getY()) < 0 || round(origin.getY()) >= height)
			xsep = false;

		boolean noinc = (xsep && ysep);

		/* Vertical position of the horizontal axis labels, kept inside the component */

		int v1 = round(origin.getY() + 4);
		// Keeps horizontal-axis labels on screen even when that axis has scrolled out of view.
		if (v1 < 4)
			v1 = 4;
		else if (v1 > height - 24)
			v1 = height - 24;

		/*
		 * Draw the text associated with the horizontal axis
		 */

		for (double x = xTick * Math.floor(xFirst / xTick); x < xLast; x += xTick)
		{
			// Snaps the rounding residue of the running sum to exactly 0, so the label reads 0 and
			// not a tiny value.
			if (Math.abs(x) < 1e-10)
				x = 0;

			Expression e = Expression.real(x);

			BufferedImage img = e.getBitmap(mContext);
			int w = img.getWidth();

			Point2D proj = projectPoint(x, 0);

			if (xsep)
			{
				int u = round(proj.getX());
				int v = round(proj.getY());

				g.setColor(Color.black);
				g.fillOval(u - POINT_RADIUS, v - POINT_RADIUS, 2 * POINT_RADIUS + 1, 2 * POINT_RADIUS + 1);
			}

			// Centres the label horizontally under its tick.
			e.setDisplayOffsets(Expression.CP_YAXIS_OFFSET, (int) (proj.getX() - 0.5 * w), v1);
			g.setColor(Color.lightGray);
			e.drawBitmap(g, Expression.CP_YAXIS_OFFSET, true, 1);
		}

		/*
		 * Draw the text associated with the vertical axis
		 */

		for (double y = yTick * Math.floor(yFirst / yTick); y < yLast; y += yTick)
		{
			if (Math.abs(y) < 1e-10)
				y = 0;

			Expression e = Expression.real(y);
			BufferedImage img = e.getBitmap(mContext);
			int w = img.getWidth();
			int h = img.getHeight();

			Point2D proj = projectPoint(0, y);

			if (ysep)
			{
				int u = round(proj.getX());
				int v = round(proj.getY());

				g.setColor(Color.black);
				g.fillOval(u - POINT_RADIUS, v - POINT_RADIUS, 2 * POINT_RADIUS + 1, 2 * POINT_RADIUS + 1);
			}

			// Skips the vertical axis's 0 label when both axes are visible, so the origin is
			// labelled once.
			if (y != 0 || !noinc)
			{
				int u1 = round(proj.getX() + 4);
				int v2 = round(proj.getY() - 0.5 * h);

				// Clamps the label so it stays 4 pixels inside the left and right edges.
				if (u1 < 4)
					u1 = 4;
				else if (u1 + w + 4 > width)
					u1 = width - w - 4;

				e.setDisplayOffsets(Expression.CP_YAXIS_OFFSET, u1, v2);
				g.setColor(Color.lightGray);
				e.drawBitmap(g, Expression.CP_YAXIS_OFFSET, true, 1);
			}
		}

		Expression expr;
		List graphs = mManager.getSet().getIfBit(ALSet.GRAPHED_BIT);
		ArrayList infos = new ArrayList();

		VariableValues testval = new VariableValues();

		// Seeds the substitution table with the current value of every variable 'a' to 'z'; the
		// sweeps below overwrite one entry at a time.
		for (char c = 'a'; c <= 'z'; c++)
		{
			Expression value = mManager.getVariableValue(c);
			testval.setValue(c, value, 3);
		}

		/* First pass - render all graphs except for the scalar values */

		for (Iterator i = graphs.iterator(); i.hasNext();)
		{
			// Bit k of the variable masks stands for the k-th letter, so 'a' is bit 0 and 'c' is
			// bit 2.
			int bit = 1;
			expr = (Expression) i.next();

			expr.clearDisplayOffsets(Expression.CP_YAXIS_OFFSET);

			int vars = expr.getAllVariables();
			int gVars = expr.getGraphVariables();
			int hue = expr.getGraphColor();
			char var = 'a';

			// Values are substituted into the clone, so the sweeps leave expr's own values
			// untouched.
			Expression exclone = expr.clone();

			// One world-x step per pixel column, so each curve is sampled once per column.
			double dx = (xLast - xFirst) / width;

			g.setColor(Color.getHSBColor(GraphHues[hue % NB_GRAPH_HUES], 0.6f, 1f));
			g.setStroke(new BasicStroke(2f));

			for (int varnum = 0; var <= 'z'; var++, varnum++, bit <<= 1)
			{
				if ((gVars & bit) != 0)
				{
					g.setColor(Color.getHSBColor(GraphHues[hue % NB_GRAPH_HUES], 0.6f, 1f));
					g.setStroke(new BasicStroke(2f));

					double gvVal = mManager.getVariableValue(var).getRealValue();
					double gData = expr.getRealValue();

					// An expression that does not use this variable is drawn as a horizontal line
					// at its current value across the whole width.
					if ((vars & bit) == 0)
					{
						Point2D pt1 = projectPoint(xFirst, gData);
						Point2D pt2 = projectPoint(xLast, gData);
						g.draw(new Line2D.Double(pt1, pt2));
					}
					else
					{
						Point2D prev = null;

						for (double x = xFirst; x <= xLast; x += dx)
						{
							/* var = x; res = E(vars); */
							testval.setValue(var, Expression.real(x), 3);

							exclone.updateValues(testval);

							double y = exclone.getRealValue();

							Point2D cur = projectPoint(x, y);

							if (prev != null)
								g.draw(new Line2D.Double(prev, cur));

							prev = cur;
						}

						/* Restore the variable's original value */

						Expression value = mManager.getVariableValue(var);
						// Puts back the variable's real value so later variables' sweeps evaluate
						// against the original table.
						testval.setValue(var, value, 3);
					}

					// Marks the current point, its feet on both axes, and the vertical and
					// horizontal guide lines joining them to the axes.
					g.setColor(Color.blue);
					drawPoint(gvVal, gData, 3, g);

					g.setColor(Color.black);
					drawPoint(gvVal, 0, 3, g);

					g.setColor(Color.black);
					drawPoint(0, gData, 3, g);

					g.setColor(Color.black);
					g.setStroke(new BasicStroke(1f));
					drawXSegment(gvVal, 0, gData, g);

					drawYSegment(0, gvVal, gData, g);
				}
			}

			BoxInfo bi = null;

			int nrBoxes = infos.size();

			// An expression joins the most recent box only when its value is within 1e-8 of that
			// box's value, so equal values that are not adjacent in the list get separate boxes.
			if (nrBoxes == 0 || !(bi = (BoxInfo) infos.get(nrBoxes - 1)).matches(expr))
			{
				bi = new BoxInfo(mContext);
				infos.add(bi);
			}

			assert bi != null;
			bi.insert(expr);

			hue++;
		}

		// Boxes are placed left of the vertical axis when the variable x is positive and right of
		// it otherwise.
		double xval = mManager.getVariableValue('x').getRealValue();

		for (Iterator i = infos.iterator(); i.hasNext();)
		{
			// Each box is centred vertically on its value as projected onto the vertical axis.
			BoxInfo bi = (BoxInfo) i.next();
			// Appends the box's numeric value as its last line; a value that is not finite shows as
			// undefined.
			bi.insert(Double.isFinite(bi.value) ? Expression.real(new BigDecimal(bi.value), true)
					: Expression.nan());
			Point2D pp = projectPoint(0, bi.value);

			double w = bi.rect.getWidth();
			double h = bi.rect.getHeight();

			if (xval > 0)
				bi.rect.setFrame(pp.getX() - w - 4, pp.getY() - 0.5 * h, w, h);
			else
				bi.rect.setFrame(pp.getX() + 6, pp.getY() - 0.5 * h, w, h);

			g.setColor(Color.getHSBColor(0.1666f, 0.3f, 1.0f));
			g.fill(bi.rect);

			g.setColor(Color.black);
			g.draw(bi.rect);

			g.setBackground(Color.white);
			g.setColor(Color.black);

			for (Iterator j = bi.expressions.iterator(); j.hasNext();)
			{
				expr = (Expression) j.next();

				Point2D offs = expr.getDisplayOffsets(Expression.CP_YAXIS_OFFSET);

				// Offsets stored by insert are relative to the box; adding the box origin makes
				// them absolute before drawing.
				expr.setDisplayOffsets(Expression.CP_YAXIS_OFFSET, offs.getX() + bi.rect.getX(),
						offs.getY() + bi.rect.getY());

				expr.drawBitmap(g, Expression.CP_YAXIS_OFFSET, false, 0);
			}
		}

		g.dispose();
	}

	/**
	 * Stacks expression bitmaps top to bottom and grows rect to enclose them; the box's value is
	 * that of its first expression.
	 */
	class BoxInfo
	{
		public ArrayList<Expression> expressions = new ArrayList<Expression>();
		public Rectangle2D rect = new Rectangle2D.Double();
		public double value;
		private ExpressionRenderContext context;

		public BoxInfo(ExpressionRenderContext ctx)
		{
			// Starts 20 pixels wide and empty in height, so a box is never narrower than 20.
			rect.setFrame(0, 0, 20, 0);
			context = ctx;
		}

		public boolean matches(Expression expr)
		{
			return Math.abs(expr.getRealValue() - value) < 1.0e-8;
		}

		/**
		 * Places the bitmap at the current height and then extends rect; a 30x12 image and then a
		 * 25x10 image give offsets (0,0) and (0,12) and a 30x22 box.
		 */
		public void insert(Expression expr)
		{
			BufferedImage img = expr.getBitmap(context);
			int w = img.getWidth();
			int h = img.getHeight();

			double wbh = rect.getHeight();
			expr.setDisplayOffsets(Expression.CP_YAXIS_OFFSET, 0, wbh);

			rect.add(w, wbh + h);

			if (expressions.size() == 0)
				value = expr.getRealValue();

			expressions.add(expr);
		}
	}

	/**
	 * With width 400, height 300, centre (0,0) and scale 100, the world point (1,1) maps to
	 * (300,50); v is subtracted because screen y grows downward.
	 */
	public Point2D projectPoint(double x, double y)
	{
		double hxres = 0.5 * getWidth();
		double hyres = 0.5 * getHeight();

		double u = hxres + mXScale * (x - mXCenter);
		double v = hyres - mYScale * (y - mYCenter);

		return new Point2D.Double(u, v);
	}

	/**
	 * Exact inverse of projectPoint, with the same y flip.
	 */
	public Point2D unprojectPoint(Point p)
	{
		double x = mXCenter + (p.x - 0.5 * getWidth()) / mXScale;
		double y = mYCenter - (p.y - 0.5 * getHeight()) / mYScale;

		return new Point2D.Double(x, y);
	}

	private double mMemRealX, mMemProjX;

	/**
	 * Records a world x and its on-screen position so restoreProjection can pin that x to the same
	 * pixel after the scale changes.
	 */
	public void saveProjection(double x)
	{
		mMemRealX = x;
		Point2D point = projectPoint(x, 0);
		mMemProjX = getX() + point.getX();
	}

	/**
	 * Shifts the centre by the pixel drift divided by the scale, which brings mMemRealX back to
	 * the saved position; the getX() terms cancel unless the component has moved.
	 */
	public void restoreProjection()
	{
		Point2D point = projectPoint(mMemRealX, 0);
		double pos = getX() + point.getX();
		double delta = pos - mMemProjX;

		mXCenter += delta / mXScale;
	}

	public void drawPoint(double x, double y, int radius, Graphics2D g)
	{
		Point2D pt = projectPoint(x, y);
		int u = round(pt.getX());
		int v = round(pt.getY());
		g.fillOval(u - radius, v - radius, 2 * radius + 1, 2 * radius + 1);
	}

	public void drawXSegment(double x, double y0, double y1, Graphics2D g)
	{
		Point2D p0 = projectPoint(x, y0);
		Point2D p1 = projectPoint(x, y1);

		int u = round(p0.getX());
		int v0 = round(p0.getY());
		int v1 = round(p1.getY());

		g.drawLine(u, v0, u, v1);
	}

	public void drawYSegment(double x0, double x1, double y, Graphics2D g)
	{
		Point2D p0 = projectPoint(x0, y);
		Point2D p1 = projectPoint(x1, y);

		int u0 = round(p0.getX());
		int u1 = round(p1.getX());
		int v = round(p0.getY());

		g.drawLine(u0, v, u1, v);
	}

	/**
	 * Adds 0.5 and truncates toward zero, which rounds halves up for values at or above -0.5; -1.7
	 * gives -1.
	 */
	public static int round(double x)
	{
		return (int) (0.5 + x);
	}

	public ExpressionRenderContext getContext()
	{
		return mContext;
	}

	private static final long serialVersionUID = 1L;
}
