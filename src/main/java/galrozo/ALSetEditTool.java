package galrozo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Partial sets editing.
 */
public class ALSetEditTool extends ALTool
{
    // The set we're editing a view onto.
    private ALSet mSet;

    // The expression used to know which set we're editing
    // a view onto.
    private Expression mSubsetExpression;
    // The object holding the logic.
    private Subset mSubset;

    // The main variable being edited in this tool.
    private char mMainVariable;

    // Expression at the value of the main variable, if any;
    // a boundary can then be inserted there.
    private Expression mXExpression;

    // Highlighted interval and boundary values, NaN if none.
    private double mHInterval;
    private double mHBoundary;

    // True if an insert or remove action is possible (hovering).
    private boolean mHButton;


    // True while dragging the variable expression mDraggedExpression.
    boolean mDraggingVariable;
    private Expression mDraggedExpression;


    // Layout of the subset strip, and hues.
    static final int STRIP_OFFSET = 12;
    static final int STRIP_HEIGHT = 11;
    /**
     * HSB hues: 0.333 is green and 0 is red.
     */
    static final float IN_HUE = 0.333f;
    static final float OUT_HUE = 0.0f;


    public ALSetEditTool(ALManager manager,
        ALDisplayComponent display, Expression subsetExpression)
    {
        super(manager, display);
        // Use the existing set associated to this expression, or create one.
        mSet = mManager.getSet();
        // subsetExpression must be a boolean in the set that getAssociatedSet accepts. A null
        // result would make getOp(1) throw on the next line.
        mSubsetExpression = mSet.getAssociatedSet(subsetExpression, true);
        // Op 0 is the variable and op 1 is the set whose boundaries Subset edits.
        mSubset = Subset.fromExpression(mSubsetExpression.getOp(1));
        mDraggingVariable = false;
        mDraggedExpression = null;
        mMainVariable = subsetExpression.getSingleVariable();

        mHInterval = Double.NaN;
        mHBoundary = Double.NaN;

        updateXExpression();
    }


    /// Invalidate and clear everything being dragged or highlighted.
    private void clearHighlighted()
    {
        mDraggingVariable = false;
        mDraggedExpression = null;
        mHButton = false;
        mHInterval = Double.NaN;
        mHBoundary = Double.NaN;
        mManager.clearAllHighlighted();
    }


    private void updateSet()
    {
        // Build the expression from the subset,
        // then put it in the set.
        Expression newSSExpr = Expression.inSet(
            mSubsetExpression.getOp(0), mSubset.toExpression());
        // The associated set is changed in place, so mSubsetExpression and the boolean mapping
        // stay valid.
        mSet.update(mSubsetExpression, newSSExpr);
    }


    @Override
    public void mouseLClickedEx(MouseEvent e)
    {
        // The insert/remove button wins over interval and boundary inversion. With an expression
        // at the variable's value it inserts a boundary there; otherwise it removes the hovered
        // boundary.
        if (mHButton)
        {
            if (mXExpression != null)
            {
                // Add boundary.
                mSubset.insertBoundary(mXExpression, true);
                updateSet();
            }
            else
            {
                // Remove highlighted.
                mSubset.removeBoundary(mHBoundary);
                updateSet();
            }
        }
        else
        {
            // Invert interval(s) or boundary, if highlighted.
            if (!Double.isNaN(mHInterval))
            {
                mSubset.invertInterval(mHInterval);
                updateSet();
            }

            // Hovering sets at most one of mHInterval and mHBoundary, so one click inverts only
            // one of them.
            if (!Double.isNaN(mHBoundary))
            {
                mSubset.invertBoundary(mHBoundary);
                updateSet();
            }
        }

        mManager.clearAllHighlighted();
        mManager.notifySetUpdated();
    }


    @Override
    public void mouseLBeginDragEx(MouseEvent e)
    {
        Expression draggedExpression = pickVariable(e);
        if (draggedExpression != null)
        {
            mDraggingVariable = true;
            mDraggedExpression = draggedExpression;
            mManager.getSet().setBit(mDraggedExpression, ALSet.HIGHLIGHTED_BIT);
            mManager.notifySetUpdated();
        }
    }


    @Override
    public void mouseLDragEx(MouseEvent e)
    {
        // Auto scroll.
        mManager.enableAutoScroll(e.getX());

        // Drag variable (follows pointer if possible).
        if (mDraggingVariable)
        {
            char c = mDraggedExpression.getVariable();
            // Snaps first to an independent value of the variable, then to an integer. Otherwise
            // the raw pointer x is used.
            Expression item = pickIndependentValue(e, c);
            if (item == null)
                item = pickInteger(e);

            double value;
            if (item != null)
            {
                value = item.getRealValue();
                mManager.setVariableValue(c, item);
                updateXExpression();
            }
            else
            {
                value = mDisplay.unprojectPoint(e.getPoint()).getX();
                mManager.setVariableValue(c, value);
                // A value not taken from an expression leaves nothing to insert a boundary at.
                mXExpression = null;
            }

            // Save and restore projection.
            mManager.saveProjection(value);
            mManager.notifySetUpdated();
            mManager.restoreProjection();
            mManager.getSet().clearBit(mDraggedExpression, ALSet.POSTIT_BIT);
        }
    }


    @Override
    public void mouseLEndDragEx(MouseEvent e)
    {
        // Invalidate all drag and highlight.
        clearHighlighted();
        mManager.disableAutoScroll();
        mManager.notifySetUpdated();
    }


    @Override
    public void mouseHoverEx(MouseEvent e)
    {
        // Everything is reset first, so each hover leaves only the target it finds highlighted.
        clearHighlighted();

        // Check, in order, the insert button below the value of the
        // variable, the variable itself, a boundary and an interval.

        if (mXExpression != null)
        {
            double x = mXExpression.getRealValue();
            Point2D bstrip = mDisplay.projectPoint(x, ALDisplayComponent.UPPER_LINE);
            bstrip.setLocation(bstrip.getX(), bstrip.getY() + STRIP_OFFSET + 22);
            // A 10-pixel hit radius around the insert button under the variable's value, which is
            // drawn only when that value is not a boundary yet.
            if (bstrip.distance(e.getPoint()) < 10.0 && !mSubset.isBoundary(x))
            {
                mHButton = true;
                mManager.notifySetUpdated();
                return;
            }
        }

        Expression draggedExpression = pickVariable(e);
        if (draggedExpression != null)
        {
            mSet.setBit(draggedExpression, ALSet.HIGHLIGHTED_BIT);
            mManager.notifySetUpdated();
            return;
        }

        // Recompute eBot.
        Point2D eBot = mDisplay.projectPoint(0, ALDisplayComponent.UPPER_LINE);
        int eY = (int)eBot.getY();

        // Boundary hovering.
        int by = e.getY() - (eY + STRIP_OFFSET);
        // Boundaries are hit across twice the strip height, and the lower half is the remove
        // button.
        if (by >= 0 && by <= (STRIP_HEIGHT << 1))
        {
            double x = mDisplay.unprojectPoint(e.getPoint()).getX();
            // Maximum distance for hovering.
            double thres = 10 / mDisplay.getXScale();
            double x0 = mSubset.pickBoundary(x, thres);
            if (!Double.isNaN(x0))
            {
                mHBoundary = x0;
                // Remove button, below the strip, if the boundary can be removed.
                if (by > STRIP_HEIGHT && mSubset.canRemoveBoundary(x0))
                    mHButton = true;
                mManager.notifySetUpdated();
                return;
            }
        }

        // Interval hovering (both selected and unselected).
        int iy = e.getY() - (eY + STRIP_OFFSET);
        // Only reached when no boundary is near. A pointer exactly on a boundary highlights no
        // interval.
        if (iy >= 0 && iy <= STRIP_HEIGHT)
        {
            double x = mDisplay.unprojectPoint(e.getPoint()).getX();
            if (!mSubset.isBoundary(x))
                mHInterval = x;
            mManager.notifySetUpdated();
            return;
        }

        mSet.updateIntegers(null);
        mManager.notifySetUpdated();
    }


    @Override
    public void paint(ALDisplayComponent display,
        int renderSet, Graphics2D g)
    {
        if (mSubsetExpression == null) { return; }

        // Recompute eBot (the y coordinate in screen space)
        // and eTop (idem for the sup of green bars).
        Point2D eBot = display.projectPoint(0, ALDisplayComponent.UPPER_LINE);
        Point2D eTop = display.projectPoint(0, ALDisplayComponent.LOWER_LINE);
        int eY = (int)eBot.getY();

        if ((renderSet & RENDER_CURVES) != 0)
        {
            // Coordinates at which to draw things.
            int zY = eY + STRIP_OFFSET;

            // Draw the subset (strips and boundaries).
            mSubset.render(display, g, mHInterval, mHBoundary);

            // Get the value of the picked variable x.
            double xValue = mSet.getVariableValue(mMainVariable).getRealValue();
            int xX = (int)(0.5 + display.projectPoint(xValue, 0).getX());

            // Draw the vertical line between the strips.
            g.setColor(Color.darkGray);
            g.drawLine(xX,zY-2,xX,zY+STRIP_HEIGHT+1);

            // Eye/balls, centered 5 pixels below the top of the strip.
            float sat = 0.3f;
            // Full saturation when mXExpression is set, i.e. when an expression sits at the
            // variable's value.
            if (mXExpression != null)
                sat = 1.0f;
            g.setColor(Color.getHSBColor(0.166f, sat, 1.0f));
            // The 7-pixel disc and the 8-pixel ring are both centred about 5 pixels below zY.
            g.fillOval(xX-3,zY+5-3,7,7);
            g.setColor(Color.darkGray);
            g.drawOval(xX-4,zY+5-4,8,8);

            // Draw small crosses that can be clicked or not..
            zY += 19;
            // ci 0 draws no button. ci 1 draws a plus, for inserting at the variable's value. ci 2
            // draws a minus at the highlighted boundary.
            int ci = 0;
            if (mXExpression != null && !mSubset.isBoundary(xValue))
                ci = 1;
            // If a boundary is highlighted and there is nothing
            // to insert, suggest removing it.
            if (mXExpression == null && mSubset.isBoundary(mHBoundary))
            {
                ci = 2;
                xX = (int)(0.5 + display.projectPoint(mHBoundary, 0).getX());
            }
            if (ci > 0)
            {
                if (mHButton)
                {
                    // Fill out the button with color.
                    g.setColor(Color.yellow);
                    g.fillRect(xX - 4,zY - 4,8,8);
                }

                g.setColor(Color.black);
                g.drawRect(xX - 4,zY - 4,8,8);
                if (ci == 1)
                    g.drawLine(xX,zY - 2,xX,zY + 2);
                g.drawLine(xX - 2,zY,xX + 2,zY);
            }
        }
    }


    // PRIVATE

    /// Update the expression found at the value of the main variable.
    private void updateXExpression()
    {
        // Try to find the expression that corresponds
        // to the current value of the variable.
        double h = mSet.getVariableValue(mMainVariable).getRealValue();
        mXExpression = null;

        mHButton = false;

        // Find the values in the set close
        // to the value of the variable.
        double tol = 1e-6;
        // A wider 1e-6 search finds the nearest candidate, and the 1e-8 pass below groups the
        // values equal to it.
        List<Expression> list = mSet.pickInterval(h, tol);
        if (list == null)  { return; }
        // Remove tool inputs and outputs, expressions using the
        // variable and those outside the working domain.
        ALSet.removeIfBit(list, ALSet.TOOL_INPUT_BIT);
        ALSet.removeIfBit(list, ALSet.TOOL_OUTPUT_BIT);
        // Expressions using the main variable move with it, so they cannot serve as a fixed
        // insertion point.
        ALSet.removeIfUsesVariable(list, mMainVariable);
        ALSet.removeIfNotInDomain(list,
            mManager.getWorkingDomain(),
            mManager.getVariableValues());
        // Get the minimal distance element.
        Expression eMin = null;
        double dMin = 0;
        // Picking distances were set from h by pickInterval.
        for (Expression e : list)
            if (eMin == null || e.getPickingDistance() < dMin)
            {
                eMin = e;
                dMin = e.getPickingDistance();
            }
        if (eMin == null) { return; }
        // Take only elements at the same height.
        tol = 1e-8;
        ALSet.removeIfNotInInterval(list, eMin.getRealValue(), tol);
        // Among equal values, the group leader decides which expression is used.
        Expression jumpExpression = ALSet.getGroupLeader(list);

        mXExpression = jumpExpression;
    }
}
