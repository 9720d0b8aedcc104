/*
 * Base for mouse-driven tools on a display. Right-button drags pan the view horizontally and the
 * wheel zooms by halving or doubling the x scale. The pick methods turn a mouse event into an
 * Expression. Most of them first try the manager's label pick, then, only for events on this
 * tool's display, take the interval candidates under the point and filter them by tool bits,
 * domain, variable use or polynomial form. They keep the candidate with the smallest picking
 * distance and return the group leader of the values lying within 1e-08 of it. Subclasses supply
 * paint, and insertToolOutput adds a clone of a result and returns to arrow mode.
 */
package galrozo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.List;

abstract class ALTool extends FilteredMouseListener {

    /**
     * Bit flags meant to be OR-ed together into the renderSet argument of paint;
     * RENDER_ALL_ELEMENTS is 0x7.
     */
    public static final int RENDER_POINTS       = 0x1;
    public static final int RENDER_CURVES       = 0x2;
    public static final int RENDER_SURFACES     = 0x4;
    public static final int RENDER_ALL_ELEMENTS = RENDER_POINTS | RENDER_CURVES | RENDER_SURFACES;
    
    public static final Color UPPER_COLOR  = Color.getHSBColor( 0.666f, 0.6f, 0.7f );
    public static final Color LOWER_COLOR  = Color.getHSBColor( 0.000f, 0.6f, 0.7f );
    public static final Color RESULT_COLOR = Color.getHSBColor( 0.000f, 0.0f, 0.3f );

    ALTool( ALManager m, ALDisplayComponent d ) {
        mManager = m;
        mDisplay = d;
    }
    
    /**
     * Records the press event and the center at drag start, so each later drag step measures from
     * this fixed origin instead of accumulating deltas; the drag handlers rely on this having run
     * first.
     */
    public final void mouseRBeginDragEx( MouseEvent e ) {
        mEvent0 = e;
        mXCenter0 = mManager.getXCenter();
    }
    
    public final void mouseRDragEx( MouseEvent e ) {
        // The pixel offset is divided by the x scale to get a shift in x units: with scale 20, a
        // 40-pixel drag gives diff 2, so a center of 5 becomes 3 and the content follows the
        // pointer.
        double diff = (e.getX() - mEvent0.getX()) / mManager.getXScale();

        mManager.setXCenter( mXCenter0 - diff );
        mManager.repaint( mDisplay );
    }

    public final void mouseREndDragEx( MouseEvent e ) {
        double diff = (e.getX() - mEvent0.getX()) / mManager.getXScale();

        mManager.setXCenter( mXCenter0 - diff );
        mManager.repaint( mDisplay );
    }
    
    public void mouseRClickedEx( MouseEvent e ) {
    }
    
    public void mouseWheelEx( int notches ) {
        double scale = mManager.getXScale();

        // Only the sign matters: positive notch counts halve the scale, while zero or negative
        // counts double it.
        if( notches > 0 )
            mManager.setXScale( scale / 2.0 );
        else
            mManager.setXScale( scale * 2.0 );
        mManager.repaint( mDisplay );
    }
    
    public abstract void paint( ALDisplayComponent d, int renderSet, Graphics2D g );
    
    public Expression pickToolInputValue( MouseEvent e ) {
        return pickValueWithBit( e, 1, false );
    }
    
    public Expression pickToolOutputValue( MouseEvent e ) {
        // Output values are accepted only when picked through their label, never from the display
        // intervals.
        return pickValueWithBit( e, 2, true );
    }
    
    public Expression pickVariable( MouseEvent e ) {
        if( e.getComponent() != mDisplay )
            return null;
        List<Expression> l = mDisplay.pickInterval( e.getPoint() );
        if( l == null )
            return null;
        // Unlike pickValue, there is no label lookup or domain filter here; only variable nodes
        // compete, and ties keep the earlier entry because the comparison is strict.
        Expression winner = null;
        double winningDistance = 0.0;
        for( Expression value : l ) {
            if( value.isVariableNode() ) {
                if( winner == null || value.getPickingDistance() < winningDistance ) {
                    winner = value;
                    winningDistance = value.getPickingDistance();
                }
            }
        }
        return winner;
    }
    
    public Expression pickInteger( MouseEvent e ) {
        if( e.getComponent() != mDisplay )
            return null;
        Expression value = mDisplay.pickInteger( e.getPoint() );
        // Integers outside the working domain, under the current variable values, are rejected as
        // if nothing were picked.
        if( value == null || !value.isInDomain( mManager.getWorkingDomain(), mManager.getVariableValues() ) )
            return null;
        return value;
    }

    public Expression pickValue( MouseEvent e ) {
        Expression ex = mManager.pickValueByLabel( e );
        // A label hit carrying either tool bit is not returned; the search falls through to the
        // display intervals instead.
        if( ex != null && !ex.checkBit( ALSet.TOOL_INPUT_BIT ) && !ex.checkBit( ALSet.TOOL_OUTPUT_BIT ) )
            return ex;
        if( e.getComponent() != mDisplay )
            return null;
        List<Expression> l = mDisplay.pickInterval( e.getPoint() );
        if( l == null )
            return null;
        ALSet.removeIfBit( l, ALSet.TOOL_INPUT_BIT );
        ALSet.removeIfBit( l, ALSet.TOOL_OUTPUT_BIT );
        ALSet.removeIfNotInDomain( l, mManager.getWorkingDomain(), mManager.getVariableValues() );
        Expression winner = null;
        double winningDistance = 0.0;
        for( Expression value : l ) {
            if( winner == null || value.getPickingDistance() < winningDistance ) {
                winner = value;
                winningDistance = value.getPickingDistance();
            }
        }
        if( winner == null )
            return null;
        // Coincident values within 1e-08 of the winner are kept so that one group leader stands
        // for them, which need not be the winner itself.
        ALSet.removeIfNotInInterval( l, winner.getRealValue(), 1e-08 );
        return ALSet.getGroupLeader( l );
    }
    
    /*
     * independentVariable is an instruction to exclude any values that
     * depend on the given variable.
     */
    public Expression pickIndependentValue( MouseEvent e, char independentVariable ) {
        Expression ex = mManager.pickValueByLabel( e );
        // On this label path only variable use is checked; tool bits and domain are filtered only
        // in the interval search below.
        if( ex != null && !ex.usesVariable( independentVariable ) )
            return ex;
        if( e.getComponent() != mDisplay )
            return null;
        List<Expression> l = mDisplay.pickInterval( e.getPoint() );
        if( l == null )
            return null;
        ALSet.removeIfBit( l, ALSet.TOOL_INPUT_BIT );
        ALSet.removeIfBit( l, ALSet.TOOL_OUTPUT_BIT );
        ALSet.removeIfUsesVariable( l, independentVariable );
        ALSet.removeIfNotInDomain( l, mManager.getWorkingDomain(), mManager.getVariableValues() );
        Expression winner = null;
        double winningDistance = 0.0;
        for( Expression value : l ) {
            if( winner == null || value.getPickingDistance() < winningDistance ) {
                winner = value;
                winningDistance = value.getPickingDistance();
            }
        }
        if( winner == null )
            return null;
        ALSet.removeIfNotInInterval( l, winner.getRealValue(), 1e-08 );
        return ALSet.getGroupLeader( l );
    }
    
    public Expression pickPolynomial( MouseEvent e ) {
        Expression ex = mManager.pickValueByLabel( e );
        IntPolynomial p = null;
        
        if( ex != null )
            p = ex.isIntPolynomial();
        
        if( p != null )
            return ex;
        if( e.getComponent() != mDisplay )
            return null;
        List<Expression> l = mDisplay.pickInterval( e.getPoint() );
        if( l == null )
            return null;
        ALSet.removeIfBit( l, ALSet.TOOL_INPUT_BIT );
        ALSet.removeIfBit( l, ALSet.TOOL_OUTPUT_BIT );
        // An index loop is used because elements are removed in place: i advances only when the
        // element is kept, and size shrinks with each removal.
        for( int i = 0, size = l.size(); i < size; ) {
            Expression value = l.get( i );
            if( value.isIntPolynomial() != null )
                i++;
            else {
                l.remove( i );
                size--;
            }
        }
        Expression winner = null;
        double winningDistance = 0.0;
        for( Expression value : l ) {
            if( winner == null || value.getPickingDistance() < winningDistance ) {
                winner = value;
                winningDistance = value.getPickingDistance();
            }
        }
        if( winner == null )
            return null;
        ALSet.removeIfNotInInterval( l, winner.getRealValue(), 1e-08 );
        return ALSet.getGroupLeader( l );
    }
    
    public void processPowerButtonEvent( int color ) {
    }
    
    protected void highlightToolValue( MouseEvent e ) {
        // The order of preference is tool output, then tool input, then any labeled value; if all
        // three fail, nothing is highlighted.
        Expression p = pickToolOutputValue( e );
        if( p == null )
            p = pickToolInputValue( e );
        if( p == null )
            p = mManager.pickValueByLabel( e );
        if( p == null )
            return;
        mManager.getSet().setBit( p, ALSet.HIGHLIGHTED_BIT );
    }
    
    protected void insertToolOutput( Expression e ) {
        // Adds a clone rather than e itself, then repaints and leaves the tool by switching back
        // to arrow mode with a null argument.
        mManager.add( e.clone() );
        mManager.repaint();
        mManager.setInteractionMode( ALManager.InteractionMode.ARROW_MODE, null );
    }

    // When mustBeLabeled is set, only a value picked through its label is accepted.
    private Expression pickValueWithBit( MouseEvent e, int bit, boolean mustBeLabeled ) {
        Expression winner = null;
        Expression ex = mManager.pickValueByLabel( e );
        if( ex != null && ex.checkBit( bit ) )
            return ex;
        // With mustBeLabeled, a failed label pick ends the search here.
        if( mustBeLabeled )
            return null;
        if( e.getComponent() != mDisplay )
            return null;
        List<Expression> l = mDisplay.pickInterval( e.getPoint() );
        if( l == null )
            return null;
        double winningDistance = 0.0;
        for( Expression value : l ) {
            if( !value.checkBit( bit ) )
                continue;
            if( winner == null || value.getPickingDistance() < winningDistance ) {
                winner = value;
                winningDistance = value.getPickingDistance();
            }
        }
        return winner;
    }

    protected ALManager         mManager;
    protected ALDisplayComponent mDisplay;

    /**
     * Drag origin state, written by mouseRBeginDragEx and read by mouseRDragEx and
     * mouseREndDragEx.
     */
    private MouseEvent          mEvent0;
    private double              mXCenter0;

}
