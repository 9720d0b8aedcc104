/*
 * Implements an interactive addition tool that keeps two operands and their sum as expressions in
 * the manager's shared set and lets the user set any of the three by dragging. mForward records
 * which of the first operand and the sum is held fixed; the other is rebuilt from it, as A + X
 * when forward or as sum − X when backward. A drag runs mouseLBeginDragEx, then repeated
 * mouseLDragEx calls, then mouseLEndDragEx, and every value change goes through setOperand. That
 * method also updates the cached doubles mA and mX, which paint reads to draw the points and
 * arrows.
 */
package galrozo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public class ALAdditionTool extends ALTool {

  /**
   * Names the handle under edit; NO_POINT means no handle is selected and makes the drag and
   * setOperand calls do nothing.
   */
  enum ModelPoint {
    NO_POINT,
    A_POINT,
    X_POINT,
    APX_POINT,
  }

  public ALAdditionTool(ALManager ralManager, ALDisplayComponent ralOwner) {
    super(ralManager, ralOwner);
    mSet = mManager.getSet();

    // The integer domains start with the integers 2 and 1. Any other domain starts with 7/10
    // and 16/10.
    if (mManager.getWorkingDomain() == Expression.NATURAL_INT_DOMAIN
     || mManager.getWorkingDomain() == Expression.RELATIVE_INT_DOMAIN) {
      // '?' and '!' are the starting variables; setOperand marks an output only once no expression
      // still uses them.
      mManager.setVariableValue('?', Expression.integer(2));
      mManager.setVariableValue('!', Expression.integer(1));
    } else {
      mManager.setVariableValue('?', Expression.rational(7, 10));
      mManager.setVariableValue('!', Expression.rational(16, 10));
    }
    mAExpression = Expression.variable('?');
    mXExpression = Expression.variable('!');
    mAPXExpression = Expression.add(mAExpression, mXExpression);

    mSet.add(mAExpression);
    mSet.add(mXExpression);
    mSet.add(mAPXExpression);

    mSet.setBit(mAExpression,     ALSet.TOOL_INPUT_BIT);
    mSet.setBit(mAPXExpression,   ALSet.TOOL_INPUT_BIT);
    mSet.setBit(mXExpression,     ALSet.TOOL_INPUT_BIT);

    // A and the sum are kept off the lower line and X off the upper line, matching where paint
    // draws them.
    mSet.setBit(mAExpression,     ALSet.NODISPLAY_LOWER_BIT);
    mSet.setBit(mAPXExpression,   ALSet.NODISPLAY_LOWER_BIT);
    mSet.setBit(mXExpression,     ALSet.NODISPLAY_UPPER_BIT);

    // Cached doubles that paint reads; setOperand keeps them in step with the expressions.
    mA = mAExpression.getRealValue();
    mX = mXExpression.getRealValue();

    // Starts forward, so the sum is the derived value.
    mForward = true;
    mDraggedPoint = ModelPoint.NO_POINT;
    mLastOperandSet = ModelPoint.NO_POINT;
  }

  public void mouseLClickedEx(MouseEvent ralEvent) {
    Expression lResult;
    lResult = pickToolOutputValue(ralEvent);

    if (lResult != null) {
      insertToolOutput(lResult);
      return;
    } else if (mAExpression.usesVariable('?')) {
      Expression lZ = pickToolInputValue(ralEvent);
      if (lZ == mAExpression && !mForward) {
        double r = lZ.getRealValue();
        mManager.setVariableValue('?', r);
        setOperand(ModelPoint.A_POINT, mAPXExpression);
      }
      if (lZ == mAPXExpression && mForward) {
        double r = lZ.getRealValue();
        mManager.setVariableValue('?', r);
        setOperand(ModelPoint.APX_POINT, mAExpression);
      }
    }

    // A click on any value label is then fed to the operand set last; nothing happens until
    // setOperand has run once.
    Expression lOp;
    lOp = mManager.pickValueByLabel(ralEvent);
    if (lOp != null && mLastOperandSet != ModelPoint.NO_POINT) {
      setOperand(mLastOperandSet, lOp);
    }
  }

  @Override
  public void mouseLBeginDragEx(MouseEvent ralEvent) {
    Expression lInput = pickToolInputValue(ralEvent);

    // Reset first so a press off every input leaves NO_POINT and the following drag calls return
    // early.
    mDraggedPoint = ModelPoint.NO_POINT;
    if (lInput == mAExpression)   mDraggedPoint = ModelPoint.A_POINT;
    if (lInput == mAPXExpression) mDraggedPoint = ModelPoint.APX_POINT;
    if (lInput == mXExpression)   mDraggedPoint = ModelPoint.X_POINT;
    // Runs the drag step at once so the press position itself sets the operand.
    mouseLDragEx(ralEvent);
  }

  @Override
  public void mouseLDragEx(MouseEvent ralEvent) {
    if (mDraggedPoint == ModelPoint.NO_POINT) {
      return;
    }

    Expression lResult = null;
    // Falls back to pickInteger when no value is hit; if both return null, setOperand ignores the
    // step.
    lResult = pickValue(ralEvent);
    if (lResult == null) {
      lResult = pickInteger(ralEvent);
    }

    mManager.enableAutoScroll(ralEvent.getX());
    setOperand(mDraggedPoint, lResult);
  }

  @Override
  public void mouseLEndDragEx(MouseEvent ralEvent) {
    // The final position is applied before the handle is cleared, which also stops paint from
    // drawing the operand arrows.
    mouseLDragEx(ralEvent);
    mManager.disableAutoScroll();
    mDraggedPoint = ModelPoint.NO_POINT;
  }

  @Override
  public void mouseHoverEx(MouseEvent ralEvent) {
    mManager.clearAllHighlighted();
    highlightToolValue(ralEvent);
    mManager.notifySetUpdated();
  }

  @Override
  public void paint(ALDisplayComponent ralOwner, int lHint, Graphics2D g2d) {
    if ((lHint & RENDER_CURVES) != 0) {
      ralOwner.drawSumLines(mA, mX, !mForward, g2d);

      // Number of turns for the X arrow, taken from the absolute numerator; for example, −3/2
      // gives 3, and 0 or anything above 200 falls back to 1.
      int lTurns = 1;
      if (mXExpression.isRational()) {
        lTurns = Math.abs((int)mXExpression.getRationalValue().numerator());
        if (lTurns == 0 || lTurns > 200) lTurns = 1;
      }
      // While dragging, the upper arrow goes to the fixed input: A when forward and the sum when
      // backward, or the dragged one for A and the sum.
      switch (mDraggedPoint) {
        case A_POINT:
          g2d.setColor(UPPER_COLOR);
          ralOwner.drawArrowSegment(0.0, mA, 1, ALDisplayComponent.UPPER_LINE, 0, g2d);

          g2d.setColor(LOWER_COLOR);
          ralOwner.drawArrowSegment(0.0, mX, lTurns, ALDisplayComponent.LOWER_LINE, 0, g2d);
          break;
        case APX_POINT:
          g2d.setColor(UPPER_COLOR);
          ralOwner.drawArrowSegment(0.0, mA+mX, 1, ALDisplayComponent.UPPER_LINE, 0, g2d);

          g2d.setColor(LOWER_COLOR);
          ralOwner.drawArrowSegment(0.0, mX, lTurns, ALDisplayComponent.LOWER_LINE, 0, g2d);
          break;
        case X_POINT:
          g2d.setColor(UPPER_COLOR);
          ralOwner.drawArrowSegment(0.0, mForward ? mA : mA+mX, 1, ALDisplayComponent.UPPER_LINE, 0, g2d);

          g2d.setColor(LOWER_COLOR);
          ralOwner.drawArrowSegment(0.0, mX, lTurns, ALDisplayComponent.LOWER_LINE, 0, g2d);
          break;
        default:
          break;
      }

      g2d.setColor(RESULT_COLOR);
      // The result arrow, offset by −4, ends at the derived value: A+X when forward and A when
      // backward.
      ralOwner.drawArrowSegment(0.0, mForward ? mA+mX : mA, 1, ALDisplayComponent.UPPER_LINE, -4, g2d);
    }

    if ((lHint & RENDER_POINTS) != 0) {
      g2d.setColor(Color.green);
      ralOwner.drawPoint(mA, ALDisplayComponent.UPPER_LINE, 3, g2d);
      ralOwner.drawPoint(mA+mX, ALDisplayComponent.UPPER_LINE, 3, g2d);
      ralOwner.drawPoint(mX, ALDisplayComponent.LOWER_LINE, 3, g2d);
    }
  }

  private void setOperand(ModelPoint raiFirstPoint, Expression ralValueNode) {
    if (ralValueNode == null) return;
    if (raiFirstPoint == ModelPoint.NO_POINT) return;
    // A ROOTOF_NODE is replaced by its first operand before its value is read.
    if (ralValueNode.hasNodeType(Expression.ROOTOF_NODE)) {
      ralValueNode = ralValueNode.getOp(0);
    }
    ModelPoint lPoint = raiFirstPoint;
    // The value is read after unwrapping, so a ROOTOF node counts as its first operand.
    double lNumber = ralValueNode.getRealValue();
    switch (lPoint) {
      case A_POINT:
        mForward = true;
        mA = lNumber;
        mSet.update(mAExpression, ralValueNode);
        mSet.update(mAPXExpression, Expression.add(mAExpression, mXExpression));
        break;
      case APX_POINT:
        mForward = false;
        // For example, X = 1.6 and a sum set to 3 give mA = 1.4.
        mA = lNumber - mX;
        mSet.update(mAPXExpression, ralValueNode);
        mSet.update(mAExpression, Expression.sub(mAPXExpression, mXExpression));
        break;
      case X_POINT:
        // When backward the sum stays fixed, so A absorbs the change; for example, A = 2, X = 1
        // and a new X of 2.5 give mA = 0.5 and keep the sum at 3.
        if (!mForward) {
          mA += mX-lNumber;
        }
        mX = lNumber;
        mSet.update(mXExpression, ralValueNode);
        if (mForward)
          mSet.update(mAPXExpression, Expression.add(mAExpression, mXExpression));
        else
          mSet.update(mAExpression, Expression.sub(mAPXExpression, mXExpression));
        break;
      default:
        break;
    }
    // Remembered so a later label click in mouseLClickedEx sets this same operand.
    mLastOperandSet = raiFirstPoint;

    mSet.setBit(mAExpression, ALSet.TOOL_INPUT_BIT);
    mSet.setBit(mAPXExpression, ALSet.TOOL_INPUT_BIT);
    
    // TOOL_OUTPUT_BIT is set only when no expression still uses its starting variable, and only on
    // the derived expression.
    boolean noStartingVariable = true;
    if (mAExpression.usesVariable('?')) noStartingVariable = false;
    if (mAPXExpression.usesVariable('?')) noStartingVariable = false;
    if (mXExpression.usesVariable('!')) noStartingVariable = false;
    // Only the derived expression gets the output bit, so at most one of A and the sum is marked.
    mSet.setBit(mAExpression, ALSet.TOOL_OUTPUT_BIT, noStartingVariable && !mForward);
    mSet.setBit(mAPXExpression, ALSet.TOOL_OUTPUT_BIT, noStartingVariable && mForward);
    mManager.notifySetUpdated();
  }

  private double mA;
  private double mX;
  private boolean mForward;
  private ModelPoint mLastOperandSet;
  private ALSet mSet;

  private Expression mAExpression;
  private Expression mXExpression;
  private Expression mAPXExpression;
  private ModelPoint  mDraggedPoint;

}
