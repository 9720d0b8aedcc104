package galrozo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * The multiplication tool shows a point x on the real line together
 * with a point a and their product a.x. Either a, x or the product
 * a.x can be dragged; the other points are updated to match.
 *
 */
public class ALMultiplicationTool extends ALTool {
	
	/**
	 * The ModelPoint enumeration has an element for each
	 * geometrically distinct object that can be directly
	 * manipulated: the constant, the operand, and the product.
	 */
	enum ModelPoint { NO_POINT, A_POINT, X_POINT, APX_POINT };

    private double mA;  // the constant involved in the multiplication
	private double mX;  // the real number that is multiplied
	private ALSet mSet = mManager.getSet();

	private boolean mForward;         // a.x computed from a, vs. a computed from a.x
	private ModelPoint mLastOperandSet;
	private Expression mAExpression;
	private Expression mXExpression;
	private Expression mAPXExpression;
    
    private ModelPoint mDraggedPoint;

	public ALMultiplicationTool(ALManager manager, ALDisplayComponent component) {
		super(manager,component);

		// The integer domains start with integers a=3 and x=2; any other domain starts with
		// 18/10 and 14/10.
		if ( mManager.getWorkingDomain() != Expression.NATURAL_INT_DOMAIN && mManager.getWorkingDomain() != Expression.RELATIVE_INT_DOMAIN )
			{ mManager.setVariableValue('?',Expression.rational(18L,10L)); mManager.setVariableValue('!',Expression.rational(14L,10L)); }
		else
			{ mManager.setVariableValue('?',Expression.integer(3L)); mManager.setVariableValue('!',Expression.integer(2L)); }

        mAExpression = Expression.variable('?');
        mXExpression = Expression.variable('!');
        mAPXExpression = Expression.mul(mAExpression,mXExpression);	

		mSet.add(mAExpression);
		mSet.add(mXExpression);
		mSet.add(mAPXExpression);
		mSet.setBit(mAExpression,ALSet.TOOL_INPUT_BIT);
		mSet.setBit(mAPXExpression,ALSet.TOOL_INPUT_BIT);
		mSet.setBit(mXExpression,ALSet.TOOL_INPUT_BIT);
		mSet.setBit(mAExpression,ALSet.NODISPLAY_LOWER_BIT);
		mSet.setBit(mAPXExpression,ALSet.NODISPLAY_LOWER_BIT);
		mSet.setBit(mXExpression,ALSet.NODISPLAY_UPPER_BIT);
		
		mA = mAExpression.getRealValue();
		mX = mXExpression.getRealValue();
		mForward = true;
		
		mDraggedPoint = ModelPoint.NO_POINT;
		mLastOperandSet = ModelPoint.NO_POINT;
	}
	
    @Override
	public void mouseLClickedEx(MouseEvent e) {
		Expression expr_pick;
	
		/* Look first in output area to see if anything was clicked there,
		 * and put it in the input buffers if so
		 */
	
		expr_pick = pickToolOutputValue(e);
		if ( expr_pick != null ) { insertToolOutput(expr_pick); return; } 
		
		/* When a of a.x is a variable, then clicking on a or on a.x sets
		 * up the dependency of one onto the other
		 */

		if ( mAExpression.usesVariable('?') ) {
			expr_pick = pickToolInputValue(e);

			// Clicking only acts on the point that is currently dependent; that point then becomes
			// the one being set.
			if (expr_pick == mAExpression && !mForward) {
				double a_val = expr_pick.getRealValue();
			    mManager.setVariableValue('?',a_val);
			    setOperand(ModelPoint.A_POINT,mAPXExpression);
                }

			if (expr_pick == mAPXExpression && mForward) {
				double apx_val = expr_pick.getRealValue();
				mManager.setVariableValue('?',apx_val);
			    setOperand(ModelPoint.APX_POINT,mAExpression);
                }
            }
		
		/* A value clicked by its label is assigned to the last operand moved
		 */
		
		expr_pick = mManager.pickValueByLabel(e);
		// Label picks are ignored until some operand has been set at least once.
		if ( expr_pick != null && mLastOperandSet != ModelPoint.NO_POINT )
		    { setOperand(mLastOperandSet, expr_pick); }
        return;
        }

    
    @Override
	public void mouseLBeginDragEx(MouseEvent e) {
		Expression pickedExpression = pickToolInputValue(e);

		mDraggedPoint = ModelPoint.NO_POINT;
		if ( pickedExpression == mAExpression   ) mDraggedPoint = ModelPoint.A_POINT;
		if ( pickedExpression == mAPXExpression ) mDraggedPoint = ModelPoint.APX_POINT;
		if ( pickedExpression == mXExpression   ) mDraggedPoint = ModelPoint.X_POINT;
        // The first drag event is applied at once, so pressing on a point already moves it.
        mouseLDragEx(e);
		return;
        }

    @Override
	public void mouseLDragEx(MouseEvent e) {
		if ( mDraggedPoint == ModelPoint.NO_POINT ) return;
		Expression pickedExpression = pickValue(e);
		if ( pickedExpression == null ) pickedExpression = pickInteger(e);
		mManager.enableAutoScroll(e.getX());
		setOperand(mDraggedPoint, pickedExpression);
		return;
		}
    
    @Override
	public void mouseLEndDragEx(MouseEvent e) {
        // The release position is applied before the dragged point is cleared.
        mouseLDragEx(e);
        mManager.disableAutoScroll();
        mDraggedPoint = ModelPoint.NO_POINT;
        return;
		}
    
    @Override
	public void mouseHoverEx(MouseEvent e) {
		mManager.clearAllHighlighted();
        highlightToolValue(e);
 		mManager.notifySetUpdated();
		return;
		}
    
    @Override
	public void paint(ALDisplayComponent d, int paint_flags, Graphics2D screen) {
			
		/* Draw the product lines, then arrows from the origin to the
		 * points involved in the drag, and last the arrow to the result.
		 */
			
        if ( (paint_flags & RENDER_CURVES) != 0 ) {
			d.drawProductLines(mA,mX,!mForward,screen); 
			
			// a rational x uses its numerator as the number of arrow segments
			
            int turns = 1;
            if ( mXExpression.isRational() ) {
                // The numerator sets the number of arrow segments, so x = 7/3 gives 7 segments.
                // Zero, or more than 200, falls back to a single segment.
                turns = Math.abs((int)( mXExpression.getRationalValue().numerator() ) );
				if ( turns == 0 || turns > 200 ) turns = 1; // don't draw huge arrow segments
                }
    
            switch( mDraggedPoint ) {
                case A_POINT:
                    screen.setColor(UPPER_COLOR);
                    d.drawArrowSegment(0,mA,1,ALDisplayComponent.UPPER_LINE,0,screen); 
                    screen.setColor(LOWER_COLOR);
                    d.drawArrowSegment(0,mX,turns,ALDisplayComponent.LOWER_LINE,0,screen);
                    break;
                case APX_POINT:
                    screen.setColor(UPPER_COLOR);
                    d.drawArrowSegment(0,mA*mX,1,ALDisplayComponent.UPPER_LINE,0,screen); 
                    screen.setColor(LOWER_COLOR);
                    d.drawArrowSegment(0,mX,turns,ALDisplayComponent.LOWER_LINE,0,screen);
                    break;
                case X_POINT:
                    screen.setColor(UPPER_COLOR);
                    // While x is dragged, the upper arrow shows the value held fixed: a in forward
                    // mode, a.x in backward mode.
                    d.drawArrowSegment(0,mForward?mA:mA*mX,1,ALDisplayComponent.UPPER_LINE,0,screen); 
                    screen.setColor(LOWER_COLOR);
                    d.drawArrowSegment(0,mX,turns,ALDisplayComponent.LOWER_LINE,0,screen);
                    break;
                default: break;
                }
            screen.setColor(Color.lightGray);
            // The grey arrow points at the computed value: a.x in forward mode, a in backward
            // mode.
            d.drawArrowSegment(0,mForward?mA*mX:mA,1,ALDisplayComponent.UPPER_LINE,-4,screen);
			}
					
        if ( (paint_flags & RENDER_POINTS) != 0 ) {
			screen.setColor(Color.green);
			d.drawPoint(mA,ALDisplayComponent.UPPER_LINE,3,screen);
			d.drawPoint(mA*mX,ALDisplayComponent.UPPER_LINE,3,screen);
			d.drawPoint(mX,ALDisplayComponent.LOWER_LINE,3,screen);
			}
		
	}

    
	private void setOperand(ModelPoint operand, Expression expr) {
		// tolerate improper input
	
        if ( expr == null ) return;
		if ( operand == ModelPoint.NO_POINT ) return;
	
        // A ROOTOF_NODE is replaced by its first operand before its value is read.
        if ( expr.hasNodeType(Expression.ROOTOF_NODE) ) expr = expr.getOp(0);
		double new_operand = expr.getRealValue();
	
		switch (operand) {
			case A_POINT:
				mForward = true;
				mA = new_operand;
                mSet.update(mAExpression, expr);
				mSet.update(mAPXExpression,Expression.mul(mAExpression,mXExpression));
				break;
			case APX_POINT:
				mForward = false;
				// When x is within 1e-08 of zero, a cannot be recovered as a.x / x, so the new
				// product is dropped, but backward mode is still switched on.
				if ( Math.abs(mX) < 1e-08 ) break;
				mA = new_operand / mX;
				mSet.update(mAPXExpression,expr);
				mSet.update(mAExpression,Expression.div(mAPXExpression,mXExpression));
				break;
			case X_POINT:
				// In backward mode a.x is held fixed while x moves, so a is rescaled by old x /
				// new x. With a=3 and x=2 (a.x=6), moving x to 4 gives a=1.5 and a.x stays 6. A
				// new x near zero is refused.
				if ( !mForward && (Math.abs(new_operand) < 1e-08) ) break;
				if ( !mForward ) mA *= (mX / new_operand);
				mX = new_operand;
				mSet.update(mXExpression,expr);
				if ( mForward )
					mSet.update(mAPXExpression,Expression.mul(mAExpression,mXExpression));
				else
					mSet.update(mAExpression,Expression.div(mAPXExpression,mXExpression));
				break;
            default: break;
			}
		// Recorded even when a branch above broke out early, so a later label click still targets
		// this operand.
		mLastOperandSet = operand;
			
		mSet.setBit(mAExpression,ALSet.TOOL_INPUT_BIT);
		mSet.setBit(mAPXExpression,ALSet.TOOL_INPUT_BIT);
		// TOOL_OUTPUT_BIT is only ever set when none of the three expressions uses '?' or '!'; it
		// then goes on the dependent point, a.x in forward mode and a in backward mode.
		boolean noStartingVariable = true;
		if ( mAExpression.usesVariable('?') ) noStartingVariable = false;
		if ( mAPXExpression.usesVariable('?') ) noStartingVariable = false;
		if ( mXExpression.usesVariable('!') ) noStartingVariable = false;

		mSet.setBit(mAExpression,ALSet.TOOL_OUTPUT_BIT,noStartingVariable && !mForward);
        mSet.setBit(mAPXExpression,ALSet.TOOL_OUTPUT_BIT,noStartingVariable && mForward);

 		mManager.notifySetUpdated();

		return;
		}
	
	}
