/*
 * Tests the algebraic line tab of an AppManager through synthetic mouse events and reflective
 * reads of private fields. The tests cover the comparison tool, clicks on history labels,
 * rescaling by dragging, auto-scroll with the plane, the root search, history grouping and plane
 * painting. Each test calls start() on the event thread to build the manager and a shown frame,
 * and stop() disposes that frame after every test, so start() has to run first. Pixel positions
 * come from the line's own projectPoint, so they follow whatever centre and scale the line has
 * when they are asked for.
 */
package galrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.TimerTask;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.junit.After;
import org.junit.Test;

public class AlgebraicLineTest {
	/**
	 * Frame that holds the tabbed pane. It is set by start() and disposed after each test.
	 */
	private JFrame mFrame;
	private AppManager mManager;
	/**
	 * The line's manager, read from AppManager's private field. It stays null until start() has
	 * run.
	 */
	private ALManager mAL;
	/**
	 * The line's display component. Clicks and drags are sent to it, and its projection turns
	 * values into pixels.
	 */
	private ALDisplayComponent mLine;

	/**
	 * Must run on the event thread, as every test does inside onEventThread. The frame is shown so
	 * the components get a size that they can be painted and clicked at.
	 */
	private void start() throws Exception {
		JTabbedPane pane = new JTabbedPane();
		mManager = TestSupport.newManager(pane);
		mFrame = TestSupport.show(pane);
		mAL = TestSupport.field(mManager, "mAL");
		mLine = TestSupport.field(mAL, "mALLineComponent");
	}

	@After
	public void stop() throws Throwable {
		// The frame is disposed on the event thread, like every other Swing call in these tests.
		TestSupport.onEventThread(() -> mFrame.dispose());
	}

	/**
	 * Pixel column of a line value, rounded to the nearest pixel. The vertical argument 0 only
	 * matters for the row, which is dropped.
	 */
	private int x(double value) {
		return (int) Math.round(mLine.projectPoint(value, 0).getX());
	}

	/**
	 * Pixel row of the upper line. Drags use it for both ends, so each press and release stays on
	 * that line.
	 */
	private int upperLineY() {
		return (int) Math.round(mLine.projectPoint(0, ALDisplayComponent.UPPER_LINE).getY());
	}

	private static void clickLabel(JComponent c, int button, Expression e) {
		clickLabel(c, button, e, Expression.DL_UPPER_LINE_OFFSET);
	}

	/**
	 * offsets chooses which placement of the expression gives the point: on the upper line or in
	 * the history.
	 */
	private static void clickLabel(JComponent c, int button, Expression e, int offsets) {
		Point at = label(c, e, offsets);
		TestSupport.click(c, button, at.x, at.y);
	}

	/** A point inside the label of e, which is placed when the component is painted. */
	private static Point label(JComponent c, Expression e, int offsets) {
		c.paintImmediately(0, 0, c.getWidth(), c.getHeight());
		Point2D at = e.getDisplayOffsets(offsets);
		// The 4-pixel shift moves the click from the label's corner into its box. For example, a
		// label placed at (120, 30) is clicked at (124, 34).
		return new Point((int) at.getX() + 4, (int) at.getY() + 4);
	}

	@Test
	public void comparisonToolFromTheToolbarInsertsAComparison() throws Throwable {
		TestSupport.onEventThread(() -> {
			start();
			// Two values in the history give the comparison tool two operands to pick up.
			mManager.processUserInput(Expression.parse("x"));
			mManager.processUserInput(Expression.parse("x+1"));
			JToolBar toolbar = TestSupport.field(mAL, "mALToolbar");
			// Every button whose action is named Compare is clicked, because the loop does not
			// stop at the first match.
			for (Component c : toolbar.getComponents())
				if (c instanceof JButton && "Compare".equals(((JButton) c).getAction().getValue(Action.NAME)))
					((JButton) c).doClick();
			assertEquals(ALManager.InteractionMode.CMP_MODE, mAL.getInteractionMode());

			ALComparisonTool tool = (ALComparisonTool) mAL.getCurrentTool();
			Expression x = mAL.getVariableValue('x');
			// x's value is computed before it is read, so the first drag can end over x's
			// position. The second drag ends over x+1. The comparison the tool builds from the two
			// drags must read x<x+1.
			x.updateValues(null);
			double xValue = x.getRealValue();
			TestSupport.drag(mLine, MouseEvent.BUTTON1, x(0.7), upperLineY(), x(xValue), upperLineY());
			TestSupport.drag(mLine, MouseEvent.BUTTON1, x(1.6), upperLineY(), x(xValue + 1), upperLineY());
			Expression comparison = TestSupport.field(tool, "mAOPBExpression");
			assertEquals(Expression.parse("x<x+1").toString(), comparison.toString());

			// A right click on the comparison's label opens a popup with <, = and >. Choosing >
			// changes the relation, and the left click that follows must leave the tool in arrow
			// mode with x>x+1 in the history.
			clickLabel(mLine, MouseEvent.BUTTON3, comparison);
			assertNotNull(TestSupport.findShowingMenuItem("<"));
			assertNotNull(TestSupport.findShowingMenuItem("="));
			TestSupport.findShowingMenuItem(">").doClick();
			clickLabel(mLine, MouseEvent.BUTTON1, comparison);
			assertEquals(ALManager.InteractionMode.ARROW_MODE, mAL.getInteractionMode());
			assertTrue(TestSupport.holds(mAL, "x>x+1"));
		});
	}

	@Test
	public void clickingAValueWithoutASetHidesTheShownSet() throws Throwable {
		TestSupport.onEventThread(() -> {
			start();
			mManager.processUserInput(Expression.parse("x<3"));
			mManager.processUserInput(Expression.parse("x&I&[1,2&]"));
			// The tool is read before the clicks. Its mDisplayedSubsetE is set after the click on
			// the interval value's history label and null again after the click on x<3's label.
			ALHistoryComponent history = TestSupport.field(mAL, "mALHistoryComponent");
			ALTool tool = mAL.getCurrentTool();
			clickLabel(history, MouseEvent.BUTTON1, TestSupport.find(mAL, "x&I&[1,2&]"), Expression.DL_HISTORY_OFFSET);
			assertNotNull(TestSupport.field(tool, "mDisplayedSubsetE"));
			clickLabel(history, MouseEvent.BUTTON1, TestSupport.find(mAL, "x<3"), Expression.DL_HISTORY_OFFSET);
			assertNull(TestSupport.field(tool, "mDisplayedSubsetE"));
		});
	}

	@Test
	public void draggingATickRescalesWithTheTickUnderThePointer() throws Throwable {
		TestSupport.onEventThread(() -> {
			start();
			// With the centre at 3, 0 is not at the middle of the line. The drag moves 1 a full
			// 100 pixels right while 0 must stay within a pixel, so the rescale pivots on 0. For
			// example, with 0 at 200 and 1 at 250, 1 ends at 350 and the unit grows from 50 to 150
			// pixels.
			mAL.setXCenter(3);
			int zero = x(0);
			int from = x(1);
			TestSupport.drag(mLine, MouseEvent.BUTTON1, from, upperLineY(), from + 100, upperLineY());
			assertEquals(from + 100, x(1), 1);
			assertEquals(zero, x(0), 1);
		});
	}

	@Test
	public void autoScrollMovesThePlaneWithItsLine() throws Throwable {
		TestSupport.onEventThread(() -> {
			start();
			// These calls run on the event thread, but the wait below runs outside it, so the
			// event thread stays free for the timers to tick.
			mManager.activateCP();
			mAL.enableAutoScroll(0);
		});
		ALDisplayComponent cpLine = TestSupport.field(mAL, "mCPLineComponent");
		// the timers tick on a busy event thread, so the test waits until the line has moved
		for (int i = 0; i < 50 && cpLine.getXCenter() > -0.5; i++)
			Thread.sleep(100);
		// The wait gives up after at most 50 × 100 ms. The check only needs the centre below -0.1,
		// a weaker bound than the -0.5 the wait aims for, so a run that moved only part of the way
		// still passes.
		TestSupport.onEventThread(() -> {
			// Auto-scroll is stopped before the centres are read, so neither centre moves between
			// the two reads.
			mAL.disableAutoScroll();
			CPDisplayComponent plane = TestSupport.field(mAL, "mCPPlaneComponent");
			assertTrue(cpLine.getXCenter() < -0.1);
			// the plane and its line have a timer each, which may tick once more than the other
			assertEquals(cpLine.getXCenter(), plane.getXCenter(), 0.25);
		});
	}

	@Test
	public void rootToolRestartsForANewPolynomialAndStopsWhenLeft() throws Throwable {
		// A one-element array lets the lambdas, which can only capture effectively final locals,
		// pass the tool on to the later steps.
		ALRootTool[] tool = new ALRootTool[1];
		TestSupport.onEventThread(() -> {
			start();
			mAL.setVariableValue('x', Expression.integer(2));
			mManager.processUserInput(Expression.parse("x-2"));
			mManager.processUserInput(Expression.parse("x^2-3"));
			// Root mode makes the current tool an ALRootTool; in any other mode the cast would
			// fail.
			mAL.setInteractionMode(ALManager.InteractionMode.ROOT_MODE, null);
			tool[0] = (ALRootTool) mAL.getCurrentTool();
			dragPOnto(tool[0], "x-2");
		});
		// x is the root of x-2 already, so the search ends after a tick for each digit
		for (int i = 0; i < 100 && !tool[0].mRExpression.checkBit(2); i++)
			Thread.sleep(50);
		// The test reads bit 2 of mRExpression as the search's end mark, after waiting at most 100
		// × 50 ms for it. It is set once x-2 has been searched and must be clear again after P is
		// dropped onto a new polynomial.
		TestSupport.onEventThread(() -> {
			assertTrue(tool[0].mRExpression.checkBit(2));
			dragPOnto(tool[0], "x^2-3");
			assertEquals(Expression.parse("x^2-3").toString(), tool[0].mPExpression.toString());
			assertFalse(tool[0].mRExpression.checkBit(2));
			// Leaving root mode must cancel the tool's java.util.Timer. A cancelled Timer throws
			// IllegalStateException on schedule, which assertThrows checks.
			mAL.setInteractionMode(ALManager.InteractionMode.ARROW_MODE, null);
			assertThrows(IllegalStateException.class, () -> tool[0].mTimer.schedule(new TimerTask() {
				public void run() {}
			}, 0));
		});
	}

	@Test
	public void rootsOutsideTheDomainShareTheirPolynomialsRow() throws Throwable {
		TestSupport.onEventThread(() -> {
			start();
			// Both inputs pair a number, 2 and -1, with the same polynomial, and -1 lies outside
			// the natural numbers. updateLayout builds mPolys, which must still hold a single
			// entry for both.
			mAL.setWorkingDomain(Expression.NATURAL_INT_DOMAIN);
			mManager.processUserInput(Expression.parse("%(2,[[Z]^[2]-Z-2])"));
			mManager.processUserInput(Expression.parse("%(-[1],[[Z]^[2]-Z-2])"));
			ALHistoryComponent history = TestSupport.field(mAL, "mALHistoryComponent");
			history.updateLayout();
			assertEquals(1, TestSupport.<List<?>>field(history, "mPolys").size());
		});
	}

	@Test
	public void planeDrawsAGraphWithNoValueAtX() throws Throwable {
		TestSupport.onEventThread(() -> {
			start();
			mManager.activateCP();
			mManager.processUserInput(Expression.parse("1/x"));
			// With x at 0, 1/x has no value at the current x. The test makes no assertion and
			// fails only if paint throws.
			mAL.setVariableValue('x', Expression.integer(0));
			Expression graph = TestSupport.find(mAL, "1/x");
			graph.toggleGraphVariable('x');
			mAL.getSet().setBit(graph, 11);
			CPDisplayComponent plane = TestSupport.field(mAL, "mCPPlaneComponent");
			// The offscreen image takes the plane's size, which is non-zero only because start()
			// showed the frame.
			plane.paint(new BufferedImage(plane.getWidth(), plane.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
		});
	}

	private void dragPOnto(ALRootTool tool, String polynomial) {
		// P's marker is found at P's value on the line and height 0.5 in the line's projection,
		// then dragged onto the polynomial's upper-line label.
		Point2D p = mLine.projectPoint(tool.mP.doubleValue(), 0.5);
		Point at = label(mLine, TestSupport.find(mAL, polynomial), Expression.DL_UPPER_LINE_OFFSET);
		TestSupport.drag(mLine, MouseEvent.BUTTON1, (int) p.getX(), (int) p.getY(), at.x, at.y);
	}
}
