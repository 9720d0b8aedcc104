package galrozo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

//=============================================================
// Subset
//-------------------------------------------------------------
//
// Subset is a class that manages subsets of the real line. A subset
// is composed of a succession of alternating IN intervals and OUT intervals,
// delimited by boundaries. A boundary is an Expression meant to determine
// the value of a global parameter or of an independent variable, and a boolean.
//
// This boolean determines whether the boundary itself is IN or OUT,
// for instance, the inequality x <= 0 will be represented with the
// boundary {(0),true}, and the inequality x < 0 will be represented with
// the boundary {(0),false}.
//
// While a Subset is represented internally as a succession of IN
// and OUT intervals, it can (and usually will) be made of *several* independent
// subsets. For instance, the expression (Infinity<x<=1 or 2<=x<3) makes
// up a subset with three boundaries, and four intervals: the
// interval (infinity<x<1), an IN one; the interval 1-2, 2-3,
// 3-infinity; as becomes noticeable, when one is in this case we call
// those part IN or OUT intervals not intervals, to preserve a useful
// consistency : we consider - Infinity and + Infinity to always be
// OUT, even if they are represented as IN in, for instance, expressions
// of the form Infinty<=x.
//
// In particular note that for a given value of x, there are two
// possible boolean values: either x is by itself a boundary (such as 0)
// by itself, which has a boolean value that is the one it has in the subset,
// or x is "not a boundary", and not listed explicitely and its boolean
// value in the subset is that of the interval it's contained in.
//
// Subset are built from Expressions, and turned into Expression back
// again, under the form of natural expressions. All boundaries
// must evaluate to infinities or finite numerical values.
//
public class Subset {
    //
    // Some constants
    //
    private static final boolean DEBUG = false;

    //
    // A subset is represented as a doubly linked list of
    // intervals, from mFirst to mLast.
    //
    private Interval mFirst;
    /**
     * Invariant: mFirst.min is always the minus infinity boundary and mLast.max the plus infinity
     * one. Each interval's min is the very same Boundary object as the previous interval's max, so
     * a boundary's IN flag is stored once and seen from both sides.
     */
    private Interval mLast;

    //-------------------------------------
    // Boundary ::= (Expression,Boolean)
    //-------------------------------------
    private class Boundary {
        //
        // Public members
        //
        public Expression e;
        public boolean in;

        public Boundary(Expression cst, boolean status) {
            e = cst;
            in = status;
        }

        public String toString() {
            return(e.toString() + ":" + e.getRealValue() + ((in)?":IN":":OUT"));
        }
    }

    //-------------------------------------------------------
    // Interval ::= Boundary * Boundary * Boolean * Interval * Interval
    //-------------------------------------------------------
    private class Interval {
        //
        // Public members
        //
        Boundary  min  = null;
        Boundary  max  = null;
        public boolean in   = false;
        
        Interval  prev = null;
        Interval  next = null;

        //-----------------------------------------
        // Constructor
        //-----------------------------------------
        public Interval() {
            min = null;
            in = false ;
            next = prev = null ;
        }

        //-----------------------------------------------
        // contains
        //-----------------------------------------------
        // Returns true if value is in the interval, side border considerations
        // do not take place here.
        //-----------------------------------------------
        public boolean contains(double value) {
            // Points within 1e-8 of a finite end count as outside, so a cursor on a boundary
            // highlights neither neighbour.
            if (!min.e.isInfinite() && value < min.e.getRealValue() + 1e-8) {
                return false;
            }
            if (!max.e.isInfinite() && value > max.e.getRealValue() - 1e-8) {
                return false;
            }
            return true;
        }
    }

    //-----------------------------------------------------------
    // Subset
    // ----------
    // Builds a subset made of a single interval, IN or OUT.
    //-----------------------------------------------------------
    public Subset(boolean in) {
        //
        // We use this a lot, so keep this bit to build an empty
        // or full subset easily.
        //
        Boundary minBound = new Boundary(Expression.infinity(-1),false);
        // Both infinities start OUT, following the rule that infinities are never part of the
        // subset.
        Boundary maxBound = new Boundary(Expression.infinity(1),false);
        Interval e = new Interval();
        e.min = minBound;
        e.max = maxBound;
        e.in  = in;
        e.next = e.prev = null;
        mFirst = mLast = e;
    }

    //-------------------------------------------------
    // toExpression
    //-------------------------------------------------
    // Build an Expression out of a Subset. The tree 
    // you get will be a bit long since it's possible
    // to have several subsets in the result.
    //-------------------------------------------------
    public Expression toExpression() {
        Interval i = mFirst;
        Boundary minBound = null;
        Boundary maxBound = null;
        ArrayList<Expression> subsets = new ArrayList<Expression>();
        
        /* 
           Subsets are recovered by parsing the subset representation
           and extracting sequences of IN interval together with their
           boundaries. A subset is made of IN intervals, their enclosing
           boundaries, and possibly of isolated IN points {x} lying
           between OUT intervals.
        */
        while (i != null) {
            // sentB holds the max of the current IN interval, so an IN run that ends on an OUT
            // boundary can be closed by that boundary.
            Boundary sentB = null;
            if (i.in) {
                minBound = (minBound != null)?minBound:i.min;
                sentB = i.max;
            } else {
                // An OUT interval closes any pending run before its own max is examined, because
                // that max may start a new run.
                flushSubset(subsets,minBound,maxBound);
                sentB = null;
                minBound = null;
            }
            if (i.max.in) {
                // An IN boundary with no run open can only follow an OUT interval. It starts a run
                // that, if the next interval is OUT, is flushed as the singleton {boundary}.
                if (minBound == null) {
                    minBound  = i.max;
                    maxBound  = null;
                } else {
                    // An IN interval ending on an IN boundary extends the run, so [1,2] followed
                    // by (2,3) gives one set [1,3).
                    maxBound  = i.max;
                }
            } else {
                // The run ends at an OUT max, and that OUT max serves as the open upper end of the
                // emitted interval.
                flushSubset(subsets,minBound,sentB);
                maxBound  = null;
                minBound  =  null;
            }
            i = i.next;
        }

        // Now proceed to building the subset from it's element list :
        if (subsets.isEmpty()) return(Expression.emptySet());
        if (subsets.size() == 1) return(subsets.get(0));
        // compound set
        return(new Expression(Expression.UNION_NODE,subsets));
    }

    //-------------------------------------------------
    // fromExpression
    //-------------------------------------------------
    // Builds a subset from the set of points represented
    // by 'e'. Compound expressions are handled by analyzing
    // their operands and :
    // - compound sets by merging them together
    // - inverted sets by intersecting the subsets built from 
    //   each operands.
    // Bounds that do not evaluate to a number or an infinity
    // leave the subset empty.
    //-------------------------------------------------
    public static Subset fromExpression(Expression e) {
        if (e == null) return(null);
        
        // specific solution
        if (e.hasNodeType(Expression.SUBSET_NODE)) {
            Subset s;
            int variant = e.getNodeVariant();

            // 1. Build a subset :
            s = new Subset(false);

            // 2. Shortcut if trivial case :
            if (variant == Expression.VARIANT_SUBSET_EMPTY) {
                //
                // The empty set.
                //
                return(s);
            }
            if (variant == Expression.VARIANT_SUBSET_SINGLETON) {
                //
                // A single point, no more.
                //
                s.insertBoundary(e.getOp(0),true);
                return(s);
            }

            //
            // Determine which bounds are IN and OUT
            //
            boolean minIn = (variant == Expression.VARIANT_SUBSET_CC_INTERVAL
                             || variant == Expression.VARIANT_SUBSET_CO_INTERVAL);
            boolean maxIn = (variant == Expression.VARIANT_SUBSET_CC_INTERVAL
                             || variant == Expression.VARIANT_SUBSET_OC_INTERVAL);
            
            Expression min = e.getOp(0).clone();
            min.updateValues(null);
            if (!min.isNumerical() && !min.isInfinite()) return(s); // Don't know
            
            Expression max = e.getOp(1).clone();
            max.updateValues(null);
            if (!max.isNumerical() && !max.isInfinite()) return(s); // Don't know too
            
            // insertBoundary skips infinite values, so an infinite side keeps the default OUT
            // infinity boundary and its flag is ignored. If max equals min within 1e-8, the second
            // insertion is skipped as well.
            s.insertBoundary(min,minIn);
            s.insertBoundary(max,maxIn);
            
            //
            // Mark the newly built interval as being IN :
            //
            double zero = (((min.isInfinite())?-1.0e100:min.getRealValue()) + 
                           ((max.isInfinite())?1.0e100:max.getRealValue()))*0.5;
            
            Interval i = s.getInterval(zero);
            // A midpoint on a boundary, as when min equals max, leaves only the boundary with its
            // flag.
            if (i == null) {
                return(s);
            }
            
            i.in = true;

            // 3. Return built interval :
            return(s);

        // compound set
        } else if (e.hasNodeType(Expression.UNION_NODE)) {
            Subset s = new Subset(false);

            // Do an union of every set it's made of.
            for (Expression expr : e.getOps()) {
                s.union(Subset.fromExpression(expr));
            }
            return(s);

        // inverted solution subset
        } else if (e.hasNodeType(Expression.INTER_NODE)) {
            Subset s = new Subset(false);
            
            // Do an intersection of every set it's made of, as the
            // union of their inverses.
            for (Expression expr : e.getOps()) {
                Subset t = Subset.fromExpression(expr);
                // Intersection is built as the complement of the union of complements, starting
                // from the empty set.
                t.invert();
                s.union(t);
            }
            
            // Finally invert the subset.
            s.invert();
            return(s);
        } else {
            return(null);
        }
    }
    
    //-------------------------------------------------
    // updateBoundaries
    //-------------------------------------------------
    // Computes the actual expression for all boundary 
    // values.
    //-------------------------------------------------
    public void updateBoundaries(VariableValues instance) {
        Interval i = mFirst;
        // Each interval's min is the previous one's max, so updating the first min and then every
        // max reaches each boundary exactly once.
        i.min.e.updateValues(instance);
        while (i != null) {
            i.max.e.updateValues(instance);
            i = i.next;
        }
    } 
 
    //---------------------------------------------
    // toString
    //---------------------------------------------
    // This method makes a visual representation 
    // of the subset by stacking boundaries in 
    // natural order with an indicator of their in or out
    // status.
    //---------------------------------------------
    public String toString() {
        Interval i = mFirst;
        // Printed the same way, with the first min followed by each max, so every boundary appears
        // once.
        String str = i.min.toString();
        while (i != null) {
            if (i.in) str += "}--IN--{";
            else str += "}--OUT--{";
            str += i.max.toString();
            i = i.next;
        }
        return(str);
    }

    //-------------------------------------------------
    // parse
    //-------------------------------------------------
    // Create a subset from a string expression.
    //-------------------------------------------------
    public static Subset parse(String str) {
        Expression e = Expression.parse(str);
        if (e == null) return(null);
        else return(Subset.fromExpression(e));
    }

    //-------------------------------------------------------
    // invert
    //-------------------------------------------------------
    // Invert the level of all the Intervals and of their max
    // boundaries. Infinity cannot be negated, so infinite
    // boundaries keep their level.
    //-------------------------------------------------------
    public void invert() {
        Interval i = mFirst;
        while (i != null) {
            i.in = !(i.in);
            // Each finite boundary is the max of exactly one interval, so it is flipped once. The
            // minus infinity min of mFirst is never touched.
            if (!i.max.e.isInfinite()) {
                i.max.in = !(i.max.in);
            }
            i = i.next;
        }        
    }

    //------------------------------------------------------
    // union
    //------------------------------------------------------
    // Updates the current subset so that it includes the argument
    // subset 's'. Cuts and merge  is performed as appropriate.
    //------------------------------------------------------
    public void union(Subset s) {
        //
        // First insert every possible boundary :
        //
        Interval i = s.mFirst;
        Interval j;
        // Step 1 inserts every finite boundary of s, stopping before s.mLast, whose max is plus
        // infinity. Values that are already boundaries here are skipped, so no zero width interval
        // appears. Each new boundary takes the level of the interval it splits, so no point
        // changes membership yet.
        while (i != s.mLast) {
            insertBoundary(i.max.e);
            i = i.next;
        }

        //
        // Then make sure all values have the correct side (in/out) styling,
        // thanks to the value methods :-) First compute values at bounds,
        // which can differ from interval contents for the subset 's'.
        //
        i = mFirst;
        while (i != mLast) {
            // Every boundary of s now also exists here, so ORing with s.getValue at each boundary
            // covers s's isolated points as well.
            boolean val = s.getValue(i.max.e.getRealValue());
            i.max.in |= val;
            i = i.next;
        }
        
        //
        // Force intervals to be coherent with the sum of intervals here - we propagate
        // the union rule to every intervals, since every subset doesn't know anything
        // about the other ones.
        // 
        i = mFirst;
        j = s.mFirst;
        // Step 3 walks both lists together. Boundaries of this subset lying strictly inside j get
        // j's level, and the interval ending at j.max gets j's level and j.max's flag. The last j,
        // which is unbounded above, ORs its level into every remaining interval.
        while (j != null) {
            while (i != null) {
                i.in |= j.in;
                if (j == s.mLast) {
                    i = i.next;
                } else {
                    double value = i.max.e.getRealValue();
                    // Reaching j.max within 1e-8 always finds the matching boundary, which step 1
                    // inserted.
                    if (value >= j.max.e.getRealValue() - 1.0e-8) {
                        break;
                    }
                    i.max.in |= j.in;
                    i = i.next;
                }
            }
            // Don't forget the last boundary value :-)
            if (i != null) {
                if (j != s.mLast) {
                    i.max.in |= j.max.in;
                    i = i.next;
                }
            }
            j = j.next;
        }

        //
        // Force merges wherever it's possible to as needed, since
        // the current algorithm might miss some.
        //
        i = mFirst;
        // After a merge i is not advanced, so one interval can absorb several equal neighbours in
        // a row.
        while (i!= null && i.next != null) {
            // Only neighbours whose levels and shared boundary all agree can merge without
            // changing membership.
            boolean merge = (i.in && i.next.in && i.max.in);
            if (!merge) {
                merge = (!i.in && !i.next.in && !i.max.in);
                if (!merge) {
                    i = i.next;
                    continue;
                }
            }
            mergeWithNext(i);
        }
    }

    //--------------------------------------------
    // isBoundary
    //--------------------------------------------    
    // Returns true if 'value' is infinite or is one of
    // the boundaries of the subset, up to a small tolerance.
    //--------------------------------------------    
    public boolean isBoundary(Expression e) {
        if (e.isInfinite()) return(true);
        if (!e.isNumerical()) return(false);
        else return(isBoundary(e.getRealValue()));
    }

    //--------------------------------------------
    // isBoundary
    //--------------------------------------------    
    public boolean isBoundary(double value) {
        if (Double.isNaN(value)) return(false);
        return(getInterval(value) == null);
    }

    //----------------------------------------------------
    // invertInterval
    //----------------------------------------------------
    // Invert the value of an entire interval of the real
    // line.
    //----------------------------------------------------
    public boolean invertInterval(Expression e) {
        if (e.isInfinite()) return(false);
        if (!e.isNumerical()) return(false);
        Interval i = getInterval(e.getRealValue());
        if (i == null) return(false);
        // Only the interval level changes. Its end boundaries keep their flags, and equal
        // neighbours are not merged.
        i.in = !(i.in);
        return(true);
    }

    //----------------------------------------------------
    // invertInterval
    //----------------------------------------------------
    // Invert the value of an entire interval of the real
    // line.
    //----------------------------------------------------
    public boolean invertInterval(double value) {
        if (Double.isNaN(value)) return(false);
        Interval i = getInterval(value);
        if (i == null) return(false);
        i.in = !(i.in);
        return(true);
    }

    //--------------------------------------------
    // insertBoundary
    //--------------------------------------------
    public void insertBoundary(Expression min,boolean in) {
        Expression e = min.clone();
        e.updateValues(null);
        if (e.isInfinite()) return;
        if (!e.isNumerical()) return;
        
        // A value already on a boundary, within 1e-8, is ignored, and the flag given here is not
        // applied to the existing boundary.
        Interval i = getInterval(e.getRealValue());
        if (i == null) return;
        
        Interval j = new Interval();
        Boundary fusion = new Boundary(e,in);
        // i keeps the left part and j takes the right part. The single new Boundary becomes both
        // i.max and j.min.
        j.max  = i.max;
        j.min  = fusion;
        i.max  = fusion;
        j.next = i.next;
        if (j.next != null) j.next.prev = j;
        j.prev = i;
        i.next = j;
        if (i == mLast) mLast = j;
        
        //
        // Fill new interval between fusion and i,max with
        // level of i.
        //
        j.in = i.in;
    }
    

    //--------------------------------------------
    // insertBoundary
    //--------------------------------------------
    public void insertBoundary(Expression min) {
        // Same as insertBoundary(min,in), the new boundary
        // taking the level of the interval it splits:
        Expression e = min.clone();
        e.updateValues(null);
        if (e.isInfinite()) return;
        if (!e.isNumerical()) return;

        Interval i = getInterval(e.getRealValue());
        if (i == null) return;

        Interval j = new Interval();
        // The new boundary takes the level of the interval it splits.
        Boundary fusion = new Boundary(e,i.in);
        j.max  = i.max;
        j.min  = fusion;
        i.max  = fusion;
        j.next = i.next;
        if (j.next != null) j.next.prev = j;
        j.prev = i;
        i.next = j;
        if (i == mLast) mLast = j;

        //
        // Fill new interval between fusion and i,max with
        // level of i.
        //
        j.in = i.in;
    }
    
    //---------------------------------------------
    // getValue
    //---------------------------------------------
    // Returns the value of a particular point : true
    // if in, if false otherwise.
    //---------------------------------------------
    public boolean getValue(double value) {
        if (Double.isNaN(value)) return(false);
        // The boundary is checked first because getInterval returns null on a boundary, and the
        // boundary flag may differ from both neighbouring intervals.
        Interval i = getBoundary(value);
        
        if (i != null) return(i.max.in);
        else {
            Interval j = getInterval(value);
            if (j != null) return(j.in);
            else return(false);
        }
    }

    //---------------------------------------------
    // invertBoundary
    //---------------------------------------------
    // Invert the value of a boundary, that is decide
    // if the bound is part of the subset represented.
    //---------------------------------------------
    public void invertBoundary(double value) {
        if (Double.isNaN(value)) return;
        Interval i = getBoundary(value);
        if (i == null) return;
        i.max.in = !(i.max.in);
    }

    //---------------------------------------------
    // setBoundary
    //---------------------------------------------
    // Set the value of a boundary
    //---------------------------------------------
    public void setBoundary(double value, boolean in) {
        if (Double.isNaN(value)) return;
        Interval i = getBoundary(value);
        if (i == null) return;
        i.max.in = in;
        
    }

    //---------------------------------------------
    // canRemoveBoundary
    //---------------------------------------------
    // Returns true if a particular point can be removed
    // from a subset.
    //---------------------------------------------
    public boolean canRemoveBoundary(double value) {
        Interval i = getBoundary(value);
        if (i == null) return(false);
        
        // A boundary can go when it has the same level as
        // the intervals on both of its sides :
        boolean ok = (i.in && i.next.in && i.max.in);
        // getBoundary never returns the last interval, so i.next exists.
        if (!ok) {
            ok = (!i.in && !i.next.in && !i.max.in);
        }
        
        return(ok);
    }

    //---------------------------------------------
    // canRemoveBoundary
    //---------------------------------------------
    // An Expression-based version of canRemoveBoundary.
    //---------------------------------------------
    public boolean canRemoveBoundary(Expression e) {
        return(canRemoveBoundary(e.getRealValue()));
    }

    //---------------------------------------------
    // removeBoundary
    //---------------------------------------------
    // Removes a point from a set if possible. If not
    // the subset will stay unchanged, but no criterion
    // for testing success/failure of the operation is
    // provided.
    //---------------------------------------------
    public void removeBoundary(double value) {
        Interval i = getBoundary(value);
        if (i == null) return;
        
        // A boundary can go when it has the same level as
        // the intervals on both of its sides :
        boolean ok = (i.in && i.next.in && i.max.in);
        if (!ok) {
            ok = (!i.in && !i.next.in && !i.max.in);
            // When the levels differ nothing changes, and the caller is not told.
            if (!ok) return;
        }
        mergeWithNext(i);
    }

    //---------------------------------------------
    // removeBoundary
    //---------------------------------------------
    // An Expression-based version of removeBoundary
    //---------------------------------------------
    public void removeBoundary(Expression e) {
        if (e == null) return;
        removeBoundary(e.getRealValue());
    }

    //---------------------------------------------
    // pickBoundary
    //---------------------------------------------
    // pickBoundary gives the value of a boundary in the subset, or 
    // Double.NaN if no boundary was found within the limits of the
    // subset. If several boundaries match, the one that is the closest
    // to 'value' is picked.
    //---------------------------------------------
    public double pickBoundary(double value, double range) {
        Interval i = mFirst;
        double  result   = Double.NaN;
        
        while (i != mLast) {
            // The list is sorted, so once an interval starts past value + range, no later boundary
            // can match.
            if (i.min.e.getRealValue() > value + range) break;
            double bound = i.max.e.getRealValue();
            // Both window ends are excluded. With value 5 and range 1, boundaries 4.5 and 5.3 give
            // 5.3, and 6 is never picked.
            if (bound > value - range && bound < value + range) {
                // Strict < keeps the first one found, so on equal distance the lower boundary
                // wins.
                if (Double.isNaN(result) || (Math.abs(bound - value) < Math.abs(result - value))) {
                    result = bound;
                }
            }
            i = i.next;
        }
        return(result);
    }

    //------------------------------------
    // getBoundary
    //------------------------------------
    // Returns the interval whose max boundary is 'value',
    // or null if there is none or if it is the last interval.
    //------------------------------------
    private Interval getBoundary(double value) {
        if (Double.isNaN(value)) return(null);
        Interval i = mFirst;
        // for some stupid reason, doubles aren't equal fairly randomly :-)
        while (i != null) {
            // Boundaries match within 1e-8, the same tolerance getInterval uses.
            if (Math.abs(i.max.e.getRealValue() - value) < 1.0e-8) break;
            i = i.next;
        }     
        if (i == null) return(null);
        // The plus infinity max of mLast never counts as a boundary, so callers can rely on i.next
        // being non-null.
        if (i.next == null) return(null);
        return(i);
    }
    
    //--------------------------------------------
    // mergeWithNext
    //--------------------------------------------
    // Kill the Interval next in the list starting from 
    // i, and gather the two intervals + their 
    // matching boundary.
    //--------------------------------------------
    private void mergeWithNext(Interval i) {
        if (i == null) return;
        Interval j = i.next;
        if (j == null) return;
        
        // i keeps its own level and absorbs j's range. The boundary between them is dropped, so
        // callers merge only when that boundary, i and j all agree.
        i.next = j.next;
        // Taking over j.max keeps the shared boundary link with the interval that follows.
        i.max = j.max;
        if (mLast == j) mLast = i;
        if (i.next != null)
            i.next.prev = i;
        j.next = j.prev = null;
        j.max = j.min = null;
    }

    //--------------------------------------------
    // render
    //--------------------------------------------
    // 'impact' is set to Double.NaN if no subset IN is currently
    // impacted by the mouse cursor. Else it is set
    // withabsciss value of the cursor.
    //--------------------------------------------
    public void render(ALDisplayComponent c, Graphics2D g, double impact, double criticalPoint) {
        int width = c.getWidth();
        int criticalLevel = (int) c.projectPoint(0,0.5).getY();
        Rectangle2D.Double r;
        
        //
        // Initial setup of the critical level returned by Axis coords
        // given by the ALDisplayComponent's Axis instance 
        //
        c.projectPoint(0,-0.5);
        
        
        //
        // Alloc a pen to draw
        //
        BasicStroke s = new BasicStroke(1);

        //
        // Determine the visible part of the abscissa axis, then
        // paint it.
        //
        double winmin = c.unprojectPoint(new Point(-1,0)).getX();
        // Pixel -1 on the left and pixel width on the right make the visible range cover every
        // column.
        double winmax = c.unprojectPoint(new Point(width,0)).getX();
        double min;
        double max;
        Color supercol;
        float highlightmask;
        int GAP = 12;

        //--------------------------------
        // Before rendering the boundaries
        // we need to render the line at the
        // level of the subset, since it is
        // necessary for boundaries to be
        // above it anyway.
        //--------------------------------
        g.setStroke(s);
        // The band is drawn GAP pixels below the projected level, between lines at criticalLevel-1
        // and criticalLevel+11, matching the 11 pixel rectangle.
        criticalLevel += GAP;
        
        g.setColor(Color.darkGray);
        g.drawLine(0,criticalLevel-1,width,criticalLevel-1);
        g.drawLine(0,criticalLevel+11,width,criticalLevel+11);

        Interval i = mFirst;
        while (i != null) {
            min = winmin;
            max = winmax;
            Expression boundMin = i.min.e;
            // Each interval is clipped to the visible range. Infinite ends use the window edges,
            // so their real values are never projected.
            if (!boundMin.isInfinite()) {
                min = Math.max(min,boundMin.getRealValue());
            }
            Expression boundMax = i.max.e;
            if (!boundMax.isInfinite()) {
                max = Math.min(max,boundMax.getRealValue());
            }
            // Intervals entirely outside the window give min >= max and are not painted.
            if (!(min >= max)) {
                //
                // Make a rect for the interior interval, bounded by two boundaries
                //
                double left = c.projectPoint(min,0).getX();
                double right = c.projectPoint(max,0).getX();
                r = new Rectangle2D.Double(left,criticalLevel,right - left,11);

                //
                // Pick a color for the 'colorized' area of the line
                //
                highlightmask = 0;
                if (!Double.isNaN(impact) && i.contains(impact)) {
                    highlightmask = -0.10989001f;
                }
                if (i.in) supercol = Color.getHSBColor(((float)0.333) + highlightmask, (float)0.3, (float)1.0);
                else supercol = Color.getHSBColor((float)0.0-highlightmask, (float)0.3, (float)1.0);

                g.setColor(supercol);
                g.fill(r);
            }
            i = i.next;
        }

        //--------------------------------------------
        // Render boundaries now, from first to last 
        // using specific colors if necessary
        //--------------------------------------------
        i = mFirst;
        // Boundaries are drawn after all intervals so their markers sit on top, and the loop stops
        // before mLast's plus infinity max.
        while (i != mLast) {
            Expression boundValue = i.max.e;
            if (!boundValue.isInfinite()) {
                double value = boundValue.getRealValue();
                highlightmask = 0;

                if (!Double.isNaN(criticalPoint) && Math.abs(criticalPoint - value) < 1.0e-8) {
                    highlightmask = -0.10989001f;
                }

                // Boundaries use full saturation and intervals 0.3, which keeps markers distinct
                // from the band.
                if (i.max.in) supercol = Color.getHSBColor(((float)0.333) + highlightmask, (float)1.0, (float)1.0);
                else supercol = Color.getHSBColor((float)0.0-highlightmask, (float)1.0, (float)1.0);

                //
                // Clear point location on the axis
                //
                g.setColor(supercol);
                // Adding 0.5 before the cast rounds non-negative pixel positions to the nearest
                // column.
                int a = (int) (0.5 + c.projectPoint(value,0).getX());
                // The marker is 3 pixels wide centred on the column and 17 tall, starting 3 above
                // the band. The 4 by 18 frame drawn next encloses it.
                g.fillRect(a-1,criticalLevel-2-1,3,17);

                //
                // Make a sub-frame to clearly mark boundaries
                //
                g.setColor(Color.darkGray);
                g.drawRect(a-2,criticalLevel-2-2,4,18);
            }
            i = i.next;
        }
    }

    //---------------------------------------
    // Private Method flushSubset
    //---------------------------------------
    // Adds to 'subs' the set delimited by minBound
    // and maxBound: nothing if minBound is null, the
    // singleton {minBound} if maxBound is null, an
    // interval otherwise.
    //---------------------------------------
    private void flushSubset(ArrayList<Expression> subs, Boundary minBound, Boundary maxBound) {
        if (minBound == null) {
            return;
        }
        if (maxBound == null) {
            subs.add(Expression.singleton(minBound.e));
        } else {
            int variant;
            if (minBound.in && maxBound.in) {
                variant = Expression.VARIANT_SUBSET_CC_INTERVAL;
            } else if (minBound.in && !maxBound.in) {
                variant = Expression.VARIANT_SUBSET_CO_INTERVAL;
            } else if (!minBound.in && maxBound.in) {
                variant = Expression.VARIANT_SUBSET_OC_INTERVAL;
            } else {
                variant = Expression.VARIANT_SUBSET_OO_INTERVAL;
            }
            subs.add(Expression.interval(variant,minBound.e,maxBound.e));
        }
    }

    //---------------------------------------
    // Private Method getInterval
    //---------------------------------------
    // Determines the interval that contains
    // value, if any. Return null if value lies
    // on a boundary.
    //---------------------------------------
    private Interval getInterval(double value) {
        // Walks the sorted list, and the loop order decides the result. Reaching interval i means
        // the value was not below the previous max minus 1e-8. Being also below i.min plus 1e-8
        // puts it within 1e-8 of that shared boundary, so null is returned. With boundaries 1 and
        // 2, 1.5 gives the middle interval and 1.000000001 gives null.
        Interval i = mFirst;
        
        while (i != null) {
            // The first interval's min is never tested, so any value below the first finite
            // boundary lands in mFirst.
            if (i != mFirst && value < i.min.e.getRealValue() + 1.0e-8) {
                // value sits on the min boundary of i
                i = null;
                break;
            }
            // Testing i == mLast first means the plus infinity max is never read, and every value
            // past the last finite boundary lands in mLast.
            if (i == mLast || value < i.max.e.getRealValue() - 1.0e-8) break;
            i = i.next;
        }

        return(i);
    }
    
}
