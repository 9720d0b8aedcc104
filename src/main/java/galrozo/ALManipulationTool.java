/*
 * Handles mouse input on the display and draws extra graphics for the selected subset and flagged
 * expressions. A left click picks a label or a value thumbnail, then toggles a displayed subset,
 * promotes a post-it, zooms to a number or toggles a post-it flag. A left drag either moves a
 * variable's value or, when it starts on an integer, rescales the x axis while zero stays put. The
 * begin, drag and end handlers share the mDragging flags and the recorded start positions.
 * Hovering highlights the value under the mouse.
 */
package galrozo;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class ALManipulationTool extends ALTool {

    Expression mCurrent;

    /**
     * Initialised after the ALTool constructor returns, so it takes the set from whatever manager
     * that constructor stored.
     */
    ALSet mSet = mManager.getSet();

    public ALManipulationTool(ALManager manager, ALDisplayComponent display) {
        super(manager, display);
    }

    boolean mDraggingVariable = false;
    boolean mDraggingInteger = false;
    Expression mDraggedExpression;
    /**
     * Pixel x of zero, of the integer and of the mouse when an integer drag began; mouseLDragEx
     * measures the new scale from these.
     */
    double mZeroX0;
    double mDraggedIntegerX0;
    double mDraggedEventX0;

    public void mouseLClickedEx(MouseEvent e) {
        Expression pickLabel = mManager.pickValueByLabel(e);
        Expression pickThumbnail = pickValue(e);

        Expression pick = null;

        List<Expression> intervals = null;

        // Intervals are looked up only for a thumbnail hit with no label hit, matching the
        // thumbnail's real value within 1e-8.
        if (pickThumbnail != null && pickLabel == null)
            intervals = mSet.pickInterval(pickThumbnail.getRealValue(),
                    0.00000001);
        // A label hit takes priority. A thumbnail counts as the pick only when exactly one
        // interval contains its value.
        if (pickLabel != null)
            pick = pickLabel;
        if (intervals != null) {
            if (intervals.size() == 1)
                pick = pickThumbnail;
        }
        if (pick != null) {
            if (pick.hasType(Expression.BOOLEAN_TYPE_BIT)) {
                Expression set = null;
                // An INSET_NODE is itself the set; any other boolean value uses its associated
                // set.
                if (pick.hasNodeType(Expression.INSET_NODE))
                    set = pick;
                else
                    set = mSet.getAssociatedSet(pick, false);

                // Clicking the set that is already shown, or a value with no set, hides it
                // again; any other set replaces it.
                if (set == mDisplayedSubsetE || set == null) {
                    mDisplayedSubsetE = null;
                    mDisplayedSubset = null;
                } else {
                    mDisplayedSubsetE = set;
                    mDisplayedSubset =
                            Subset.fromExpression(set.getOp(1)); // deref set
                }
                mManager.notifySetUpdated();
                return;
            }
            // A post-it pick is un-posted and made group leader; any other numerical pick zooms
            // the view to its value.
            if (pick.checkBit(ALSet.POSTIT_BIT)) {
                mManager.setPostit(pick, false);
                mManager.setGroupLeader(pick);
            } else if (pick.isNumerical()) {
                mManager.zoomTo(pick.getRealValue());
            }
            mManager.notifySetUpdated();
            return;
        }
        // Clicking where there is neither a pick nor a thumbnail hides any displayed subset.
        if (intervals == null) {
            mDisplayedSubsetE = null;
            mDisplayedSubset = null;
            mManager.notifySetUpdated();
            return;
        }
        // A thumbnail with zero or several overlapping intervals toggles its POSTIT_BIT instead.
        mManager.setPostit(pickThumbnail, !pickThumbnail.checkBit(ALSet.POSTIT_BIT));
        mManager.notifySetUpdated();
    }

    Expression mDisplayedSubsetE = null;
    Subset mDisplayedSubset = null;

    public void mouseLBeginDragEx(MouseEvent e) {
        mManager.clearAllHighlighted();

        // A variable under the mouse starts a variable drag; an integer is tried only when no
        // variable is hit.
        Expression pick = pickVariable(e);

        if (pick != null) {
            mDraggingVariable = true;
            mDraggedExpression = pick;
            mSet.setBit(mDraggedExpression, ALSet.HIGHLIGHTED_BIT);
            mManager.notifySetUpdated();
            return;
        }

        pick = pickInteger(e);
        if (pick != null) {
            long val = pick.getIntegerValue();
            mDraggingInteger = true;
            mDraggedExpression = pick;
            mSet.setBit(mDraggedExpression, ALSet.HIGHLIGHTED_BIT);
            // Records the screen x of zero, of the integer and of the mouse, so each drag step is
            // measured from the start rather than accumulated.
            Point2D zero = mDisplay.projectPoint(0.d, 0.d);
            mZeroX0 = zero.getX();
            mDraggedEventX0 = e.getX();
            Point2D i = mDisplay.projectPoint((double)val, 0.d);
            mDraggedIntegerX0 = i.getX();
            mManager.notifySetUpdated();
        }
    }

    public void mouseLDragEx(MouseEvent e) {
        if (mDraggingVariable) {
            char var = mDraggedExpression.getVariable();

            // The new value snaps first to an independent value of the same variable, then to an
            // integer. Otherwise it uses the unprojected mouse x.
            Expression nv = pickIndependentValue(e, var);
            if (nv == null)
                nv = pickInteger(e);

            double val;
            if (nv != null) {
                val = nv.getRealValue();
                mManager.setVariableValue(var, nv);
            } else {
                Point2D pv = mDisplay.unprojectPoint(e.getPoint());
                val = pv.getX();
                mManager.setVariableValue(var, val);
            }

            // The set is notified between saveProjection and restoreProjection, with the new value
            // passed to saveProjection.
            mManager.saveProjection(val);
            mManager.notifySetUpdated();
            mManager.restoreProjection();

            // Every drag step clears the dragged expression's POSTIT_BIT.
            mSet.clearBit(mDraggedExpression, ALSet.POSTIT_BIT);
        }
        if (mDraggingInteger) {
            // deltaX is the integer's new pixel distance from zero. For integer 2 first drawn 100
            // pixels right of zero, a 50-pixel drag right gives deltaX 150 and a scale of 75
            // pixels per unit. Scales below 1 are ignored, including negative ones, such as when a
            // positive integer is dragged past zero.
            double deltaX = mDraggedIntegerX0 + e.getX() - mDraggedEventX0 -
                    mZeroX0;
            double newXScale = deltaX / mDraggedExpression.getRealValue();
            if (newXScale < 1.0)
                return;
            mManager.setXScale(newXScale);
            // setXScale keeps the centre in place, so the centre moves to bring zero back to
            // where it was recorded.
            Point2D zero = mDisplay.projectPoint(0.d, 0.d);
            mManager.setXCenter(mDisplay.getXCenter() + (zero.getX() - mZeroX0) / mDisplay.getXScale());
            mManager.notifySetUpdated();
        }
        // Auto-scroll is re-armed with the mouse x on every drag event, whatever is being dragged.
        mManager.enableAutoScroll(e.getX());
    }

    public void mouseLEndDragEx(MouseEvent e) {
        // Resets all drag state and clears the highlight set when the drag began.
        mDraggingVariable = false;
        mDraggingInteger  = false;
        mDraggedExpression = null;

        mManager.disableAutoScroll();
        mManager.clearAllHighlighted();
        mManager.notifySetUpdated();
    }

    public void mouseRClickedEx(MouseEvent e) {
        Expression pick = pickValue(e);
        if (pick == null)
            return;
        mManager.runPopupMenu(e, pick);
    }

    public void mouseHoverEx(MouseEvent e) {
        // Highlights the value under the mouse or, failing that, an integer, which is also passed
        // to updateIntegers. Sets are never highlighted, and updateIntegers receives null when a
        // set is hit or nothing is.
        mManager.clearAllHighlighted();
        Expression val = pickValue(e);
        if (val == null) {
            val = pickInteger(e);
            if (val != null)
                mSet.updateIntegers(val);
        }
        if (val != null && !val.isSet())
            mSet.setBit(val, ALSet.HIGHLIGHTED_BIT);
        else
            mSet.updateIntegers(null);
        mManager.notifySetUpdated();
    }

    public ArrayList<Expression> getToolExpressions() {
        return null;
    }

    public void paint(ALDisplayComponent disp,
                      int mask,
                      Graphics2D g2) {
        // Only the curve pass draws. The displayed subset is drawn even in top-only mode; the
        // construction lines are not.
        if ((mask & RENDER_CURVES) != 0) {
            if (mDisplayedSubset != null)
                mDisplayedSubset.render(disp, g2, Double.NaN, Double.NaN);

            if (disp.isTopOnly())
                return;

            List<Expression> sub = mSet.getIfBit(ALSet.DISPLAY_LINES_BIT);
            for (Expression e : sub) {
                ArrayList<Expression> ops = e.getOps();

                if (e.hasNodeType(Expression.SUM_NODE) && ops.size() == 2) {
                    double val1 = ops.get(0).getRealValue();
                    double val2 = ops.get(1).getRealValue();
                    boolean isn = ops.get(1).isInverted();
                    // The first value is adjusted only when the second operand is inverted: by
                    // subtraction for sums and by division for products.
                    if (isn)
                        val1 -= val2;
                    disp.drawSumLines(val1, val2, isn, g2);
                }

                if (e.hasNodeType(Expression.PRODUCT_NODE) && ops.size() == 2) {
                    double val1 = ops.get(0).getRealValue();
                    double val2 = ops.get(1).getRealValue();
                    boolean isn = ops.get(1).isInverted();
                    if (isn)
                        val1 /= val2;
                    disp.drawProductLines(val1, val2, isn, g2);
                }

                if (e.hasNodeType(Expression.POWER_NODE) && ops.size() == 2 &&
                        ops.get(1).isRational()) {
                    double val1 = ops.get(0).getRealValue();
                    Rational val2 = ops.get(1).getRationalValue();
                    // A rational exponent exp/base is drawn from the base-th root of the first
                    // value. For 4 to the 3/2 the root is 2, and max(exp, base) is 3.
                    int exp = (int)val2.numerator();
                    int base = (int)val2.denominator();
                    disp.drawPowerLines(Math.pow(val1, 1.d / (double)base),
                            Math.max(exp, base), exp, g2);
                }
            }
        }
    }

}
