/*
 * A cursor is a path down an expression tree. Each link holds an index and the link for the next
 * level, and the chain ends at the link whose mChild is null. clone copies the whole chain, and
 * equals compares paths by value.
 */
package galrozo;

public class ExpressionCursor implements Cloneable{
	public static final int NO_CURSOR_POS=0, BEGINNING_CURSOR_POS=1, END_CURSOR_POS=2;
	public static final int NO_CURSOR_SIDE=0, LEFT_CURSOR_SIDE=1, RIGHT_CURSOR_SIDE=2;
	public static final int NO_CURSOR_DIR=0, LEFT_CURSOR_DIR=1, RIGHT_CURSOR_DIR=2, UP_CURSOR_DIR=3, DOWN_CURSOR_DIR=4,
		BEGINNING_CURSOR_DIR=5, END_CURSOR_DIR=6;
	private ExpressionCursor mChild; // on the next child
	private int mIndex; // if mChild==null then on this==on the root of sub tree

	public ExpressionCursor(ExpressionCursor child, int index){
		mChild=child;
		mIndex=index;
	}
	public ExpressionCursor clone(){
		try{
			ExpressionCursor c=(ExpressionCursor)super.clone();
			c.mIndex=this.mIndex;
			// Clones each child link as well, so changing a clone never touches the original
			// chain.
			if(null!=this.mChild) c.mChild=this.mChild.clone();
			else c.mChild=null;
			return c;
		}catch(CloneNotSupportedException ex){ throw new AssertionError(); }
	}
	/**
	 * Two cursors are equal when their indices match at every level and both chains end at the
	 * same depth.
	 */
	public boolean equals(ExpressionCursor c){
		// cloned cursor doesn't have the same identityHashCode
		if(null==c) return false;
		if(c.mIndex!=mIndex) return false;
		if(null!=mChild) return mChild.equals(c.mChild);
		else return null==c.mChild;
	}
	public synchronized ExpressionCursor getChild(){ return mChild; }
	public synchronized int getIndex(){ return mIndex; }
}
