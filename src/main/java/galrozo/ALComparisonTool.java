/*
 * Implements an interactive comparison tool that keeps two operands and the expression comparing
 * them in the manager's shared set. Dragging A or B goes through setOperand, which rebuilds the
 * comparison with the current operator. A right click on the comparison's label opens a popup, and
 * the choice returns through processMenuCommand to setVariant, which rebuilds the comparison over
 * the current operands. paint draws only the two operand points, from the cached doubles mA and
 * mB.
 */
package galrozo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class ALComparisonTool extends ALTool  implements MenuFactory.MenuHandler {

  enum ModelPoint {
    NO_POINT,
    A_POINT,
    B_POINT,
    AOPB_POINT,
  }

  public ALComparisonTool(ALManager ralManager, ALDisplayComponent ralOwner) {
    super(ralManager, ralOwner);
    mSet = mManager.getSet();

    if (mManager.getWorkingDomain() == Expression.NATURAL_INT_DOMAIN
     || mManager.getWorkingDomain() == Expression.RELATIVE_INT_DOMAIN) {
      mManager.setVariableValue('?', Expression.integer(2));
      mManager.setVariableValue('!', Expression.integer(1));
    } else {
      mManager.setVariableValue('?', Expression.rational(7, 10));
      mManager.setVariableValue('!', Expression.rational(16, 10));
    }
    mAExpression  = Expression.variable('?');
    mBExpression  = Expression.variable('!');
    // Starts as less-than; both setOperand and setVariant rebuild the comparison with mVariant.
    mVariant = Expression.VARIANT_CMP_LT;
    mAOPBExpression = Expression.cmp(mVariant, mAExpression, mBExpression);

    mSet.add(mAExpression);
    mSet.add(mBExpression  );
    mSet.add(mAOPBExpression);

    mSet.setBit(mAExpression,    ALSet.TOOL_INPUT_BIT);
    mSet.setBit(mBExpression  ,  ALSet.TOOL_INPUT_BIT);
    mSet.setBit(mAOPBExpression, ALSet.TOOL_INPUT_BIT);

    // The comparison is kept off both lines, so only the operands take part in line display.
    mSet.setBit(mAExpression,    ALSet.NODISPLAY_LOWER_BIT);
    mSet.setBit(mBExpression,    ALSet.NODISPLAY_LOWER_BIT);
    mSet.setBit(mAOPBExpression, ALSet.NODISPLAY_UPPER_BIT);

    mSet.setBit(mAOPBExpression, ALSet.NODISPLAY_LOWER_BIT);

    mA = mAExpression.getRealValue();
    mB = mBExpression.getRealValue();
    mDraggedPoint = ModelPoint.NO_POINT;
  }

  /**
   * Clicks only insert a tool output; a click anywhere else does nothing.
   */
  public void mouseLClickedEx(MouseEvent ralEvent) {
    Expression lResult;
    lResult = pickToolOutputValue(ralEvent);

    if (lResult != null) {
      insertToolOutput(lResult);
      return;
    }

  }

  public void mouseLBeginDragEx(MouseEvent ralEvent) {
    Expression lInput = pickToolInputValue(ralEvent);

    // Only A or B can be grabbed; a press on the comparison or on empty space leaves NO_POINT.
    mDraggedPoint = ModelPoint.NO_POINT;
    if (lInput == mAExpression)   mDraggedPoint = ModelPoint.A_POINT;
    if (lInput == mBExpression)   mDraggedPoint = ModelPoint.B_POINT;
    mouseLDragEx(ralEvent);
  }

  @Override
  public void mouseLDragEx(MouseEvent ralEvent) {
    if (mDraggedPoint == ModelPoint.NO_POINT) {
      return;
    }

    Expression lResult = null;
    // Falls back to pickInteger; a null result is ignored by setOperand.
    lResult = pickValue(ralEvent);
    if (lResult == null) {
      lResult = pickInteger(ralEvent);
    }

    mManager.enableAutoScroll(ralEvent.getX());
    setOperand(mDraggedPoint, lResult);
  }

  @Override
  public void mouseLEndDragEx(MouseEvent ralEvent) {
    // Applies the final position before the handle is cleared.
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
  public void mouseRClickedEx(MouseEvent ralEvent) {
    // The menu opens only when the right click lands on the comparison's label.
    Expression lMouseOn = mManager.pickValueByLabel(ralEvent);
    if (lMouseOn != mAOPBExpression) return;

    JPopupMenu lMenu = new JPopupMenu();
    // This tool is passed as the handler, so the chosen item comes back to processMenuCommand.
    MenuFactory lFactory = new MenuFactory(mManager.getTranslator());
    lFactory.insertMenuItem(lMenu, this, MenuFactory.MenuCommand.CMP_LT);
    lFactory.insertMenuItem(lMenu, this, MenuFactory.MenuCommand.CMP_GT);
    lFactory.insertMenuItem(lMenu, this, MenuFactory.MenuCommand.CMP_EQ);

    lMenu.show(ralEvent.getComponent(), ralEvent.getX(), ralEvent.getY());
  }

  @Override
  public void processMenuCommand(MenuFactory.MenuCommand raMenuCommand, int raiMenuOption) {
    // Maps six commands to variants, though the menu built here offers only three of them.
    switch (raMenuCommand) {
      case CMP_LT: setVariant(Expression.VARIANT_CMP_LT); break;
      case CMP_GT: setVariant(Expression.VARIANT_CMP_GT); break;
      case CMP_LE: setVariant(Expression.VARIANT_CMP_LE); break;
      case CMP_GE: setVariant(Expression.VARIANT_CMP_GE); break;
      case CMP_NE: setVariant(Expression.VARIANT_CMP_NE); break;
      case CMP_EQ: setVariant(Expression.VARIANT_CMP_EQ); break;
      default: break;
    }
  }

  @Override
  public void paint(ALDisplayComponent ralOwner, int lHint, Graphics2D g2d) {
    // Only RENDER_POINTS is handled. Both operands are drawn on the upper line.
    if ((lHint & RENDER_POINTS) != 0) {
      g2d.setColor(Color.green);
      ralOwner.drawPoint(mA, ALDisplayComponent.UPPER_LINE, 3, g2d);
      ralOwner.drawPoint(mB, ALDisplayComponent.UPPER_LINE, 3, g2d);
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
    double lNumber = ralValueNode.getRealValue();
    // The changed operand's cached value is set and the comparison is rebuilt with the current
    // operator.
    switch (lPoint) {
      case A_POINT:
        mA = lNumber;
        mSet.update(mAExpression, ralValueNode);
        mSet.update(mAOPBExpression, Expression.cmp(mVariant, mAExpression, mBExpression));
        break;
      case B_POINT:
        mB = lNumber;
        mSet.update(mBExpression, ralValueNode);
        mSet.update(mAOPBExpression, Expression.cmp(mVariant, mAExpression, mBExpression));
        break;
      default:
        break;
    }

    mSet.setBit(mAExpression, ALSet.TOOL_INPUT_BIT);
    mSet.setBit(mBExpression, ALSet.TOOL_INPUT_BIT);
    
    // TOOL_OUTPUT_BIT on the comparison is set only when neither operand still uses its starting
    // variable. setVariant repeats this rule, so the two must stay in step.
    boolean noStartingVariable = true;
    if (mAExpression.usesVariable('?'))  noStartingVariable = false;
    if (mBExpression.usesVariable('!'))  noStartingVariable = false;
    mSet.setBit(mAOPBExpression, ALSet.TOOL_OUTPUT_BIT, noStartingVariable);
    mManager.notifySetUpdated();
  }

  /**
   * Rebuilds the comparison over the current operands and reapplies setOperand's output-bit rule,
   * so an output stays marked after the operator changes.
   */
  private void setVariant(int raiVariant) {
    mVariant = raiVariant;
    mSet.update(mAOPBExpression, Expression.cmp(mVariant, mAExpression, mBExpression));

    boolean v = true;
    if (mAExpression.usesVariable('?'))  v = false;
    if (mBExpression.usesVariable('!'))  v = false;
    mSet.setBit(mAOPBExpression, ALSet.TOOL_OUTPUT_BIT, v);
    mManager.notifySetUpdated();
  }

  private double mA;
  private double mB;
  private ALSet  mSet;
  private int    mVariant;

  private Expression  mAExpression;
  private Expression  mBExpression;
  private Expression  mAOPBExpression;
  private ModelPoint  mDraggedPoint;

}
