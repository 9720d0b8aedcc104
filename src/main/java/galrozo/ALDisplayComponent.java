package galrozo;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Class which represent the documents in the display area.
 */
public class ALDisplayComponent extends JComponent
                                implements ActionListener {

    // Constants of the class
    public static final double MAX_PICKING_DISTANCE = 10.0;
    public static final double UPPER_LINE = 0.5;
    public static final double LOWER_LINE = -0.5;
    public static final int ARROW_WIDTH = 2;
    public static final int POINT_RADIUS = 2;
    public static final float NORMAL_WIDTH = 1.0f;
    public static final float THICK_WIDTH = 1.5f;

    public static final Color UPPER_LINE_COLOR = new Color(125,153,189);
    public static final Color LOWER_LINE_COLOR = new Color(252,119,31);
    
    // Model specific elements
    private double mXCenter;
    private double mYCenter;
    private double mXScale;
    private double mYScale;
    private float mXSpeed;
    private float mReqXSpeed;
    private final double DELTA = 0.0;

    // Class elements.
    private ALManager mManager;                       // The manager
    private ALSet mSet;                               // The set
    private ExpressionRenderContext mContext;         // Context to draw/compute the representation of an expression
    private int mPosition;                            // The position of the screen 0: center, +1: wait on the right, -1: wait on the left
    private Timer mTimer;                             // The timer responsible for the smooth scroll
    private double mMemRealX;                         // For the focus operation: the real X
    private double mMemProjX;                         // For the focus operation: the projected X
    private Button mPowerUp;                          // To power up the expression
    private Button mPowerDown;                        // To power down the expression
    private double mPowerPos;                         // The power position 

    // Some places we draw twice with different styles.
    private Stroke mSolidThick;
    private Stroke mSolidNormal;
    private Stroke mDashed;
    
    private boolean mTopOnly;

    private static final long serialVersionUID = 1L;
    
    /**
     * The action listener for the power buttons
     */
    public void actionPerformed(ActionEvent aEvent){
        int lPercent=0;
        // A source other than the two buttons forwards 0.
        if (aEvent.getSource()==mPowerUp) {
            lPercent=1;
        }  else if  (aEvent.getSource()==mPowerDown){
            lPercent=-1;
        }
        ALTool lTool= mManager.getCurrentTool();
        if (lTool!=null){
            lTool.processPowerButtonEvent(lPercent);
        }
    }
    
    /**
     * Constructor of the class. 
     * @param aManager The manager.
     * @param aTopOnly Indicates if the display is a top only or both side display.
     */
    public ALDisplayComponent(ALManager aManager,boolean aTopOnly) {
        mTopOnly = aTopOnly;
        // Basic initialisation
        mXCenter = 0.0;
        // In top-only mode the upper line sits in the vertical middle of the component.
        mYCenter = (mTopOnly?UPPER_LINE : 0.0);
        mXScale =  100.0;
        mYScale =  100.0;
        mPosition= 0;
        mXSpeed = 0;
        mReqXSpeed = 0;
        // To change the stroke 
        mSolidNormal=new BasicStroke(NORMAL_WIDTH);
        mSolidThick=new BasicStroke(THICK_WIDTH);
        // Dashes are 5 px on, 5 px off.
        mDashed=new BasicStroke(NORMAL_WIDTH,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL,0,new float []{5},0f);
        // Initializes the timer for the focus mode
        mTimer = new Timer(50, new TimerAction(this));
        // Updates the reference to the elements
        mManager = aManager;
        mSet = mManager.getSet();
        mContext = mManager.getContext();
        // Creates the buttons for the power.
        mPowerUp=new Button();
        add(mPowerUp);
        mPowerUp.setFont(new Font("SansSerif",Font.PLAIN,16));
        mPowerUp.setLabel("+");
        mPowerUp.setVisible(false);
        mPowerUp.setSize(32,24);
        mPowerUp.setLocation(0,0);
        mPowerUp.addActionListener(this);
        mPowerDown=new Button();
        add(mPowerDown);
        mPowerDown.setFont(new Font("SansSerif",Font.PLAIN,16));
        mPowerDown.setLabel("-");
        mPowerDown.setVisible(false);
        mPowerDown.setSize(32,24);
        mPowerDown.setLocation(0,0);
        // The minus button starts disabled as well as hidden.
        mPowerDown.setEnabled(false);
        mPowerDown.addActionListener(this);
    }

    /**
     * @return the X position of the center
     */
    public double getXCenter() {
        return mXCenter;
    }

    /**
     * @return the X scale of the display
     */
    public double getXScale() {
        return mXScale;
    }

    /**
     * Sets the X position of the center
     * @param aValue The new x value.
     */
    public void setXCenter(double aValue) {
        // Centers of magnitude 1e6 or more are ignored, but the domain constraints are still
        // applied.
        if (Math.abs(aValue)<1000000.0){
            mXCenter = aValue;
        }
        applyDomainConstraints(mManager.getWorkingDomain());
    }

    /**
     * Sets the X scale
     * @param aValue The new x scale 
     */
    public void setXScale(double aValue){
        // Scales outside [0.001, 1e8] are ignored; the domain constraints may then still cap the
        // scale at 200.
        if ((aValue >= 0.001) && (aValue<=100000000.0)){
            mXScale = aValue;
        }
        applyDomainConstraints(mManager.getWorkingDomain());
    }
    
    /**
     * Is the screen only top or both sides
     * @return Boolean
     */
    public boolean isTopOnly(){
        return  mTopOnly;        
    }
    
    /**
     * @return The position of the screen 0: center, +1: wait on the right, -1: wait on the left
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Sets the position of the screen 0: center, +1: wait on the right, -1: wait on the left
     * @param aValue The new position
     */
    public void setPosition(int aValue) {
        mPosition=aValue;
    }

    /**
     * Gets the position of the following point
     * @param aX The x position of the point.
     * @return 0: ok, +1: wait for the right, -1: wait for the left
     */
    public int getPosition(double aX){
        int lWidth=getWidth();
        // A value at or beyond the position one pixel past an edge is reported as waiting on that
        // side.
        double lMin= unprojectPoint(new Point(-1,0)).getX();
        double lMax= unprojectPoint(new Point(lWidth,0)).getX();
        if (aX<=lMin) {
            return -1;
        } else if (aX>=lMax) {
            return 1;
        } else {
            return 0;
        }
    }
    
    /**
     * Indicates to the display to set the speed to the display (smoothly) 
     * @param aSpeed 
     */
    public void setRequestedXSpeed(float aSpeed){
        mReqXSpeed=aSpeed;
        // The timer is only started here; timerAction stops it once the speed has decayed.
        if ((!mTimer.isRunning()) && (mReqXSpeed!=0)){
            mTimer.start();
        }
    }
    
    /**
     * Sets the speed in X
     * @param aSpeed The speed in X
     */
    public void setXSpeed(float aSpeed){
        // Setting both speeds skips the smoothing, and a zero speed stops the timer at once.
        mXSpeed=aSpeed;
        mReqXSpeed=aSpeed;
        if ((!mTimer.isRunning()) && (mReqXSpeed!=0)){
            mTimer.start();
        }
        if ((mTimer.isRunning()) && (mXSpeed==0) && (mReqXSpeed==0)){
            mTimer.stop();
        }
        repaint();
    }
    
    /**
     * The timer action to produce the scroling smoothly
     */
    public void timerAction(){
        // To get a smooth motion we smooth the difference between the current speed and the requested speed
        mXSpeed=(((70.0f)*mXSpeed)+(30.0f*mReqXSpeed))/(100.0f);
        // we modify the center according to the obtained speed
        mXCenter+=mXSpeed/mXScale;
        // The timer only stops once no speed is requested and the decayed speed is below 0.1 pixel
        // per tick.
        if ((mTimer.isRunning()) && (mReqXSpeed==0.0f) && (Math.abs(mXSpeed)<0.1f)){
            mTimer.stop();
        }
        repaint();
    }
    
    /**
     * To set the power buttons
     * @param aMinusVisible Indicates if the minus button is visible.
     * @param aPlusVisible Indicates if the plus button is visible
     * @param aPos The position of the power buttons
     */
    public void setPowerButtons(boolean aMinusVisible, boolean aPlusVisible, double aPos){
        // Each button is visible exactly when it is enabled.
        mPowerDown.setVisible(aMinusVisible);
        mPowerDown.setEnabled(aMinusVisible);
        mPowerUp.setVisible(aPlusVisible);
        mPowerUp.setEnabled(aPlusVisible);
        mPowerPos=aPos;
        updatePowerButtonsPosition();
        requestFocus();
    }

    /**
     * To update the position of the power buttons
     */
    private void updatePowerButtonsPosition(){
        Point2D lP=projectPoint(mPowerPos,0);
        // The -16 centers the 32 px buttons on the value: minus 20 px above the axis line, plus 20
        // px below it.
        mPowerDown.setLocation(((int)lP.getX()-16),((int)lP.getY()-20-mPowerDown.getHeight()));
        mPowerUp.setLocation(((int)lP.getX()-16),((int)lP.getY()+20));
    }
    
    /**
     * To apply constraints on the x min and y scale
     * @param aDomain The current domain
     * @return A boolean indicating if the constraints was applied.
     */
    public boolean applyDomainConstraints(int aDomain){
        boolean lValue=false;
        // The natural domain keeps the center at 0 or above, and the integer domains cap the scale
        // at 200. Both checks are independent, and the result is true if either changed a value.
        if ((aDomain==Expression.NATURAL_INT_DOMAIN) && (mXCenter<0)){
            mXCenter=0;
            lValue=true;
        } if (((aDomain==Expression.NATURAL_INT_DOMAIN) || (aDomain==Expression.RELATIVE_INT_DOMAIN))
                  && (mXScale>200)){
            mXScale=200;
            lValue=true;
        }
        return lValue;
    }
    
    /**
     * Pick the list of expressiosn in an unbounded interval 
     * @param aPoint The picking point.
     * @return The list of expressions.
     */
    public List<Expression> pickInterval(Point aPoint){
        // To detect if the line are under the point
        Point2D lUp=projectPoint(0,UPPER_LINE);
        Point2D lDown=projectPoint(0,LOWER_LINE);
        boolean lInterval=false;
        boolean lIntervalInf=false;
        // A click counts as near a line within 10 px vertically. The x tolerance converts 10 px to
        // units: 0.1 at scale 100.
        if (Math.abs(lUp.getY()-aPoint.getY())<MAX_PICKING_DISTANCE){
            lInterval=true;        
        }
        if (Math.abs(lDown.getY()-aPoint.getY())<MAX_PICKING_DISTANCE){            
            lIntervalInf=true;
        }
        // In top-only mode the lower line never counts.
        if (mTopOnly){
            lIntervalInf=false;
        } 
        // If there is no line nearby, we exit.
        if ((!lIntervalInf) && (!lInterval)){
            return null;        
        }
        // To get the real coordinate
        Point2D lPoint=unprojectPoint(aPoint);
        List lInt=mSet.pickInterval(lPoint.getX(),MAX_PICKING_DISTANCE/mXScale);
        if (lInt==null) {
            return null;
        }
        // Near the lower line, expressions with NODISPLAY_LOWER_BIT are removed; near the upper
        // line, those with NODISPLAY_UPPER_BIT. When the lines are within 20 px, both filters
        // apply.
        if (lIntervalInf){
            ALSet.removeIfBit(lInt,ALSet.NODISPLAY_LOWER_BIT);
        }
        if (lInterval){
            ALSet.removeIfBit(lInt,ALSet.NODISPLAY_UPPER_BIT);
        }
        // An empty result is returned as null, never as an empty list.
        if (lInt.isEmpty()) {
            return null;
        } else {
            return lInt;
        }
    }
    
    /**
     * Pick an integer point
     * @param aPoint The picking point
     * @return The integer if any.
     */
    public Expression pickInteger(Point aPoint){
        // To detect if the line are under the point
        Point2D lUp=projectPoint(0,UPPER_LINE);
        Point2D lDown=projectPoint(0,LOWER_LINE);
        boolean lInterval=false;
        boolean lIntervalInf=false;
        // The line test here accepts 20 px, but the horizontal hit on the integer still needs 10
        // px.
        double lValue=2*MAX_PICKING_DISTANCE;
        if (Math.abs(lUp.getY()-aPoint.getY())<lValue){
            lInterval=true;
        }
        if (Math.abs(lDown.getY()-aPoint.getY())<lValue){
            lIntervalInf=true;
        }
        if (mTopOnly){
            lIntervalInf=false;
        } 
        // If there is no line nearby, we exit.
        if ((lIntervalInf) || (lInterval)){
            Point2D lPoint=unprojectPoint(aPoint);
            // This rounds to the nearest integer with halves upward: 2.5 gives 3 and -2.5 gives
            // -2.
            long lEntier=(long)Math.floor(0.5+lPoint.getX());
            Point2D lPPoint=projectPoint(lEntier,0);
            if (Math.abs(lPPoint.getX()-aPoint.getX())<MAX_PICKING_DISTANCE){            
                // Each hit creates a new integer expression and adds it to the set.
                Expression lValue1=Expression.integer(lEntier);
                lValue1.updateValues(null);
                mSet.add(lValue1);
                return lValue1;
            }
        } 
        return null;
    }
        
    /**
     * @param aX The x position in the bitmap coordinate.
     * @param aY The y position in the bitmap coordinate.
     * @return the picked expression value in the bitmap coordinate.
     */
    public Expression pickValueBitmap(int aX,int aY){
        List aList=mSet.getValues();
        Iterator anIt=aList.iterator();
        while(anIt.hasNext()){
            Expression lExp=(Expression)anIt.next();
            // The first expression in set order whose upper (0) or lower (1) label contains the
            // point wins.
            if ((lExp.isPointInBitmap(Expression.DL_UPPER_LINE_OFFSET,aX,aY,false))){
                return lExp;
            } else if(lExp.isPointInBitmap(Expression.DL_LOWER_LINE_OFFSET,aX,aY,false)){
                return lExp;
            }
        }
        return null;
    }
    
    
    /**
     * The drawing method of the display. Draw also the tools on the fly.
     */
    protected void paintComponent(Graphics g) {
        int lWidth = getWidth();
        int lHeight = getHeight();
        int lDomain=mManager.getWorkingDomain();

        // Let's compute the display of the screen
        Point2D lTempMin = unprojectPoint(new Point(-1,0));
        double lMinX = lTempMin.getX();
        Point2D lTempMax = unprojectPoint(new Point(lWidth,0));
        double lMaxX = lTempMax.getX();

        // Update the size of the buttons
        updatePowerButtonsPosition();

        // The workspace
        Graphics2D g2d = (Graphics2D)g.create();

        // In this domain the negative values are not displayed
        boolean lCompute= (lDomain==Expression.NATURAL_INT_DOMAIN);

        // To draw the previous background
        if (mPosition==0){
            g2d.setBackground(Color.white);
        } else {
            g2d.setBackground(Color.getHSBColor(0.9f,0.2f,1));
        }
        g2d.clearRect(0,0,lWidth,lHeight);

        // Set anti-aliasing
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        // The interval of tick
        double lStep = ALManager.getTick(mXScale); 

        // Draw the painting tools on the background layer
        ALTool lCurrentTool=mManager.getCurrentTool();
        if (lCurrentTool!=null) {
            lCurrentTool.paint(this,ALTool.RENDER_SURFACES,g2d);
        }
        // Compute the pos of the 2 main lines
        Point2D lUL=projectPoint(0,UPPER_LINE);
        Point2D lLL=projectPoint(0,LOWER_LINE);

        // To draw the up line
        g2d.setStroke(mSolidThick);
        int lUlY=round(lUL.getY());
        g2d.setColor(UPPER_LINE_COLOR);
        g2d.drawLine(0,lUlY,lWidth-1,lUlY);
        if (!mTopOnly) {
            int lLlY=round(lLL.getY());
            g2d.setColor(LOWER_LINE_COLOR);
            g2d.drawLine(0,lLlY,lWidth-1,lLlY);
        }
        // To draw the X and y axis
        g2d.setStroke(mSolidNormal);
        int lXAxe=round(lUL.getX());
        g2d.setColor(Color.darkGray);
        g2d.drawLine(lXAxe,0,lXAxe,lHeight-1);

        // We just draw the ticks ( here we do not redraw the unittick
        g2d.setStroke(mSolidNormal);
        // Iterates to display the tick
        Point2D lPoint;
        g2d.setColor(Color.lightGray);
        // Display the x tick
        g2d.setBackground(Color.white);

        // This starts the ticks at the multiple of the step at or below the left edge. Example:
        // step 0.5 and minX -1.3 give -1.5.
        double lBegin = lStep*Math.floor(lMinX/lStep); // to reuse later for the x-s  
        for (double lCurrentX=lBegin;lCurrentX<lMaxX;lCurrentX+=lStep){
            // Snapping a near-zero accumulated value to 0 avoids a label like -1e-17 and removes
            // drift for the following ticks.
            if (Math.abs(lCurrentX)<1.0e-10) {
                lCurrentX=0.0;
            }
            // In the natural domain, negative ticks and points are not drawn.
            if (!lCompute || (lCurrentX>=0)){
                // Computes the expression to be displayed
                Expression lDisplay=Expression.real(lCurrentX);
                BufferedImage lImage=lDisplay.getBitmap(mContext);
                int lW=lImage.getWidth();
                int lH=lImage.getHeight();
                // draw the ticks
                if (!mTopOnly){
                    lPoint = projectPoint(lCurrentX,0);
                    lDisplay.setDisplayOffsets(Expression.DL_UPPER_LINE_OFFSET,(int)(lPoint.getX()-(lW*0.5)),(int)(lPoint.getY()-(lH*0.5)));
                    drawULLine(lCurrentX,lCurrentX,false,g2d);
                    lDisplay.drawBitmap(g2d,Expression.DL_UPPER_LINE_OFFSET,true,1);
                } else { // we just draw a line.
                    lPoint = projectPoint(lCurrentX,UPPER_LINE);
                    lDisplay.setDisplayOffsets(Expression.DL_UPPER_LINE_OFFSET,(int)(lPoint.getX()-(lW*0.5)),(int)(lPoint.getY()+8.0));
                    g2d.drawLine(round(lPoint.getX()),round(lPoint.getY()),round(lPoint.getX()),lHeight);
                    lDisplay.drawBitmap(g2d,Expression.DL_UPPER_LINE_OFFSET,true,1);
                }
            }
        }
        // if there are tools, we paint them (except if the tool is a current one)
        if (lCurrentTool!=null) {
            lCurrentTool.paint(this,ALTool.RENDER_CURVES,g2d);
        }
        
        // We compute the list of displayed expression. The first element of the list is the linked expression.
        // We clear the display bit.
        mSet.clearBit(ALSet.MARKED_BIT);
        List lValues;
        lValues=mSet.pickIntervalMinMax(lMinX,lMaxX);
        if (lValues==null){
            lValues= new ArrayList();
        }
        
        // We iterate on the list of elements to display them.
        Iterator anIt=lValues.iterator();
        // Keep a list of the boxes of the displayed groups
        ArrayList lListRect=new ArrayList();
        int lMax=(int)lUL.getY()-5;
        
        while (anIt.hasNext()){
            Expression lExp = (Expression)anIt.next();
            if (lExp.checkBit(ALSet.MARKED_BIT)) {
                continue;
            }
            boolean lTest=lExp.isInDomain(mManager.getWorkingDomain(), mManager.getVariableValues());
            double lValue = lExp.getRealValue();
            if ((Double.isInfinite(lValue)) || (Double.isNaN(lValue)) || 
                ( lValue<lMinX ) || (lValue>lMaxX) ||  (!lTest) || (lExp.checkBit(ALSet.HIDDEN_BIT)) || (!lExp.isNumerical())) {
                // Clearing the offsets of hidden expressions keeps their old positions from being
                // drawn or hit by pickValueBitmap.
                lExp.clearDisplayOffsets(Expression.DL_UPPER_LINE_OFFSET);
                lExp.clearDisplayOffsets(Expression.DL_LOWER_LINE_OFFSET);
                continue;
            }
            // To compute if there is several expressions at the same place
            List lEnsDisplay = mSet.pickInterval(lValue,1e-8);
            ALSet.removeIfBit(lEnsDisplay,ALSet.HIDDEN_BIT);
            if ((lEnsDisplay==null) || (lEnsDisplay.isEmpty())) {
                continue;
            }
            
            if (lEnsDisplay.size()==1){
                mSet.clearBit(lExp,ALSet.POSTIT_BIT);
            }
            // To check the presence of flagged expressions or expression with 
            Iterator anItE =lEnsDisplay.iterator();
            boolean lFlagged=false;
            boolean lLinked =false;
            while (anItE.hasNext()) { 
                Expression lTempE=(Expression)anItE.next();
                if (lTempE.checkBit(ALSet.POSTIT_BIT)) {
                    lFlagged=true;
                } 
                if (lTempE.checkBit(ALSet.TOOL_INPUT_BIT)) {
                    lLinked=true;
                }
            }
            // We suppose that there is no indication
            int lIUp=4;
            int lIDown=4;
            // A flagged group of more than one is shown in full unless it is linked, and a single
            // expression is always shown; otherwise only the group leader is drawn.
            boolean lFlaggedP= ((lFlagged) && (lEnsDisplay.size()>1));
            if (lLinked) {
                lFlaggedP=false;
            }
            if (lEnsDisplay.size()==1){
                lFlaggedP=true;
            }
            // To get the group leader
            Expression lLinkedPos=null;
            if (!lLinked){
                lLinkedPos=ALSet.getGroupLeader(lEnsDisplay);
            }
            // so we iterate on the expression at the same position
            anItE=lEnsDisplay.iterator();
            while (anItE.hasNext()){
                Expression lTempE=(Expression)anItE.next();
                // To remember to not display them twice
                mSet.setBit(lTempE,ALSet.MARKED_BIT);
                // To propagate the flag  
                mSet.setBit(lTempE,ALSet.POSTIT_BIT,lFlagged);
                BufferedImage lImage=lTempE.getBitmap(mContext);
                int lW=lImage.getWidth();
                int lH=lImage.getHeight();
                // To cleanup the previous display correctly 
                lTempE.clearDisplayOffsets(Expression.DL_UPPER_LINE_OFFSET);
                lTempE.clearDisplayOffsets(Expression.DL_LOWER_LINE_OFFSET);
                boolean lHasText=((lTempE.checkBit(ALSet.TOOL_INPUT_BIT)) || (lTempE.checkBit(ALSet.TOOL_OUTPUT_BIT)));
                // We compute from field and text size and we draw it
                // For a stored text we choose where to display the texts
                boolean lShowU=true;
                boolean lShowD=true;
                // If there is a text, we should take into account the vertical scrolling or not            
                if (lLinked) {
                    // In a linked group only tool inputs and outputs are drawn. NODISPLAY_UPPER_BIT
                    // hides the upper label and NODISPLAY_LOWER_BIT the lower one, matching the
                    // filters in pickInterval.
                    if (!lHasText) {
                        continue;
                    }
                    if (lTempE.checkBit(ALSet.NODISPLAY_UPPER_BIT)) {
                        lShowU=false;
                    }
                    if (lTempE.checkBit(ALSet.NODISPLAY_LOWER_BIT)) {
                        lShowD=false;
                    }
                } else if (!lFlaggedP) { // We refuse in all the case !!!!
                    if (lTempE!=lLinkedPos) {
                        continue;
                    }
                }  // for the case of a simple number, we always display it !!!
                if (mTopOnly) { 
                   lShowD=false;
                }
                // or not depending of the bits.
                if (lShowU){
                    lPoint = projectPoint(lValue,UPPER_LINE);
                    if (lHasText){
                        // Labels start 4 px from the line, or 27 px when they carry text, and each
                        // further label adds its height plus 2. Example: two 15 px labels without
                        // text sit 4 and 21 px above the line.
                        if (lIUp<27) {
                            lIUp=27;
                        }
                    }
                    int lDX=(int)(lPoint.getX()-(lW*0.5));
                    int lDY=(int)(lPoint.getY())-lIUp-lH;
                    lIUp+=lH+2;
                    lTempE.setDisplayOffsets(Expression.DL_UPPER_LINE_OFFSET,lDX,lDY);
                }
                if (lShowD) {
                    lPoint = projectPoint(lValue,LOWER_LINE);
                    if (lHasText){
                        if (lIDown<27) {
                            lIDown=27;
                        }
                    }
                    int lDX=(int)(lPoint.getX()-(lW*0.5));
                    int lDY=(int)(lPoint.getY())+lIDown;  
                    lIDown+=lH+2;
                    lDY+=2;
                    lTempE.setDisplayOffsets(Expression.DL_LOWER_LINE_OFFSET,lDX,lDY);
                }
            }
            // When a column of expressions is too high, we compress it on two columns
            for (int lP=-1;lP<=1;lP+=2){
                int lPos=0;
                // To test if we have to compress the display 
                if (lP>0){
                    lPos=0;
                    if (lIUp<lMax){
                        continue;
                    }
                } else {
                    lPos=1;
                    if (lIDown<lMax){
                        continue;
                    }
                }
                int lW1=0;
                int lW2=0;
                int lWP=0;
                int lD1=0;
                int lDP=0;
                int lDL=0;
                int lDLP=0;
                boolean lStop=true;
                // Pass 0 undoes each label's original stacking offset and restacks the labels
                // alternately into two columns; pass 1 shifts the first column left by half its
                // width and the second right by half its width. Example for three 10 px labels A,
                // B, C: A and C stack in the left column and B sits beside A.
                for (int lForce=0;lForce<2;lForce++){
                    anItE=lEnsDisplay.iterator();
                    lStop=true;
                    while (anItE.hasNext()){
                        Expression lTempE=(Expression)anItE.next();
                        Point2D lPre=lTempE.getDisplayOffsets(lPos);
                        if (lPre==null) {
                            continue;
                        }
                        int lX=(int)lPre.getX();
                        int lY=(int)lPre.getY();
                        BufferedImage lImage=lTempE.getBitmap(mContext);
                        int lW=lImage.getWidth();
                        int lH=lImage.getHeight();
                        // We compute a change
                        if (lForce==0){
                            // lDL is the height of every label placed so far, so adding it cancels
                            // the offset given in the stacking loop. It is only applied in pass 0
                            // so that pass 1 leaves y alone.
                            lY+=lP*lDL;
                        }
                        if (lStop){
                            lW1=Math.max(lW1,lW);
                            if (lForce==0){
                                lY-=lP*lD1;
                                lD1+=lH+2;
                            }  
                            // On the second pass we add a shift
                            if (lForce==1){
                                lX+=lWP;
                            }
                        } else {
                            lW2=Math.max(lW2,lW);
                            if (lForce==0){
                                lY-=lP*lDP;
                                lDP+=lH+2;
                            }  
                            // On the second pass we add a shift
                            if (lForce==1){
                                lX+=lDLP;
                            }                    
                        }
                        lTempE.setDisplayOffsets(lPos,lX,lY);
                        lDL+=lH+2;
                        // These shifts use the running maxima, which are complete by the end of
                        // pass 0, so in pass 1 every label of a column gets the same x shift.
                        lWP=-lW1/2-1;
                        lDLP=lW2/2+1;
                        lStop=!lStop;
                    }
                }
            }
            //We just compute the rectangle for the expressions
            Rectangle2D lTempRectUp=new Rectangle2D.Double();
            Rectangle2D lTempRectDown=new Rectangle2D.Double();
            anItE=lEnsDisplay.iterator();
            while (anItE.hasNext()){
                Expression lTempE=(Expression)anItE.next();
                BufferedImage lImage=lTempE.getBitmap(mContext);
                int lW=lImage.getWidth();
                int lH=lImage.getHeight();
                Point2D lPre=lTempE.getDisplayOffsets(Expression.DL_UPPER_LINE_OFFSET);
                if (lPre!=null){
                    int lX=(int)lPre.getX();
                    int lY=(int)lPre.getY();
                    // An empty rectangle is first set to the label's corner, because add on an
                    // empty (0,0) rectangle would stretch it to the origin.
                    if (lTempRectUp.isEmpty()) {
                        lTempRectUp.setRect(lX,lY,1,1);
                    }
                    lTempRectUp.add(lX-1,lY-1);
                    lTempRectUp.add(lX+lW,lY+lH);
                }
                lPre=lTempE.getDisplayOffsets(Expression.DL_LOWER_LINE_OFFSET);
                if (lPre!=null){
                    int lX=(int)lPre.getX();
                    int lY=(int)lPre.getY();
                    if (lTempRectDown.isEmpty()) {
                        lTempRectDown.setRect(lX,lY,1,1);
                    }
                    lTempRectDown.add(lX-1,lY-1);
                    lTempRectDown.add(lX+lW,lY+lH);
                }                
            }
            lListRect.add(lTempRectUp);
            lListRect.add(lTempRectDown);                
        }

        // We first display the first linked expression placed before the numerical ones
        anIt = mSet.getValues().iterator();    
        // Only the first linked expression (a tool input) placed before any numerical one is drawn,
        // centered 6 px from the top. The loop stops at the first numerical expression.
        while(anIt.hasNext()){
            Expression lE=(Expression)anIt.next();
            if (lE.isNumerical()){
                break;
            }
            if (!lE.checkBit(ALSet.TOOL_INPUT_BIT)){
                continue;
            }
            BufferedImage lI=lE.getBitmap(mContext);
            int lW=lI.getWidth();
            int lStyle=1;
            // To display in the middle and no text of course 
            lE.setDisplayOffsets(Expression.DL_UPPER_LINE_OFFSET,(lWidth-lW)/2,6.0);
            mManager.setBackground(g2d,lE);
            if (lE.checkBit(ALSet.HIGHLIGHTED_BIT)){
               lStyle=2;
            }
            lE.drawBitmap(g2d,Expression.DL_UPPER_LINE_OFFSET,true,lStyle);
            break;
        }
        
        // To draw the background of the postit of the linked function.
        g2d.setStroke(mSolidNormal);
        int lSpace=4;
        // The rectangles are first filled 4 px down-right at 20% opacity as a shadow, then filled
        // again in place with the postit color.
        g2d.translate(lSpace,lSpace);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,0.2f));
        g2d.setColor(Color.darkGray);
        anIt=lListRect.iterator();
        while (anIt.hasNext()){
            g2d.fill((Rectangle2D)anIt.next());
        }
        g2d.translate(-lSpace,-lSpace);
        g2d.setComposite(AlphaComposite.SrcAtop);
        g2d.setColor(mManager.POSTIT_COLOR);
        anIt=lListRect.iterator();
        while (anIt.hasNext()){
            g2d.fill((Rectangle2D)anIt.next());
        }
        // To draw the linked expression on display in two passes , the second one is to display the bold and underlined 
        // elements
        for (int lPass=0;lPass<2;lPass++){
            anIt=lValues.iterator();
            while (anIt.hasNext()) {
                Expression lExp = (Expression)anIt.next();
                g2d.setColor(Color.black);
                if (!lExp.checkBit(ALSet.MARKED_BIT)) {
                    continue;
                }
                // To clean for the second pass.
                if (lPass==1) {
                    // MARKED_BIT is cleared here before the bold test, so every marked expression is
                    // unmarked by the end of pass 1.
                    mSet.clearBit(lExp,ALSet.MARKED_BIT);
                }
                // For the flagged
                mManager.setBackground(g2d,lExp);
                boolean lFlagged=lExp.checkBit(ALSet.POSTIT_BIT);
                boolean lBold=   lExp.checkBit(ALSet.HIGHLIGHTED_BIT);
                // We display only in the second pass.
                int lStyle=0;
                // In the second pass we display only the bold
                if (lBold!=(lPass==1)){
                    continue;
                }
                // For the style -> plain in non error red
                // bold -> plain in non error ?
                if ((lPass==0) && (lFlagged)) {
                    lStyle=1;
                    g2d.setColor(Color.red);
                }
                if (lBold){
                    lStyle=2;
                }
                // In the second pass we do not the error color
                if (lFlagged){
                    g2d.setBackground(mManager.POSTIT_COLOR);
                }
                // To set the background here
                lExp.drawBitmap(g2d,Expression.DL_UPPER_LINE_OFFSET,true,lStyle);
                lExp.drawBitmap(g2d,Expression.DL_LOWER_LINE_OFFSET,true,lStyle);
            }
            if (lPass==0){
                g2d.setStroke(mSolidNormal);
                g2d.setColor(Color.lightGray);
                anIt=lListRect.iterator();
                while (anIt.hasNext()){
                    g2d.draw((Rectangle2D)anIt.next());
                }
            }
        }
                
        // Display the integer point on the two lines        
        double lYMin=Math.floor(lMinX);
        double lYMax=Math.ceil(lMaxX);
        double lLittleTick=lStep/10.0;
        int lTickSize=2;
        g2d.setColor(Color.darkGray);
        for (double lCurrentY=lYMin;lCurrentY<=lYMax;lCurrentY+=1){
            // When a tenth of the tick step is 1 or more, only integers that are multiples of it
            // get a dot. Example: step 50 gives dots every 5. Otherwise every integer gets one.
            if ((!(lLittleTick>0.9999)) || (((long)lCurrentY%(long)lLittleTick)==0L)) {
                if (!lCompute  || (lCurrentY>=0)){
                    drawPoint(lCurrentY,UPPER_LINE,lTickSize,g2d);
                    if (!mTopOnly) {
                        drawPoint(lCurrentY,LOWER_LINE,lTickSize,g2d);
                    }
                }
            }
        }
        anIt = lValues.iterator();
        while (anIt.hasNext()) {
            Expression lE = (Expression)anIt.next();
            double lValue = lE.getRealValue();
            boolean lUnbounded=false;
            if ((Double.isInfinite(lValue)) || (Double.isNaN(lValue))) {
                continue;
            }
            if (lValue<lMinX) {
                continue;
            }
            // The break relies on lValues being ordered by value.
            if (lValue>lMaxX) {
                break;
            }
            g2d.setColor(Color.darkGray);
            List lEnsDisplay = mSet.pickInterval(lValue,1e-8);
            if ((lEnsDisplay==null) || (lEnsDisplay.isEmpty())) {
                continue;
            }
            // Several expressions at the same place are marked with another color
            if (lEnsDisplay.size()>1){
                g2d.setColor(Color.orange);
            }
            
            if ((lUnbounded) || (lE.isDisplayOffsetDefined(Expression.DL_UPPER_LINE_OFFSET))){
                // We compute the base point
                drawPoint(lValue,UPPER_LINE,lTickSize,g2d);
            }
            if ((lUnbounded) || (lE.isDisplayOffsetDefined(Expression.DL_LOWER_LINE_OFFSET))){
                // We compute the base point
                drawPoint(lValue,LOWER_LINE,lTickSize,g2d);
            }
        }
       
        // We draw the special tools which should be drawn on top of everything
        if (lCurrentTool!=null) {
            lCurrentTool.paint(this,ALTool.RENDER_POINTS, g2d);
        }
                
        // To draw the two lateral rectangle
        g2d.setColor(Color.getHSBColor(0.9f,0.9f,1.0f));
        int lTouch=8;
        // An 8 px bar marks the waiting side: position -1 paints the right edge and +1 the left
        // edge.
        if (mPosition<0){            
            g2d.fillRect(lWidth-lTouch,0,lTouch,lHeight);
        }
        if (mPosition>0){            
            g2d.fillRect(0,0,lTouch,lHeight);
        }
        g2d.dispose();
    }

    /**
     * To project a point on the display
     * @param x The x position
     * @param y The y position
     * @return The point2D class 
     */
    public Point2D projectPoint(double x, double y){
        double lX0 = 0.5 * (double)getWidth();
        double lY0 = 0.5 * (double)getHeight();
        // The component center maps to (mXCenter, mYCenter), and y is negated because screen y
        // grows downward. Example: width 800, scale 100, center 0 puts x=1 at pixel 500.
        double lDX = lX0 + (mXScale * (x-mXCenter));
        double lDY = lY0 - (mYScale * (y-mYCenter));
        return new Point2D.Double(lDX,lDY);
    }

    /**
     * To un-project a point on the display
     * @param aP The point on the display
     * @return The point as Point2D type. 
     */
    public Point2D unprojectPoint(Point aP){
        // Both terms are the inverse of projectPoint's.
        double lX = mXCenter + ((aP.x - 0.5* (double)getWidth() )/mXScale);
        double lY = mYCenter - ((aP.y - 0.5* (double)getHeight())/mYScale);
        return new Point2D.Double(lX,lY);
    }

    /**
     * To save the current projection parameters
     * @param aX The real x.
     */
    public void saveProjection(double aX){
        // To memorise the current position
        mMemRealX=aX;
        Point2D lP = projectPoint(aX,0);
        mMemProjX=getX()+lP.getX();
    }

    /**
     * To restore the position after a rescale
     */
    public void restoreProjection(){
        // This shifts the center so that mMemRealX lands on the pixel saved before the rescale.
        // Example: width 800, x=1, scale 100 to 200: 500 becomes 600, and the center moves by
        // 100/200=0.5, back to 500. The getX() terms cancel unless the component itself moved.
        Point2D p= projectPoint(mMemRealX,0);
        double x=(getX()+p.getX())-mMemProjX;
        // We verify if we have to modify the scale
        mXCenter+=x/mXScale;
    }

    /**
     * Just To draw the lines for the sum
     * @param aOrigin Upper line intercept
     * @param aSlope The slope 
     * @param aMarkOrigin The origin mark
     */
    public void drawSumLines(double aOrigin, double aSlope, boolean aMarkOrigin,Graphics2D aGC){
        aGC.setColor(Color.darkGray);
        aGC.setStroke(mDashed);
        // With aMarkOrigin the slope line is dashed and the origin line solid; otherwise the
        // reverse.
        if (!aMarkOrigin){
            drawULLine(0,aOrigin,false,aGC);
        } else {
            drawULLine(aSlope,(aOrigin+aSlope),false,aGC);
        }
        // We iterate to display the function with integer slope
        if ((Math.abs(aSlope-Math.floor(aSlope+0.5))<1e-8) && (Math.abs(aSlope)<50)){
            if (aSlope>1.5){
                for (double p=1;p<aSlope-0.1;p+=1){
                    drawULLine(p,(aOrigin+p),false,aGC);
                }
            } else if (aSlope<-1.5){
                for (double p=-1;p>aSlope+0.1;p-=1){
                    drawULLine(p,(aOrigin+p),false,aGC);
                }
            }
        }
        aGC.setStroke(mSolidNormal);
        if (aMarkOrigin){
            drawULLine(0,aOrigin,false,aGC);
        }  else {
            drawULLine(aSlope,(aOrigin+aSlope),false,aGC);
        }
    }    
    
    /**
     * Just To draw the lines for the product
     * @param aOrigin Upper line intercept
     * @param aSlope The slope 
     * @param aMarkOrigin The origin mark
     */
    public void drawProductLines(double aOrigin, double aSlope, boolean aMarkOrigin,Graphics2D aGC){
        aGC.setColor(Color.darkGray);
        aGC.setStroke(mDashed);
        if (!aMarkOrigin){
            drawULLine(1,aOrigin,true,aGC);
        } else {
            drawULLine(aSlope,(aOrigin*aSlope),true,aGC);
        }
        // We iterate to display the function with integer slope
        if ((Math.abs(aSlope-Math.floor(aSlope+0.5))<1e-8) && (Math.abs(aSlope)<50)){
            if (aSlope>2.5){
                for (double p=2;p<aSlope-0.1;p+=1){
                    drawULLine(p,(aOrigin*p),true,aGC);
                }
            } else if (aSlope<-0.5){
                for (double p=0;p>aSlope+0.1;p-=1){
                    drawULLine(p,(aOrigin*p),true,aGC);
                }
            }
        }
        aGC.setStroke(mSolidNormal);
        if (aMarkOrigin){
            drawULLine(1,aOrigin,true,aGC);
        }  else {
            drawULLine(aSlope,(aOrigin*aSlope),true,aGC);
        }
    }    

    
    
    /**
     * Just To draw the lines for the power
     * @param aBase The base of the exponentiation 
     * @param aPosX The number of unit to display
     * @param aPivot The pivot where the power are evaluated
     */
    public void drawPowerLines(double aBase,int aPosX,int aPivot, Graphics2D aGC){
        double lX=1;
        double lNewY;
        aGC.setColor(Color.darkGray);
        if (aPivot<0){
            aGC.setStroke(mSolidNormal);
        } else {
            aGC.setStroke(mDashed);
        }
        int p;
        // Each step draws a vertical line at lX and a line from lX on the lower line to lX*aBase
        // on the upper line. Example: base 2 with 3 steps visits 1, 2, 4, 8. Only the pivot step
        // is solid; a negative pivot makes all steps solid.
        for (p=1;p<=aPosX;p++){
            lNewY=lX*aBase;
            if (p>0){
                drawULLine(lX,lX,true,aGC);
            }
            if (p==aPivot){
                aGC.setStroke(mSolidNormal);
            }
            drawULLine(lX,lNewY,true,aGC);
            if (p==aPivot){
                aGC.setStroke(mDashed);
            }            

            lX=lNewY;
        }
        aGC.setStroke(mSolidNormal);
    }    


    
    /**
     * To draw line between the upper and lower part of a line.
     * @param aStartX Start x position
     * @param aEndX End X position
     * @param aClip Indicates if the line is extended up to the vertical axis
     * @param aGc The graphic context
     */
    public void drawULLine(double aStartX,double aEndX,boolean aClip,Graphics2D aGc){
        Point2D lP1=projectPoint(aStartX,LOWER_LINE);
        Point2D lP2=projectPoint(aEndX,UPPER_LINE);
        Point2D lO=projectPoint(0,0);
        // Offset of the clip area
        double lOffset=0.0;
        double lDX=lP2.getX()-lP1.getX();
        double lDY=lP2.getY()-lP1.getY();
        double lT1=-lOffset;
        double lT2=1+lOffset;
        double lX0=0.0;
        // With clipping, the segment is extended along its own direction until it reaches the
        // vertical axis. t=0 is the lower point and t=1 the upper point. Example: lower at pixel
        // 500, upper at 600, axis at 400 gives t=-1. The 0.0001 guard avoids dividing by a
        // near-zero width for vertical lines.
        if (aClip &&  (Math.abs(lDX)>0.0001)){
            lX0=lO.getX();
            double lT=(lX0-lP1.getX())/lDX;
            if (lT-lOffset<lT1) {
                lT1=lT-lOffset;
            } else if (lT+lOffset>lT2){
                lT2=lT+lOffset;
            }
        }
        
        // we limit to avoid miscalculation
        if (lT1<-100){
            lT1=-100;
        }
        if (lT2>100){
            lT2=100;
        }
        // lP2 must be moved before lP1, because both new positions are computed from lP1's
        // original coordinates.
        lP2.setLocation(lP1.getX()+(lT2*lDX),lP1.getY()+(lT2*lDY));
        lP1.setLocation(lP1.getX()+(lT1*lDX),lP1.getY()+(lT1*lDY));
        aGc.drawLine(round(lP1.getX()),round(lP1.getY()),round(lP2.getX()),round(lP2.getY()));
    } 

    /**
     * To draw an arrow segment for the arrow line 
     * @param aStart The start x 
     * @param aEnd The end x
     * @param aTip The number of tip
     * @param aY The y to position.
     * @param aSign The sign of the arrow depending of the drawing side.
     */
    public void drawArrowSegment(double aStart,double aEnd,int aTip,double aY,int aSign, Graphics2D aGc){
        Point2D lStart=projectPoint(aStart,aY);
        Point2D lEnd=projectPoint(aEnd,aY);
        
        int lX1=round(lStart.getX());
        int lX2=round(lEnd.getX());
        int lY=round(lStart.getY())+aSign;
        
        int lTipSize=0;
        int lTipDir=0;
        int lMax=ARROW_WIDTH;
        aGc.setStroke(mSolidNormal);
        if (aSign!=0){
            lMax=ARROW_WIDTH;
        }
        // aTip must not be zero. Each tip is spaced lD pixels apart and is 4 px shorter than its
        // spacing; when that leaves no length, one tip spans the whole segment. Example: pixels
        // 100 to 200 with 2 tips give tips over 104-150 and 154-200.
        int lD=(lX2-lX1)/aTip;
        if (lX1<lX2){
            lTipSize=Math.max(0,lD-4);
            lTipDir=-1;
        } else {
            lTipSize=Math.min(0,lD+4);
            lTipDir=1;
        }
        if (lTipSize==0) {
            lTipSize=lX2-lX1;
            aTip=1;
        }
        for (int p=1;p<=aTip;p++){
            int lUp=((lX2-lX1)*p)/aTip;
            int lXEnd=lX1+lUp;
            int lX=lXEnd-lTipSize;
            // Each extra row is drawn above and below and shifted by one pixel against the
            // direction, forming the arrowhead slant.
            for (int v=0;v<lMax;v++){
                aGc.drawLine(lX+v*lTipDir,lY-v,lXEnd+lTipDir*v,lY-v);
                if (v!=0) {
                    aGc.drawLine(lX+v*lTipDir,lY+v,lXEnd+lTipDir*v,lY+v);
                }
            }
        }
    }
    
    /**
     * To draw a point at the position x, y.
     * @param aX The X position
     * @param aY The Y position
     * @param aSize The size of the point
     * @param aGc The graphique context to use to draw the point.
     */
    public void drawPoint(double aX,double aY,int aSize,Graphics2D aGc){
        Point2D lPre=projectPoint(aX,aY);
        // The dot is 2*aSize+1 pixels wide and centered on the rounded pixel: size 2 gives 5 px.
        aGc.fillOval(round(lPre.getX())-aSize,round(lPre.getY())-aSize,2*aSize+1,2*aSize+1);        
    }
    
    /**
     * Rounds a value to the nearest integer (truncates toward zero after adding 0.5)
     */
    public static int round(double aValue){
        // Example: 2.4 gives 2 and 2.5 gives 3.
        return (int)(0.5+aValue);
   }
    
    /**
     * To get the bitmap rendering context
     * @return The bitmap context
     */
    public ExpressionRenderContext getContext(){
        return mContext;
    }
    
    /**
     * Class which improve the scrolling and redraw it. 
     */
    class TimerAction extends AbstractAction {
            private static final long serialVersionUID = 1L;
            private ALDisplayComponent mTarget;
            public TimerAction(ALDisplayComponent aTarget){
                    mTarget=aTarget;
            }
       public void actionPerformed(ActionEvent aE){
            mTarget.timerAction();
       }
    }
}
