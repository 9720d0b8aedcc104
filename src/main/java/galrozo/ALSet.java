package galrozo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/// ALSet is the ordered set of expressions, sorted by the real
/// values they take for the current values of the variables.

public class ALSet
{

    /// Generic marker bit.
    public static final int MARKED_BIT = 0;
    /// The expression is an input of a tool.
    public static final int TOOL_INPUT_BIT = 1;
    /// The expression is an output of a tool.
    public static final int TOOL_OUTPUT_BIT = 2;
    public static final int NODISPLAY_LOWER_BIT = 3;
    public static final int NODISPLAY_UPPER_BIT = 4;
    /// The expression is tracked.
    public static final int TRACKED_BIT = 5;
    /// The expression is highlighted.
    public static final int HIGHLIGHTED_BIT = 6;
    /// The expression has a post-it note.
    public static final int POSTIT_BIT = 7;
    /// The expression is a "group leader".
    public static final int DISPLAY_BIT = 8;
    /// The expression is hidden (e.g. an associated set).
    public static final int HIDDEN_BIT = 9;
    /// The expression should be displayed as a line.
    public static final int DISPLAY_LINES_BIT = 10;
    /// The expression has an associated graph.
    public static final int GRAPHED_BIT = 11;

    /**
     * Size of mBitTable, so any new bit needs an index below it. setBit ignores bits outside
     * 0..NBITS-1.
     */
    public static final int NBITS = 12;


    // The values in the set, sorted in ascending order. The set
    // also holds a number of integer expressions that are not
    // obtained from real intervals.
    private ArrayList<Expression> mValues;
    // The expressions in the set, in insertion order.
    private ArrayList<Expression> mHistory;
    // Current values of all variables.
    private VariableValues mVariableValues;

    // When the set is modified, the created/updated expressions get
    // stamped with the current time. A clock simulates time.
    private long mTimestamp;

    // HashSets for each bit (see above).
    private HashSet[] mBitTable;

    // mSetFromBoolean associates boolean expressions with the set
    // expressions associated to them.
    private HashMap<Expression, Expression> mSetFromBoolean;



    public ALSet()
    {
        // Initialize all expression lists.
        mValues = new ArrayList<Expression>();
        mHistory = new ArrayList<Expression>();
        mVariableValues = new VariableValues();

        // Bit table.
        mBitTable = new HashSet[NBITS];
        for (int i = 0; i < NBITS; i++)
            mBitTable[i] = new HashSet();

        mTimestamp = 0;

        // Boolean to set associations.
        mSetFromBoolean = new HashMap<Expression, Expression>();

        // Initial values of the variables.
        for (char c = 'a'; c <= 'z'; c++)
            mVariableValues.setValue(c, Expression.integer(0), NODISPLAY_LOWER_BIT);
        // Every variable from 'a' to 'z' starts at 0. Then x and y are given 23/10 and 7/10.
        mVariableValues.setValue('x', Expression.rational(23, 10), NODISPLAY_LOWER_BIT);
        mVariableValues.setValue('y', Expression.rational( 7, 10), NODISPLAY_LOWER_BIT);
    }


    /// Clear the set.
    public synchronized void clear()
    {
        // It's easier this way, though we could clear all lists manually..
        while (!mValues.isEmpty())
            remove(mValues.get(0));
        // Each remove also clears bit tables and associated sets, so this loop shrinks mValues
        // until it is empty.
        mSetFromBoolean.clear();
    }


    /// Check if an equal expression is in the history.
    public synchronized boolean contains(Expression e)
    {
        // Matches by Expression.areEqual, not identity. It searches mHistory, which also holds the
        // integers made by updateIntegers.
        if (e == null) { return false; }
        for (Expression e2 : mHistory)
            if (Expression.areEqual(e2, e))
                return true;
        return false;
    }


    /// Add an expression to the set.
    public synchronized void add(Expression expr)
    {
        // Integer expressions are not added; they are created
        // by updateIntegers from the values in the set.
        if (expr.isIntegerNode())
            return;

        ++mTimestamp;
        // Compute the values of the expression.
        expr.updateValues(mVariableValues);

        // Lose all previous bits & timestamps.
        expr.mBits = 0;
        // mBits is reset to 0, so bits set before adding are lost and must be set afterwards (see
        // getAssociatedSet). Each add gets a new, larger timestamp, which getGroupLeader uses to
        // pick the most recent.
        expr.mTimestamp = mTimestamp;

        mValues.add(expr);
        // Add to history as well. We don't care to keep them sorted.
        mHistory.add(mHistory.size(), expr);
        // Sort.
        Collections.sort(mValues, new Expression.ExpressionCmp());

        // Create integer expressions if possible.
        updateIntegers(null);
    }


    /// Remove an expression from the set.
    public synchronized void remove(Expression expr)
    {
        // An associated set is removed through its boolean.
        Expression b = getBooleanFromAssociatedSet(expr);
        // An associated set goes through clearAssociatedSet, which drops the mapping and calls
        // remove again. The second call finds no boolean and takes the plain path.
        if (b != null)
        {
            clearAssociatedSet(b);
            return;
        }

        // Remove the expression in all tables,
        // so that we keep everything consistent.
        for (int i = 0; i < NBITS; i++)
            if (expr.checkBit(i))
                mBitTable[i].remove(expr);
        // Bit tables were cleaned only for bits set in mBits, which setBit keeps in step with the
        // tables.
        mValues.remove(expr);
        mHistory.remove(expr);

        // Remove the set associated to that expression, if any.
        if (mSetFromBoolean.containsKey(expr))
        {
            Expression s = mSetFromBoolean.get(expr);
            // The mapping is dropped before the recursive remove, so the set is removed on the
            // plain path. Removing a boolean therefore removes its hidden set too.
            mSetFromBoolean.remove(expr);
            remove(s);
        }
    }


    /// Set expression to to toByExpr, then update
    /// its values and sort the set again.
    public synchronized void update(Expression to, Expression toByExpr)
    {
        if (to == toByExpr)
            return;

        // setTo changes the expression in place, so it keeps its bits, timestamp, history entry
        // and any boolean mapping. Only its values and sort position change.
        to.setTo(toByExpr);
        to.updateValues(mVariableValues);
        // Sort again.
        Collections.sort(mValues, new Expression.ExpressionCmp());

        // Update integers.
        updateIntegers(null);
    }


    /// Set the value of a variable.
    public synchronized void setVariableValue(char c, Expression e, int bits)
    {
        // 0 means no variable, as getSingleVariable returns; such calls are ignored.
        if (c == 0) { return; }
        mVariableValues.setValue(c, e, bits);
        updateValues();
    }


    /// Get the value of a variable.
    public Expression getVariableValue(char c)
    {
        if (c == 0) { return null; }
        return mVariableValues.getValue(c);
    }


    /// Get the current set of variable values.
    public VariableValues getVariableValues()
    {
        return mVariableValues;
    }


    /// Get the expression corresponding to the given variable,
    /// or null if it doesn't exist.
    public synchronized Expression getVariable(char c)
    {
        if (c == 0) { return null; }
        for (Expression e : mValues)
            if (e.isVariableNode() && e.getVariable() == c)
                return e;
        return null;
    }


    /// Apply domain constraints on the set.
    /// Returns true if modified.
    public synchronized boolean applyDomainConstraints(int domain)
    {
        // Values are re-evaluated only if a constraint changed a variable.
        boolean modified = mVariableValues.applyDomainConstraints(domain);
        if (modified)
            updateValues();
        return modified;
    }


    /// Pick the numerical values within radius of center, in ascending
    /// order. The picking distance of each picked value is set from center.
    public synchronized List<Expression> pickInterval(double center, double radius)
    {
        ArrayList<Expression> list = new ArrayList<Expression>();
        if (mValues.isEmpty()) { return list; }

        // The elements in the interval are strictly between
        // ilower and iupper.
        int ilower = getLowerBound(center - radius);
        // The bounds are exclusive indices, but they hold the last value below min and the first
        // above max, so values exactly at center - radius or center + radius are picked. Example:
        // values 1,2,3,4 with center 2.5 and radius 1 give bounds 0 and 3 and pick 2 and 3. With
        // no numerical value both bounds are -1 and nothing is picked.
        int iupper = getUpperBound(center + radius);

        list.ensureCapacity(iupper - ilower);

        for (int i = ilower + 1; i < iupper; i++)
        {
            // Get an element but ignore NaN.
            Expression e = mValues.get(i);
            if (!Double.isNaN(e.getRealValue()) && e.isNumerical())
            {
                // The picking distance is stored on the shared expression and is overwritten by
                // the next pick.
                e.setPickingDistance(center);
                list.add(e);
            }
        }

        return list;
    }


    /// pickInterval taking the bounds of the interval.
    public synchronized List<Expression> pickIntervalMinMax(double min, double max)
    {
        // center - radius and center + radius give back min and max, e.g. 1 and 3 give center 2
        // and radius 1.
        return pickInterval(0.5 * (max + min), 0.5 * (max - min));
    }


    /// Get a copy of the values in the set.
    public synchronized List<Expression> getValues()
    {
        // A shallow copy: callers can iterate without the lock, but the expressions are shared.
        ArrayList<Expression> copy = new ArrayList<Expression>();
        copy.addAll(mValues);
        return copy;
    }


    /// Get a copy of the history of the set.
    public synchronized List<Expression> getHistory()
    {
        ArrayList<Expression> copy = new ArrayList<Expression>();
        copy.addAll(mHistory);
        return copy;
    }


    /// Set a bit.
    public void setBit(Expression expr, int bit)
    {
        setBit(expr, bit, true);
    }


    /// Clear a bit.
    public void clearBit(Expression expr, int bit)
    {
        setBit(expr, bit, false);
    }


    /// Check a bit.
    public boolean checkBit(Expression expr, int bit)
    {
        return expr.checkBit(bit);
    }


    /// Update the bits.
    public synchronized void setBit(Expression expr, int bit, boolean value)
    {
        if (            bit < 0) { return; }
        if (NBITS <=    bit    ) { return; }

        // Return if nothing changed.
        int mask = 1 << bit;
        // An unchanged bit needs no table update. The mask for bit 6 is 64.
        if (value == ((expr.mBits & mask) != 0))
            return;
        else if (value)
            expr.mBits |= mask;
        else
            expr.mBits &= ~mask;
        // Insert/remove from the bit table.
        HashSet table = getBitTable(bit);
        if (value)  table.add(expr);
        else        table.remove(expr);
    }


    /// Clear the given bit on all expressions.
    public synchronized void clearBit(int bit)
    {
        HashSet table = getBitTable(bit);
        // The table is copied because iterating a HashSet while setBit removes from it throws
        // ConcurrentModificationException.
        ArrayList list = new ArrayList();
        // Use a temporary list because table is modified during clearBit.
        list.addAll(table);

        for (Object obj : list)
        {
            Expression e = (Expression) obj;
            setBit(e, bit, false);
        }
    }


    /// Remove all elements with the given bit.
    public synchronized void removeIfBit(int bit)
    {
        HashSet table = getBitTable(bit);
        ArrayList list = new ArrayList();
        // Use a temporary list because table is modified during remove.
        list.addAll(table);

        for (Object obj : list)
        {
            Expression e = (Expression) obj;
            remove(e);
        }

        // The removed values may have been the only ones rounding to some integer.
        if (!list.isEmpty())
            updateIntegers(null);
    }


    /// Get a list of all expressions with the given bit.
    public synchronized List<Expression> getIfBit(int bit)
    {
        HashSet table = getBitTable(bit);
        // Order follows the HashSet, not the sorted values.
        ArrayList list = new ArrayList();
        // Return a copy of the table.
        list.addAll(table);
        return list;
    }


    /// Set the given expression as unique display element among
    /// all its equivalence class.
    public synchronized void setGroupLeader(Expression expr)
    {
        int bit = DISPLAY_BIT;

        // Uses the same 1e-8 tolerance as getGroupLeader, so both see the same equivalence class.
        // If nothing is picked, no bit changes.
        double tol = 1e-8;
        List<Expression> list = pickInterval(expr.getRealValue(), tol);
        if (list == null || list.isEmpty()) { return; }

        for (Expression e : list)
            setBit(e, bit, expr == e);
    }


    /// Get the "group leader" among the expressions equal to expr.
    public Expression getGroupLeader(Expression expr)
    {
        double tol = 1e-8;
        List<Expression> list = pickInterval(expr.getRealValue(), tol);
        if (list == null || list.isEmpty()) { return null; }
        return getGroupLeader(list);
    }


    /// Remove from the list all elements with the given bit.
    public static void removeIfBit(List<Expression> list, int bit)
    {
        int n = list.size();
        int i = 0;
        while (i < n)
        {
            // Removes by index and shrinks n instead of advancing i, so the element after a
            // removal is not skipped. The caller's list is changed.
            if (list.get(i).checkBit(bit))
                { list.remove(i); --n; }
            else
                i++;
        }
    }


    /// Remove all elements in the given list that use the given variable.
    public static void removeIfUsesVariable(List<Expression> list, char variable)
    {
        int n = list.size();
        int i = 0;
        while (i < n)
        {
            if (list.get(i).usesVariable(variable))
                { list.remove(i); --n; }
            else
                i++;
        }
    }


    /// Remove all elements whose value is not strictly
    /// between center - radius and center + radius.
    public static void removeIfNotInInterval(List<Expression> list, double center, double radius)
    {
        int n = list.size();

        int i = 0;
        double lo = center - radius;
        double hi = center + radius;

        while (i < n)
        {
            double h = list.get(i).getRealValue();
            // Strict bounds, unlike pickInterval. NaN values fail both tests and are removed.
            if (h > lo && h < hi)
                i++;
            else
                { list.remove(i); --n; }
        }
    }


    /// Remove elements not in the given domain.
    public static void removeIfNotInDomain(List<Expression> list,
        int domain, VariableValues vals)
    {
        int n = list.size();
        int i = 0;
        while (i < n)
        {
            if (list.get(i).isInDomain(domain, vals))
                i++;
            else
                { list.remove(i); --n; }
        }
    }


    /// Get the "group leader" among all the given expressions.
    /// This is the most recent expression having the DISPLAY_BIT set,
    /// or the most recent expression if none has it.
    public static Expression getGroupLeader(List<Expression> list)
    {
        if (list == null || list.isEmpty()) { return null; }
        Expression lastExpr = null;
        boolean lastExprHasDisplayBit = false;

        // Once an expression with the display bit is found,
        // only expressions with that bit are considered.
        for (Expression item : list)
        {
            if (item.checkBit(DISPLAY_BIT))
            {
                if (!lastExprHasDisplayBit)
                    { lastExpr = null; lastExprHasDisplayBit = true; }
                // A tie in timestamp keeps the earlier item. The first display-bit item resets the
                // candidate, so a display-bit item wins over any more recent item without the bit.
                if (lastExpr == null) { lastExpr = item; }
                else if (lastExpr.mTimestamp < item.mTimestamp) { lastExpr = item; }
            }
            else if (!lastExprHasDisplayBit)
            {
                if (lastExpr == null) { lastExpr = item; }
                else if (lastExpr.mTimestamp < item.mTimestamp) { lastExpr = item; }
            }
        }

        return lastExpr;
    }


    /// Return the set expression associated to the given boolean expression.
    /// If there is none and makeIfNeeded is true, create an empty one
    /// over the boolean's single variable, when possible.
    public synchronized Expression getAssociatedSet(
        Expression boolExpr, boolean makeIfNeeded)
    {
        if (mSetFromBoolean.containsKey(boolExpr))
        {
            return mSetFromBoolean.get(boolExpr);
        }
        else if (!makeIfNeeded)
        {
            return null;
        }
        else if (!boolExpr.hasType(Expression.BOOLEAN_TYPE_BIT))
        {
            return null;
        }
        else if (boolExpr.hasNodeType(Expression.INSET_NODE))
        {
            return null;
        }
        else if (!mValues.contains(boolExpr))
        {
            // Cannot associate a boolean that doesn't exist in the set.
            return null;
        }
        else
        {
            // Create the set from the boolean expression if possible.
            char var = boolExpr.getSingleVariable();
            // No set is made when getSingleVariable gives 0.
            if (var == 0) { return null; }

            Expression setExpr = Expression.inSet(
                Expression.variable(var),
                Expression.emptySet());
            // add clears mBits, so HIDDEN_BIT must be set after it. The hidden set is then skipped
            // by updateIntegers.
            add(setExpr);
            setBit(setExpr, HIDDEN_BIT);
            mSetFromBoolean.put(boolExpr, setExpr);
            return setExpr;
        }
    }


    /// Remove the associated set of a given boolean expression.
    /// Does not throw if there is no associated set.
    public synchronized void clearAssociatedSet(Expression boolExpr)
    {
        if (!mSetFromBoolean.containsKey(boolExpr))
            return;

        // The mapping is removed first so that remove(setExpr) takes the plain path instead of
        // coming back here.
        Expression setExpr = mSetFromBoolean.get(boolExpr);
        mSetFromBoolean.remove(boolExpr);
        remove(setExpr);
    }


    /// Refer an existing set expression to a boolean expression.
    public synchronized void associateSet(
        Expression boolExpr, Expression setExpr)
    {
        if (!boolExpr.hasType(Expression.BOOLEAN_TYPE_BIT))
            return;
        else if (boolExpr.hasNodeType(Expression.INSET_NODE))
            return;
        else if (!mValues.contains(boolExpr))
            return;

        // The set must be over the boolean's single variable.
        char boolVar = boolExpr.getSingleVariable();
        if (boolVar == 0)
            return;

        // setExpr must have the boolean's variable as its first operand.
        if (boolVar != setExpr.getOp(0).getVariable())
            return;

        // An existing associated set is changed in place and keeps its identity and bits. setExpr
        // itself is then not added.
        if (mSetFromBoolean.containsKey(boolExpr))
            mSetFromBoolean.get(boolExpr).setTo(setExpr);
        else
        {
            add(setExpr);
            setBit(setExpr, HIDDEN_BIT);
            mSetFromBoolean.put(boolExpr, setExpr);
        }
    }


    /// Check if the given set is associated to a boolean.
    public synchronized boolean isAssociatedSet(Expression setExpr)
    {
        return mSetFromBoolean.containsValue(setExpr);
    }


    /// Return the boolean expression associated to the given set expression.
    public synchronized Expression getBooleanFromAssociatedSet(Expression setExpr)
    {
        Iterator<Expression> iter = mSetFromBoolean.keySet().iterator();
        while (iter.hasNext())
        {
            Expression boolExpr = iter.next();
            Expression setExpr2 = mSetFromBoolean.get(boolExpr);
            // Identity comparison, in a linear scan over all booleans.
            if (setExpr2 == setExpr)
                return boolExpr;
        }
        return null;
    }


    // PRIVATE

    /// Get the index of the last numerical value below min, or -1.
    /// This uses the fact that mValues is sorted.
    private synchronized int getLowerBound(double min)
    {
        int n = mValues.size();

        // Skip the non-numerical values at the start of the list.
        int j = n;
        // Relies on ExpressionCmp placing all non-numerical values before the numerical ones. j
        // ends as the count of numerical values, and n - j as the first numerical index.
        while (j > 0 && !mValues.get(n - j).isNumerical())
            --j;
        if (j <= 0) { return -1; }

        // If everything is too big, exit.
        int ilower = n - j;
        if (mValues.get(ilower).getRealValue() >= min)
            return -1;

        // Binary search.
        int p = 1;
        // p becomes the smallest power of two not below j. Each step keeps the value at ilower
        // below min. Example: values 1,2,3,4,5 with min 3.5 give p 8, and steps of 4, 2 and 1 land
        // on index 2, the value 3.
        while (p < j) { p <<= 1; }

        while (p > 0)
        {
            p >>= 1;
            if (ilower + p < n && mValues.get(ilower + p).getRealValue() < min)
                ilower += p;
        }

        // Robustness check.
        assert(mValues.get(ilower).isNumerical());

        return ilower;
    }


    /// Get the index of the first numerical value above max,
    /// the size of the list if there is none, or -1 if no value is numerical.
    private synchronized int getUpperBound(double max)
    {
        // See above for details.
        int n = mValues.size();
        int j = n;
        while (j > 0 && !mValues.get(n - j).isNumerical())
            --j;
        if (j <= 0) { return -1; }

        // Start from the last index; if everything is small
        // enough, return the size of the list.
        int iupper = n - 1;
        if (mValues.get(iupper).getRealValue() <= max)
            return n;

        int p = 1;
        while (p < j) { p <<= 1; }

        while (p > 0)
        {
            p >>= 1;
            // Mirror of getLowerBound: the value at iupper stays above max, and the index never
            // drops below the first numerical one. Values 1,2,3,4,5 with max 3.5 end at index 3,
            // the value 4.
            if (iupper - p >= n - j && mValues.get(iupper - p).getRealValue() > max)
                iupper -= p;
        }

        // Robustness check.
        assert(mValues.get(iupper).isNumerical());

        return iupper;
    }


    /// Update the values of the expressions in the set when the
    /// variables change, and create new integer expressions if needed.
    private synchronized void updateValues()
    {
        for (Expression e : mValues)
            e.updateValues(mVariableValues);
        // Integers keep their values, so after the variables move some no longer match a real
        // value, and updateIntegers drops them.
        Collections.sort(mValues, new Expression.ExpressionCmp());

        // Create integer expressions if possible.
        updateIntegers(null);
    }


    /// Create integers from the current real values in the set
    /// that are almost integers, except for the value of newIint.
    /// Also remove integers without user-related bits whose
    /// value is no longer taken by a real value.
    public synchronized void updateIntegers(Expression newIint)
    {
        if (newIint != null && !newIint.isIntegerNode())
            newIint = null;

        ArrayList<Expression> addList = new ArrayList<Expression>();
        ArrayList<Expression> removeList = new ArrayList<Expression>();

        double tol = 1e-8;
        double hmax = 1e20;

        long lastInt = 0;
        // Existing integers without tool, highlight or graph bits are queued for removal and
        // survive only if a real value still rounds to them. Hidden values, such as associated
        // sets, never create integers.
        for (Expression ivv : mValues)
        {
            if (ivv.isIntegerNode())
            {
                // Old integer.
                if (        ivv.checkBit(TOOL_INPUT_BIT)
                    ||      ivv.checkBit(TOOL_OUTPUT_BIT)
                    ||      ivv.checkBit(HIGHLIGHTED_BIT)
                    ||      ivv.checkBit(GRAPHED_BIT))
                {
                    // Keep integers carrying user-related bits.
                }
                else
                {
                    removeList.add(ivv);
                }
            }
            else
            {
                // Real number.
                if (ivv.checkBit(HIDDEN_BIT))
                    continue;

                // Check if the real value corresponds to an integer
                // value, then if that integer wasn't just created.
                double v = ivv.getRealValue();
                if (Double.isInfinite(v) || Double.isNaN(v) || Math.abs(v) > hmax)
                {
                    continue;
                }

                // Rounds to the nearest integer, with halves going up. 2.999999999 gives 3 and is
                // kept, being within 1e-8. -2.5 gives -2 and is rejected. Values between the long
                // range and 1e20 saturate in the cast and then fail the tolerance test.
                long x = (long) (Math.floor(v + 0.5));
                if (Math.abs(v - x) > tol)
                    // Not close to an integer, not a good candidate.
                    continue;
                else if (newIint != null && newIint.getIntegerValue() == x)
                    // Will constitute the good value anyway
                    // in the algorithm below.
                    continue;

                // mValues is sorted, so equal candidates arrive one after another and collapse
                // into one. The isEmpty test lets a first candidate of 0 through, even though
                // lastInt starts at 0.
                if (addList.isEmpty() || x != lastInt)
                {
                    lastInt = x;
                    Expression newInt = Expression.integer(x);
                    newInt.mBits = 0;
                    // Timestamp 0 makes any added expression more recent than a generated integer
                    // in getGroupLeader.
                    newInt.mTimestamp = 0;
                    newInt.updateValues(mVariableValues);
                    addList.add(newInt);
                }
            }
        }

        // newIint is used instead of a fresh integer of the same value, so the caller's object is
        // the one that ends up in the set.
        if (newIint != null && newIint.isIntegerNode())
        {
            addList.add(newIint);
        }

        // Removal.
        // "Sort" add&remove lists w.r.t. each other
        // to remove each expression that appear both
        // in mValues and addList.
        int n1 = removeList.size();
        int n2 = addList.size();
        // Merge walk that advances the list with the smaller value, so it pairs equal values only
        // where both lists ascend. A paired value is dropped from both lists, so the existing
        // integer survives with its identity, bits and timestamp instead of being replaced.
        for (int i = 0, j = 0; i < n1 && j < n2; )
        {
            long v1 = removeList.get(i).getIntegerValue();
            long v2 = addList.get(j).getIntegerValue();

            if (v1 < v2)
                ++i;
            else if (v2 < v1)
                ++j;
            else
            {
                // We have an equality. Remove both.
                removeList.remove(i);
                --n1;
                addList.remove(j);
                --n2;
            }
        }

        for (Expression rm : removeList)
        {
            remove(rm);
        }

        // Addition.
        if (!addList.isEmpty())
        {
            // Generated integers go into the history too, so contains() also matches them.
            mValues.addAll(addList);
            mHistory.addAll(addList);
            // Sort again..
            Collections.sort(mValues, new Expression.ExpressionCmp());
        }
    }


    private synchronized HashSet getBitTable(int bit)
    {
        // No range check here, unlike setBit: a bit outside 0..NBITS-1 throws
        // ArrayIndexOutOfBoundsException in clearBit(int), removeIfBit and getIfBit.
        return mBitTable[bit];
    }
}
