package galrozo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Tool to help locate and (hopefully) eventually solve for real roots of equations
 */

public class ALRootTool extends ALTool
{
  public static final boolean DEBUG = false;
  
  
  enum ModelPoint
  {
    NO_POINT,
    P_POINT,
    X_POINT
  };
  public final int MAX_ACCURACY = 20;

  private ALSet mSet;
  
  Expression mPExpression;        // refers to independent expression used as 0 - p = y
  IntPolynomial mPPolynomial;     // if current mP is polynomial in some independent variable
  BigDecimal mP;                       // discrete value for current polynomial at current x
    
  char mXVariable;                // independent variable labeled 'x' or 0
  Expression mXExpression;        // another reference to independent variable x or 0
  BigDecimal mX;                       // discrete x value currently used to evaluate p
  
  Expression mRExpression;        // independent expression actively converging on a real root
  
  ModelPoint mDraggedPoint;

  Timer mTimer;
  int mCurrentDigit;
  
  /**
   * Counts zero digits between the decimal point and the first significant digit, as scale minus
   * precision. 0.00123 gives 5-3 = 2, 0.5 gives 0 and 12.3 gives -2. Exact zero returns
   * Integer.MAX_VALUE, so it counts as fully accurate.
   */
  public static int zeroDigits(BigDecimal d)
  {
    if (d.compareTo(BigDecimal.ZERO)==0)
    {
      return(Integer.MAX_VALUE);
    }
    return(d.scale()-d.precision());
  }
  
  /**
   * Drops trailing zeros, then rounds half up to precision+1 decimal places. For example, 1.23456
   * with precision 2 becomes 1.235.
   */
  static BigDecimal setPrecision(BigDecimal d, int precision)
  {
    // precision+1 or do we use zero digits instead??
    return d.stripTrailingZeros().setScale(precision+1,BigDecimal.ROUND_HALF_UP);
  }
  
  public ALRootTool(ALManager manager,ALDisplayComponent display)
  {
    super(manager,display);
    mSet = mManager.getSet();
    
    if ((mManager.getWorkingDomain() == Expression.NATURAL_INT_DOMAIN)
     || (mManager.getWorkingDomain() == Expression.RELATIVE_INT_DOMAIN))      
    {
      mManager.setVariableValue('?',Expression.integer(1));
    }
    else
    {
      mManager.setVariableValue('?',Expression.rational(3,10));
    }
    mXExpression = Expression.variable('x');
    mPExpression = Expression.variable('?');
    mRExpression = Expression.real(0.0);

    mSet.add(mXExpression);
    mSet.add(mPExpression);
    mSet.add(mRExpression);
    
    mSet.setBit(mXExpression,ALSet.HIDDEN_BIT);
    mSet.setBit(mRExpression,ALSet.HIDDEN_BIT);

    mSet.setBit(mXExpression,ALSet.TOOL_INPUT_BIT);
    mSet.setBit(mPExpression,ALSet.TOOL_INPUT_BIT);            
    mSet.setBit(mRExpression,ALSet.TOOL_INPUT_BIT);                

    mSet.setBit(mPExpression,ALSet.NODISPLAY_LOWER_BIT);
    
    mSet.setBit(mXExpression,ALSet.NODISPLAY_UPPER_BIT);
    mSet.setBit(mRExpression,ALSet.NODISPLAY_LOWER_BIT);
    
    mX = new BigDecimal(mXExpression.getRealValue());
    mP = new BigDecimal(mPExpression.getRealValue());
    mXVariable = 0;
    
    resetSolvingMachine();
    
    // java.util.Timer ticks on its own background thread every 50 ms, starting at once, and hands
    // each tick to the event thread, where runSolvingMachine runs beside the drags and paints. The
    // manager cancels the timer when the tool is replaced.
    mTimer = new Timer();
    mTimer.scheduleAtFixedRate(new SolvingMachineTask(this),0,50);
    
    mDraggedPoint = ModelPoint.NO_POINT;
    
    mSet.updateIntegers(null);
  }

  public void mouseLClickedEx(MouseEvent e)
  {
    Expression k = pickToolOutputValue(e);
    if (k != null)
    {
      insertToolOutput(k);
    }
  }
  
  public void mouseLBeginDragEx(MouseEvent e)
  {
    // The P handle sits at height 0.5 and is tested first, so it wins when both handles lie within
    // 10 pixels of the press.
    mDraggedPoint = ModelPoint.NO_POINT;
    double sensitivity = 10.0;
    
    Point2D p = mDisplay.projectPoint(mP.doubleValue(),ALDisplayComponent.UPPER_LINE);
    if (e.getPoint().distance(p) < sensitivity)
    {
      mDraggedPoint = ModelPoint.P_POINT;
      // Applying the drag at once makes the handle jump to the press position.
      mouseLDragEx(e);
      return;
    }
    if (mXVariable == 0) return;
    
    p = mDisplay.projectPoint(mX.doubleValue(),ALDisplayComponent.LOWER_LINE);
    if (e.getPoint().distance(p) < sensitivity)
    {
      mDraggedPoint = ModelPoint.X_POINT;
      mouseLDragEx(e);
      return;
    }
  }
  
  public void mouseLDragEx(MouseEvent e)
  {
    Expression k = null;
  
    if (mDraggedPoint == ModelPoint.P_POINT)
    {
      // don't allow direct reassignment of polynomial
      k = pickPolynomial(e);
      // A bare variable, or an expression without a single variable, is not taken as a polynomial.
      // The drag then sets '?' to a plain number from the cursor.
      if ((k != null)&&(k.isVariableNode())) k = null;
      if ((k != null)&&(k.getSingleVariable()==0)) k = null;
      if (k == null)
      {
        // it's either not there, or we're modifying the independent variable
        double y = mDisplay.unprojectPoint(e.getPoint()).getX();
        // Leaving polynomial mode makes '?' a free number again and marks x and r with HIDDEN_BIT
        // once more.
        if (mXVariable != 0)
        {
          // some independent variable on current polynomial. remove it.
          mSet.update(mPExpression,Expression.variable('?'));
          mSet.setBit(mXExpression,ALSet.HIDDEN_BIT);
          mSet.setBit(mRExpression,ALSet.HIDDEN_BIT);
          mManager.clearAllTracked();
          mXVariable = 0;
        }
        // show result
        mManager.setVariableValue('?',y);
        mP = new BigDecimal(y);
        mManager.notifySetUpdated();
        return;
      }
    }
    if (mDraggedPoint == ModelPoint.X_POINT)
    {
      // but DO allow direct reassignment of x
      k = pickIndependentValue(e,mXVariable);
      // Falls back from an independent value to an integer to the raw cursor position. So k is
      // never null here, and x always follows the pointer.
      if (k == null)
      {
        k = pickInteger(e);
      }
      if (k == null)
      {
        k = Expression.real(mDisplay.unprojectPoint(e.getPoint()).getX());
      }
    }
    setOperand(mDraggedPoint,k);
    mManager.enableAutoScroll(e.getX());
  }
  
  public void mouseLEndDragEx(MouseEvent e)
  {
    // The final position must be applied before the dragged point is cleared, because mouseLDragEx
    // dispatches on mDraggedPoint.
    mouseLDragEx(e);
    mManager.disableAutoScroll();
    mDraggedPoint = ModelPoint.NO_POINT;
  }

  public void mouseHoverEx(MouseEvent e)
  {
    // keep these highlighted all the time, update set
    mManager.clearAllHighlighted();
    highlightToolValue(e);
    mManager.notifySetUpdated();
  }
  
  public void paint(ALDisplayComponent display,int layer, Graphics2D graphics)
  {
    if ((layer & RENDER_CURVES) != 0)
    {
      if (mXVariable != 0)
      {
        Point2D pt1 = display.projectPoint(mX.doubleValue(),ALDisplayComponent.UPPER_LINE); // small piece above
        Point2D pt2 = display.projectPoint(mX.doubleValue(),ALDisplayComponent.LOWER_LINE); // line from x below to p
      
        Point2D ptP = display.projectPoint(mP.doubleValue(),0.0);      
      
        int x1 = (int)(pt1.getX()+0.5);
        int y1 = (int)(pt1.getY()+0.5);    
        int y2 = (int)(pt2.getY()+0.5);
        int xP = (int)(ptP.getX()+0.5);
        int yP = (int)(ptP.getY()+0.5);
        
        // indicate x line and p position with lines and arrow
        graphics.setStroke(new BasicStroke(2.0f));
        graphics.setColor(Color.darkGray);
        graphics.drawLine(x1,y2-2,x1,y1+2);
        graphics.drawLine(x1,yP,xP,yP);
        graphics.drawLine(xP,y1+5,xP,yP);
        Polygon arrow = new Polygon();
        arrow.addPoint(xP  ,y1+2);
        arrow.addPoint(xP-6,y1+14);
        arrow.addPoint(xP+7,y1+14);
        graphics.fill(arrow);
      }
      else
      {
        Point2D ptP1 = display.projectPoint(mP.doubleValue(),ALDisplayComponent.UPPER_LINE);      
        Point2D ptP2 = display.projectPoint(mP.doubleValue(),0.0);      
      
        int xP = (int)(ptP1.getX()  +0.5);
        int yP1= (int)(ptP1.getY()+0.5);        
        int yP2= (int)(ptP2.getY()+0.5);
        
        graphics.setStroke(new BasicStroke(2.0f));
        graphics.setColor(Color.darkGray);
        graphics.drawLine(xP,yP1+5,xP,yP2);

        Polygon arrow = new Polygon();
        arrow.addPoint(xP  ,yP1+3);
        arrow.addPoint(xP-6,yP1+14);
        arrow.addPoint(xP+7,yP1+14);
        graphics.fill(arrow);
      }
      // indicate digits going red as x is iterated
      int digits = zeroDigits(mP);
      // The leading zero digits of p, clamped to 0..MAX_ACCURACY, set how many bars turn green.
      if (digits > MAX_ACCURACY) 
      {
        digits = MAX_ACCURACY;
      }
      else if (digits < 0)
      {
        digits = 0;
      }      
      if (!((digits <= 0)||(mXVariable == 0)))
      {
        // x as cursor on x axis
        Point2D ptX = display.projectPoint(mX.doubleValue(),0.0);      
        int xX = (int)(ptX.getX()  +0.5);
        int yX = (int)(ptX.getY()+0.5);
        
        Point2D ptP = display.projectPoint(mP.doubleValue(),ALDisplayComponent.UPPER_LINE);      
        int yP = (int)(ptP.getY()+0.5);
        
        int height = Math.abs(yP-yX);
        
        // pick area to highlight digits
        int areaH = height*160/100;
        int digH = areaH / MAX_ACCURACY;
        int digW = areaH * 10 / 320;
        int top = yX-((digH*MAX_ACCURACY)/2);
        for (int k = 0; k < MAX_ACCURACY; k++)
        {
          if (k < digits)
          {
            graphics.setColor(Color.green);
          }
          else
          {
            graphics.setColor(Color.red);
          }
          graphics.fillRect(xX-digW*(k+1),top+digH*k,digW*(k+1)*2+1,digH-1);
        } 
      }
    }
    if ((layer & RENDER_POINTS) != 0)
    {
      graphics.setColor(Color.green);
      if (mXVariable != 0)
      {
        display.drawPoint(mX.doubleValue(),ALDisplayComponent.LOWER_LINE,3,graphics);
        display.drawPoint(mX.doubleValue(),ALDisplayComponent.UPPER_LINE,3,graphics);
      }
      display.drawPoint(mP.doubleValue(),ALDisplayComponent.UPPER_LINE,3,graphics);
    }
  }
  
  public void mouseWheelEx(int rot)
  {
    // Keeps x fixed on screen while zooming. The solver then restarts because its starting step
    // depends on the scale.
    if (mXVariable != 0) mDisplay.saveProjection(mX.doubleValue());
    super.mouseWheelEx(rot);
    if (mXVariable != 0) mDisplay.restoreProjection();
    resetSolvingMachine();
    mManager.notifySetUpdated();
  }
  
  /**
   * Runs only while |p| is below 0.1, where zeroDigits is at least 1. An exact zero passes but
   * never improves, so it only refines digits until the root lookup.
   */
  private void runSolvingMachine()
  {
    // no polynomial? no point.
    if (mXVariable == 0) return;
    // user is dragging some value? don't play around behind her back.
    if (mDraggedPoint != ModelPoint.NO_POINT) return;
    // don't run if we're zero at first or second digit. DON'T
    if (zeroDigits(mP) < 1) return;
    // already reached maximum accuracy
    if (mCurrentDigit > 21) return;
    
    // use "truly" current state
    BigDecimal top = mX;
    BigDecimal tp = mP;
    
    // The step is 10^-mCurrentDigit, so 0.01 at digit 2. Both neighbours are rounded to
    // mCurrentDigit+1 places, and the one with smaller |p| wins, compared as doubles. On a tie, x
    // stays.
    BigDecimal div = new BigDecimal(1).movePointLeft(mCurrentDigit);
    
    boolean gotStep = false;
    BigDecimal tmpx1 = setPrecision(mX.subtract(div),mCurrentDigit);
    BigDecimal tmpp1 = mPPolynomial.eval(tmpx1);

    if (Math.abs(tmpp1.doubleValue()) < Math.abs(tp.doubleValue()))
    {
      gotStep = true;
      top = tmpx1;
      tp = tmpp1;
    }
    
    BigDecimal tmpx2 = setPrecision(mX.add(div),mCurrentDigit);
    BigDecimal tmpp2 = mPPolynomial.eval(tmpx2);    
    if (Math.abs(tmpp2.doubleValue()) < Math.abs(tp.doubleValue()))
    {        
      gotStep = true;
      top = tmpx2;
      tp = tmpp2;
    }
    
    // some improvement?
    if (gotStep)
    {
      mX = top;
      mManager.setVariableValue(mXVariable,Expression.real(mX,false));
      mP = tp;
      // p is stored floored to five places more than the current digit, while r shows x floored to
      // the current digit.
      mPExpression.setBigDecimalValue(mP.setScale(mCurrentDigit+5,RoundingMode.FLOOR));
      mSet.update(mRExpression,Expression.real(mX.setScale(mCurrentDigit,RoundingMode.FLOOR),false));
        
      mManager.notifySetUpdated();
    }
    else
    {
      // don't go below "infinite" accuracy
      mCurrentDigit++;
      // No neighbour improved, so the step shrinks tenfold. Past digit 21 the search stops,
      // TOOL_OUTPUT_BIT is set on r, and r becomes the real root lying strictly within 1e-12 of x,
      // if there is one.
      if (mCurrentDigit > 21)
      {
        mSet.setBit(mRExpression,ALSet.TOOL_OUTPUT_BIT);
        // switch to determine which real root of polynomial we're near
        List<Expression> real = mPPolynomial.getRealRoots();
        
        Expression best;
        double dis;
        
        best = null;
        dis = 0.000000000001; // tolerance
        for (Expression pe : real)
        {
          pe.updateValues(null);
          double real_pe = pe.getRealValue();
          double delta_pe = Math.abs(real_pe - mX.doubleValue());

          if (delta_pe < dis)
          {
            best = pe;
            dis = delta_pe;
          }
        }
        if (best != null)
        {
          Expression rt = Expression.rootof(best,mPPolynomial.toExpression('Z'));
          mSet.update(mRExpression,rt);
          mManager.notifySetUpdated();
        }
      }
    }
  }
  
  /**
   * Call on scaling as well as new polynomials / independent positionings
   */
  private void resetSolvingMachine()
  {
    // The start digit counts powers of ten above 10/xScale. xScale 100 gives span 0.1 and digit 1,
    // a step of 0.1; xScale 10 gives digit 0, a step of 1. TOOL_OUTPUT_BIT, set when a search ends,
    // is cleared here.
    double span = 10.0 / mDisplay.getXScale(); // accept 10 digits. because we can.
    
    mCurrentDigit = 0;
    for(double k = 1.0;k > span;k/= 10.0)
    {
      mCurrentDigit++;
    }
    // if we've previously found a real root
    mSet.clearBit(mRExpression,ALSet.TOOL_OUTPUT_BIT);
  }
  
  private void setOperand(ModelPoint point,Expression expr)
  {
    if (expr == null)
    {
      return;
    }
    if (point == ModelPoint.NO_POINT) return;

    double x = expr.getRealValue();

    // model actions
    switch (point)
    {
      case P_POINT:
        char v = expr.getSingleVariable();
        IntPolynomial poly = expr.isIntPolynomial();
        // Only an integer polynomial in exactly one variable replaces p. Anything else leaves the
        // model unchanged.
        if ((v != 0) && (poly != null))
        {
          mPPolynomial = poly;
          mXVariable = v;
          // A new polynomial restarts the search, even after an earlier one has ended.
          resetSolvingMachine();

          // The search starts from the variable's current value.
          mX = new BigDecimal(mManager.getVariableValue(mXVariable).getRealValue());
          mP = mPPolynomial.eval(mX);
          
          mSet.update(mPExpression,expr);
          mSet.update(mXExpression,Expression.variable(mXVariable));
          mSet.update(mRExpression,Expression.real(mX.doubleValue()));
          
          // track accuracy of current root
          mManager.clearAllTracked();
          mManager.toggleTrackedValue(expr); 
          
          mSet.setBit(mXExpression,ALSet.HIDDEN_BIT,false);
          mSet.setBit(mRExpression,ALSet.HIDDEN_BIT,false);
        } 
        break;

      case X_POINT:
        // disallow if there is no independent variable
        if (mXVariable == 0) break;
        
        // Moving x restarts the search at the current scale's starting step.
        resetSolvingMachine();

        mX = new BigDecimal(x);
        mP = mPPolynomial.eval(mX);
        mManager.setVariableValue(mXVariable,Expression.real(mX,false));
        mSet.update(mRExpression,Expression.real(x));
        
        // center horizontally for exact picking
        mManager.saveProjection(x);
        mManager.notifySetUpdated();
        mManager.restoreProjection();
        
        // Returns early because the update was already announced inside the saved projection.
        return;

      default:
        break;
    }
    mManager.notifySetUpdated();
  }
  
  private class SolvingMachineTask extends TimerTask
  {
    private ALRootTool mTarget;
    public SolvingMachineTask(ALRootTool target)
    {
      mTarget = target;
    }
    public void run()
    {
      if (!SwingUtilities.isEventDispatchThread())
      {
        SwingUtilities.invokeLater(this);
        return;
      }
      mTarget.runSolvingMachine();
    };
  }
}
