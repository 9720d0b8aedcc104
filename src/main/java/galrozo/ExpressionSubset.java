package galrozo;

import java.io.IOException;
import java.io.Reader;

/**
 * An ExpressionSubset is a quick reference to a specific subset of an Expression.
 * 
 * A subset either references a sub tree (child is set and index is the op index),
 * or a range of ops of a node (index and size). An index below 0 means the whole node.
 */

public class ExpressionSubset {
	
	public Expression root; // set on the top level subset only, null in child subsets
	
	public ExpressionSubset child;		// if != null, this subset is a sub tree reference
	public int index;					// the subset index

	public int size;					// the subset size

	public ExpressionSubset() {
		root = null;
		child = null;
		index = -1;
		size = 0;
	}

	/**
	 * Leaves root unchanged.
	 */
	public void set(ExpressionSubset c, int i, int s) {
		child = c;
		index = i;
		size = s;
	}

	/**
	 * Returns null for child subsets, since only the top level has a root.
	 */
	public ExpressionRenderBox	getBox() {

		if (root == null)
			return null;

		return root.getSubsetBox(this);
	}

	public Expression getExpression() {

		if (root == null)
			return null;

		return root.getSubsetExpression(this);
	}

	/**
	 * Merge a and b into a common subset. returns null if not possible. The
	 * result has the same root as a and b. if one of the two is the whole
	 * node, so is the result.
	 */
	public static ExpressionSubset merge(ExpressionSubset a, ExpressionSubset b) {
		// some checks
		if (a == null || b == null)
			return null;

		// Roots are compared by identity; subsets without a root cannot be merged.
		if (a.root != b.root || a.root == null)
			return null;

		// The helper leaves root null at every level, so only the top result gets it.
		ExpressionSubset ret = merge(a.root, a, b);
		if (ret != null)
			ret.root = a.root;

		return ret;
	}

	/**
	 * Merge a and b into a common subset. returns null if not possible. this is
	 * a helper for merge(a,b).
	 */
	private static ExpressionSubset merge(Expression expr, ExpressionSubset a, ExpressionSubset b) {
		if (a == null || b == null)
			return null;

		int min, max;

		ExpressionSubset ret = new ExpressionSubset();
		ret.set(null, -1, 0);

		// special case : both a and b are sub trees reference sharing the same
		// index
		if (a.child != null && b.child != null && a.index == b.index) {
			// keeps on with sub expr
			Expression op = expr.getOps().get(a.index);
			// Both subsets point into the same op, so the merge continues inside it.
			ret.set(null, a.index, 0);
			ret.child = merge(op, a.child, b.child);
			return ret;
		}

		// one of them is the whole node
		if (a.child == null && a.index < 0)
			return ret;
		if (b.child == null && b.index < 0)
			return ret;

		if (a.child != null) {
			// sub tree reference
			min = max = a.index;
		} else {
			// op range
			min = a.index;
			// A range covers index..index+size-1; index 2 with size 3 covers ops 2 to 4.
			max = a.index + a.size - 1;
		}

		int bmin, bmax;
		if (b.child != null) {
			// sub tree reference
			bmin = bmax = b.index;
		} else {
			// op range
			bmin = b.index;
			bmax = b.index + b.size - 1;
		}

		// The result also spans any gap; ranges 1..2 and 5..5 give 1..5. A sub tree merged with
		// anything else becomes a plain range, and its child is dropped.
		min = Math.min(min, bmin);
		max = Math.max(max, bmax);

		// in these node types, an inverted op at the start of the range
		// also pulls in the preceding ops
		ret.index = min;
		
		int nt = expr.getNodeType();
		if (nt == 12 || nt == 11) {
			// Stops at 0, so the index never goes negative. With ops 2 and 3 inverted and min 3,
			// the index ends at 1.
			while (	ret.index > 0 && 
					expr.getOps().get(ret.index).isInverted())
				ret.index --;
		}

		ret.size = 1 + max - ret.index;

		// a range covering all ops is the whole node
		if (ret.size >= expr.getOps().size()) {
			ret.index = -1;
			ret.size = 0;
		}

		return ret;
	}

	// debug
	public String toString() {
		String ret = "";
		if (child != null) {
			ret += ".";
			ret += Integer.toString(index);
			ret += child.toString();
		} else {
			ret += ":";
			if (index < 0 )
				ret += "*";
			else
				ret += Integer.toString(index) + 
					   "." + Integer.toString(size);
		}
		return ret;
	}
	
	/**
	 * Returns null on a null expression, a negative index or malformed text. The reader must
	 * support mark and reset.
	 */
	public static ExpressionSubset parse(Reader r, Expression e) 
		throws IOException 
	{
		if (e == null)
			return null;
		
		ExpressionSubset ss = new ExpressionSubset();
		ss.root = e;
		ss.child = null;
		ss.index = -1;
		ss.size = -1;
		
		r.mark(1);
		int c = r.read();
		if( c == '.' ) {
			// next level is a subtree...
			int index = (int) Utils.parseLong(r);
			if (index < 0)
				return null;		

			Expression subExpr = e.getOp(index);
			ExpressionSubset child = ExpressionSubset.parse(r, subExpr);
			if (child == null)
				return null;

			// Only the top-level subset keeps root.
			child.root = null;
			ss.child = child;
			ss.index = index;
			return ss;
		}
		
		if (c != ':' ) {
			r.reset();
			return null;
		}
				
		// check if this is a full tree
		r.mark(1);
		c = r.read();
		if (c == '*') {
			// yes
			return ss;
		}
		r.reset();
		
		// the terminal case
		ss.index = (int) Utils.parseLong(r);
		c = r.read();
		if ( c != '.')
			return null;
		
		ss.size = (int) Utils.parseLong(r);
		return ss;
	}
}
