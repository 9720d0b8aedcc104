package galrozo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * The power tool shows the powers a^1 ... a^n of a number a, with n
 * up to MAX_POWER. Dragging a higher power sets a through the
 * matching root.
 *
 */
public class ALPowerTool extends ALTool {
	public static final int MAX_POWER = 10;

	private double mA;

	/**
	 * The power a^n is kept at index MAX_POWER+n.
	 */
	private Expression mExpressions[]; 
	private int mPower;
	private int mIndex;
	private ALSet mSet = mManager.getSet();
	
    private int mDraggedPoint;

/**
 * Sets up the powers of a up to a^2, with a starting value of a
 * that depends on the working domain.
 */
	public ALPowerTool(ALManager manager, ALDisplayComponent component) {
		super(manager,component);

		if ( mManager.getWorkingDomain() != Expression.NATURAL_INT_DOMAIN && mManager.getWorkingDomain() != Expression.RELATIVE_INT_DOMAIN )
			mManager.setVariableValue('?',Expression.rational(22L,10L));
		else
			mManager.setVariableValue('?',Expression.integer(2L));
		
		// mPower must be set before setOperand, because it limits which powers get built.
		mPower = 2;
		// There are 21 slots for exponents -10..10, and the slot for a^n is MAX_POWER+n. Only
		// 1..mPower are filled here.
		mExpressions = new Expression[2*MAX_POWER+1];
		for (int n=-MAX_POWER; n<=MAX_POWER; n++)
			mExpressions[MAX_POWER+n] = null;

		setOperand(1,Expression.variable('?'));
		mA = mExpressions[MAX_POWER+1].getRealValue();
		mDraggedPoint = 0;
		
		}
	
    @Override
	public void mouseLClickedEx(MouseEvent e) {
		
		/* Search for and use anything picked up from the output area
		 */

		Expression expr_pick = pickToolOutputValue(e);
        if (expr_pick != null) {
            insertToolOutput(expr_pick);
            return;
            }
		
		/* When a of a^n is a variable, then clicking on a power makes
		 * it the one the other powers are computed from.
		 */

		if ( mExpressions[MAX_POWER+1].usesVariable('?') ) {
			expr_pick = pickToolInputValue(e);
			if (expr_pick == null) return;           			
			int power_pick_index = 0;
			for (int pr=1; pr<=MAX_POWER; pr+=1)
				if ( expr_pick == mExpressions[MAX_POWER+pr] ) { power_pick_index = pr; break; }
			// Clicking something that is not a power, or the power that is already being set, does
			// nothing.
			if ( power_pick_index == 0 || power_pick_index == mIndex ) return;
			double old_a = expr_pick.getRealValue();
			mManager.setVariableValue('?',old_a);
			setOperand(power_pick_index,Expression.variable('?'));
            }
		
            }

    @Override
	public void mouseLBeginDragEx(MouseEvent e) {
		Expression pickedExpression = pickToolInputValue(e);

		mDraggedPoint = 0;
		for (int n=1; n<=mPower; n++) {
			if ( pickedExpression == mExpressions[MAX_POWER+n] ) {
				mDraggedPoint = n;
				break;
                }
            }
		mouseLDragEx(e);
        }
    
    @Override
	public void mouseLDragEx(MouseEvent e) {
		
		if ( mDraggedPoint == 0 ) return;
		Expression pickedExpression = pickValue(e);
		if ( pickedExpression == null ) pickedExpression = pickInteger(e);
		if ( pickedExpression == null ) return;
		// Only a itself may be dragged below zero, since every other power sets a through a root.
		if ( (mDraggedPoint != 1) && pickedExpression.getRealValue() < 0 ) return;
		mManager.enableAutoScroll(e.getX());
	    setOperand(mDraggedPoint,pickedExpression);
		}

    @Override
	public void mouseLEndDragEx(MouseEvent e) {
		mouseLDragEx(e);
		mManager.disableAutoScroll();
		mDraggedPoint = 0;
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
			
		if ( (paint_flags & RENDER_CURVES) != 0 )
			d.drawPowerLines(mA,mPower,-1,screen);
		
		if ( (paint_flags & RENDER_POINTS) != 0 ) {
			screen.setColor(Color.green);
			for (int n=1; n<=mPower; n++) {						
                d.drawPoint(mExpressions[MAX_POWER+n].getRealValue(),ALDisplayComponent.UPPER_LINE,3,screen);
				}
			}
		}

	@Override
    public void processPowerButtonEvent(int buttonChange) {

		int next_exponent = mPower + buttonChange;
		if (next_exponent < 2) return;
		// Together with the check above, this keeps mPower within 2..MAX_POWER; for example, 2
		// with a change of -1 is refused.
		if (next_exponent < -MAX_POWER || next_exponent > MAX_POWER ) return;
		if (next_exponent == 0 || next_exponent == 1) next_exponent += (2*buttonChange);
		mPower = next_exponent;
		// This keeps the power being set within the powers still shown.
		if ( mIndex > mPower ) mIndex = mPower;
		setOperand(mIndex,mExpressions[MAX_POWER+mIndex]);
        }
    
	private void setOperand(int power_info, Expression expr) {
		//tolerate unpredictability:
		
		if ( expr == null ) return;
		if ( power_info <= 0 ) return;
		
		// unwrap a grouped expression:
		
        if ( expr.hasNodeType(Expression.ROOTOF_NODE) ) expr = expr.getOp(0);
	
		for (int n=1; n<=MAX_POWER; n++) {
			// Powers above mPower are removed from the set and their slots emptied, so lowering
			// mPower drops them.
			if ( n > mPower ) {					
				if (mExpressions[MAX_POWER+n] != null) {
					mSet.remove(mExpressions[MAX_POWER+n]);
					mExpressions[MAX_POWER+n] = null;  
					} 
				continue;
				}
			Expression newExpression = null;
				
			if (n == power_info)
				newExpression = expr;
			else {
				// A power a^k that is being set gives a^n = expr^(n/k). With k=2 and n=3 this is
				// (a^2)^(3/2). From a itself (k=1) the exponent stays an integer.
				if (power_info == 1)
					{ newExpression = Expression.pow(expr,Expression.integer(n)); }
				else
					{ newExpression = Expression.pow(expr,Expression.div(Expression.integer(n),Expression.integer(power_info))); }
				}
			// A slot that is empty gets a clone of the new expression added to the set; a filled
			// slot is updated in place.
			if (mExpressions[MAX_POWER+n] == null) {						
				mExpressions[MAX_POWER+n] = newExpression.clone();			
				mSet.add(mExpressions[MAX_POWER+n]);
		    	}
			else
				mSet.update(mExpressions[MAX_POWER+n], newExpression);
			}
		
		// TOOL_OUTPUT_BIT is set only when the power being set does not use '?', and then on every
		// shown power except that one.
		boolean legalFlag = true;
		if ( mExpressions[MAX_POWER+power_info].usesVariable('?') ) legalFlag = false;
		
		for (int n=1; n<=mPower; n++) {
			mSet.setBit(mExpressions[MAX_POWER+n],ALSet.NODISPLAY_LOWER_BIT);
			mSet.setBit(mExpressions[MAX_POWER+n],ALSet.TOOL_INPUT_BIT);
			mSet.setBit(mExpressions[MAX_POWER+n],ALSet.TOOL_OUTPUT_BIT,legalFlag && n != power_info);
		}							
		mIndex = power_info;
		mA = mExpressions[MAX_POWER+1].getRealValue();		
		mManager.notifySetUpdated();
		
		// The decrease button is enabled above a^2 and the increase button below MAX_POWER;
		// a^mPower is passed along.
		mDisplay.setPowerButtons(mPower>2,mPower<MAX_POWER,Math.pow(mA,mPower));
		
		}

}
