/*
 * Turns mouse, keyboard, focus and menu events into edits of the expression shown by the target
 * display component. Hover highlights a cursor position or operand, a left click places the edit
 * cursor or selects an operand, and a left drag grows a selection from the operand where the drag
 * began to the one under the pointer. Menu commands become the same key codes as typing and all go
 * through processKey, which first tries to replace the selection and otherwise inserts at the
 * cursor. After each successful edit it sets the new cursor, clears the expression bitmap, updates
 * the insert button state and repaints.
 */
package galrozo;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

class EDTool extends FilteredMouseListener
	implements KeyListener, FocusListener, MenuFactory.MenuHandler {
	/**
	 * Component whose expression, cursor, selection and highlights this tool reads and changes;
	 * every handler that changes them ends by repainting it.
	 */
	private EDDisplayComponent mTarget;

	/**
	 * mOP1 is the operand picked when a left drag began and mOP2 the one under the pointer at the
	 * latest drag step; the two are merged into the selection.
	 */
	private ExpressionSubset mOP1, mOP2;
	/**
	 * Ties the drag calls together: a begin is ignored while a drag is running, and drag steps and
	 * ends are ignored unless a begin ran first.
	 */
	private boolean mDragging;

	public EDTool(EDDisplayComponent target){
		mTarget=target;
		mDragging = false;
	}

	/**
	 * A cursor position under the pointer wins over an operand, so the operand highlight is only
	 * set when no cursor is picked.
	 */
	public void mouseHoverEx(MouseEvent e){
		ExpressionCursor c=mTarget.pickCursor(e);
		mTarget.clearHighlighted();
		if(c!=null){
			// Hovering over the current edit cursor highlights nothing.
			if(c.equals(mTarget.getEditCursor())) c=null;
			mTarget.setEditHighlightedCursor(c);
		}else{
			ExpressionSubset s=mTarget.pickOp(e);
			mTarget.setEditHighlighted(s);
		}
		mTarget.repaint();
	}

	public void mouseWheelEx(int d){}

	/**
	 * A click on a cursor position moves the edit cursor and drops the selection; otherwise the
	 * picked operand, possibly null, becomes the selection.
	 */
	public void mouseLClickedEx(MouseEvent e){
		mTarget.requestFocusInWindow();
		ExpressionCursor c=mTarget.pickCursor(e);
		mTarget.clearHighlighted();
		if(c!=null){
			mTarget.setEditCursor(c);
			mTarget.setEditSelected(null);
		}else{
			ExpressionSubset s=mTarget.pickOp(e);
			mTarget.setEditSelected(s);
		}
		mTarget.repaint();
	}
	public void mouseLBeginDragEx(MouseEvent e){
		if(mDragging) return;
		mOP1=mTarget.pickOp(e);
		mDragging=true;
		// Drops any earlier selection before the first merge.
		mTarget.setEditSelected(null);
		// Runs one drag step at once, so the selection covers the start operand even if the
		// pointer does not move again.
		mouseLDragEx(e);
	}
	public void mouseLDragEx(MouseEvent e){
		if(!mDragging) return;
		mOP2=mTarget.pickOp(e);
		ExpressionSubset s=ExpressionSubset.merge(mOP1,mOP2);
		mTarget.setEditSelected(s);
		mTarget.setEditHighlighted(mOP2);
		mTarget.setEditHighlightedCursor(null);
		mTarget.repaint();
	}
	public void mouseLEndDragEx(MouseEvent e){
		if(!mDragging) return;
		mDragging=false;
		// The selection built by the drag is kept; only the highlight is removed.
		mTarget.clearHighlighted();
		mTarget.repaint();
		return;
	}

	public void mouseRClickedEx(MouseEvent e){}
	public void mouseRBeginDragEx(MouseEvent e){}
	public void mouseRDragEx(MouseEvent e){}
	public void mouseREndDragEx(MouseEvent e){}

	/**
	 * Each command becomes the key code a keystroke would give, so menus and keyboard share
	 * processKey. Codes 0x10000 and 0x10001 lie above every char value, so no typed key can
	 * produce the half-open intervals.
	 */
	public void processMenuCommand(MenuFactory.MenuCommand c, int arg){
		mTarget.clearHighlighted();
		switch(c){
		case EDITOR_ADD: processKey('+'); break;
		case EDITOR_SUB: processKey('-'); break;
		case EDITOR_MUL: processKey('*'); break;
		case EDITOR_DIV: processKey('/'); break;
		case EDITOR_POW: processKey('^'); break;
		case EDITOR_PAREN: processKey('('); break;
		case EDITOR_SINGLETON: processKey('{'); break;
		case EDITOR_UNION: processKey('U'); break;
		case EDITOR_INTER: processKey('I'); break;
		case EDITOR_AND: processKey('&'); break;
		case EDITOR_OR: processKey('|'); break;
		case EDITOR_INSET: processKey('#'); break;
		case EDITOR_EMPTY: processKey('O'); break;
		case EDITOR_POSINF: processKey('P'); break;
		case EDITOR_NEGINF: processKey('M'); break;
		case EDITOR_TRUE: processKey('T'); break;
		case EDITOR_FALSE: processKey('F'); break;
		case EDITOR_EQ: processKey('='); break;
		case EDITOR_NE: processKey('!'); break;
		case EDITOR_LT: processKey('<'); break;
		// Less-or-equal is sent as two keys, '<' then '='; greater-or-equal works the same way.
		case EDITOR_LE: processKey('<'); processKey('='); break;
		case EDITOR_GT: processKey('>'); break;
		case EDITOR_GE: processKey('>'); processKey('='); break;
		case EDITOR_INTERVAL_CC: processKey('['); break;
		case EDITOR_INTERVAL_OO: processKey(']'); break;
		case EDITOR_INTERVAL_CO: processKey(0x10000); break;
		case EDITOR_INTERVAL_OC: processKey(0x10001); break;
		}
	}

	/**
	 * Handles keys that produce no character of their own: arrows, Home and End move the cursor,
	 * Backspace and Delete erase, and Enter fires the insert action. Once a direction is set, the
	 * method returns even if nothing changed.
	 */
	public void keyPressed(KeyEvent e){
		mTarget.clearHighlighted();
		ExpressionCursor c=mTarget.getEditCursor();
		Expression x=mTarget.getEditExpression();
		int direction=0;

		int kc=e.getKeyCode();
		if(kc==KeyEvent.VK_LEFT) direction=ExpressionCursor.LEFT_CURSOR_DIR;
		if(kc==KeyEvent.VK_RIGHT) direction=ExpressionCursor.RIGHT_CURSOR_DIR;
		if(kc==KeyEvent.VK_HOME) direction=ExpressionCursor.BEGINNING_CURSOR_DIR;
		if(kc==KeyEvent.VK_END) direction=ExpressionCursor.END_CURSOR_DIR;
		if(direction!=0){
			// A null result means the cursor cannot move that way, and nothing is changed.
			ExpressionCursor c2=x.moveCursor(c,direction);
			if(c2!=null){
				mTarget.setEditCursor(c2);
				x.clearBitmap();
				mTarget.updateInsertButtonState();
				mTarget.repaint();
			}
			return;
		}

		direction=0;
		ExpressionSubset sel=mTarget.getEditSelected();
		// With a selection, Backspace and Delete are skipped here; the typed '\b' or 0x7f then
		// replaces the selection in processKey.
		boolean selected=null!=sel && null!=sel.root;
		if(kc==KeyEvent.VK_BACK_SPACE && !selected) direction=ExpressionCursor.LEFT_CURSOR_DIR;
		if(kc==KeyEvent.VK_DELETE && !selected) direction=ExpressionCursor.RIGHT_CURSOR_DIR;
		if(direction!=0){
			ExpressionCursor c2=null;
			// Tries to erase one character first and, if that fails, the whole neighbouring
			// operand.
			c2=x.eraseChar(c,direction);
			if(c2==null) c2=x.eraseOperand(c,direction);
			if(c2!=null){
				mTarget.setEditCursor(c2);
				x.clearBitmap();
				mTarget.updateInsertButtonState();
				mTarget.repaint();
			}
			return;
		}
		// A dead circumflex is turned into a typed '^' right away, and the event is consumed.
		if(kc==KeyEvent.VK_DEAD_CIRCUMFLEX){ e.setKeyChar('^'); keyTyped(e); e.consume(); return; }
		if(kc==KeyEvent.VK_ENTER){
			mTarget.actionPerformed(new ActionEvent(this,0,"ed.insert"));
			return;
		}
	}

	/**
	 * Every typed character goes to processKey, including control characters such as Escape
	 * (0x1b), Backspace '\b' and Delete 0x7f.
	 */
	public void keyTyped(KeyEvent e){
		mTarget.clearHighlighted();
		int c=e.getKeyChar();
		processKey(c);
	}

	/**
	 * Tries, in order: Escape reset, replacing the selection, inserting a character, inserting a
	 * constant, then inserting an operator. Each successful branch returns, and a code that no
	 * branch accepts leaves everything unchanged.
	 */
	public void processKey(int c){
		Expression op=null;
		ExpressionCursor c2=null;

		ExpressionCursor cursor=mTarget.getEditCursor();
		Expression x=mTarget.getEditExpression();
		ExpressionSubset sel=mTarget.getEditSelected();
		// Without an expression or a cursor, no key has any effect, Escape included.
		if(x==null) return;
		if(cursor==null) return;

		// ESCAPE: reset
		if(c==0x1b){
			// Escape replaces the whole expression with a single '?' variable and puts the cursor
			// at its start.
			Expression a1=Expression.variable('?');
			mTarget.setEditExpression(a1);
			mTarget.setEditCursor(a1.getCursorAt(ExpressionCursor.BEGINNING_CURSOR_POS));
			mTarget.setEditSelected(null);
			mTarget.setEditHighlighted(null);
			mTarget.updateInsertButtonState();
			mTarget.repaint();
			return;
		}

		// if something is selected, something may be replaced
		if(null!=sel && null!=sel.root){
			// a1 is the selected subtree and a2 a fresh '?' placeholder with a cursor at its start
			// saved in it. Binary operators build a1 op a2 (selecting x and typing '+' gives x+?),
			// so restoreCursor on the result can return the placeholder's cursor.
			Expression root=sel.root;
			Expression a1=root.getSubsetExpression(sel);
			Expression a2=Expression.variable('?');
			Expression a3=null,a4=null;
			// A digit or lowercase letter replaces the selection with that single integer 0–9 or
			// variable; no switch case overrides these.
			if(Character.isDigit(c)) a3=Expression.integer(Character.digit(c,10));
			if(Character.isLowerCase(c)) a3=Expression.variable((char)c);
			boolean brk=false;
			ExpressionCursor acc=a2.getCursorAt(ExpressionCursor.BEGINNING_CURSOR_POS);
			if(acc!=null) a2.saveCursor(acc);
			switch(c){
			case ')': case '(': a3=Expression.par(a1); break;
			case '+': a3=Expression.add(a1,a2); brk=true; break;
			case '-': a3=Expression.sub(a1,a2); brk=true; break;
			case '*': a3=Expression.mul(a1,a2); brk=true; break;
			case '/': a3=Expression.div(a1,a2); brk=true; break;
			case '^': a3=Expression.pow(a1,a2); brk=true; break;
			case '&': a3=Expression.and(a1,a2); brk=true; break;
			case '|': a3=Expression.or(a1,a2); brk=true; break;
			case '=': a3=Expression.cmp(Expression.VARIANT_CMP_EQ,a1,a2); brk=true; break;
			case '!': a3=Expression.cmp(Expression.VARIANT_CMP_NE,a1,a2); brk=true; break;
			case '<': a3=Expression.cmp(Expression.VARIANT_CMP_LT,a1,a2); brk=true; break;
			case '>': a3=Expression.cmp(Expression.VARIANT_CMP_GT,a1,a2); brk=true; break;
			case 'U': a3=Expression.union(a1,a2); brk=true; break;
			case 'I': a3=Expression.inter(a1,a2); brk=true; break;
			// Backspace and Delete replace the selection with the placeholder.
			case '\b': case 0x7f: a3=a2; brk=true; break;
			case 'O': a3=Expression.emptySet(); break;
			case 'P': a3=Expression.infinity(1); break;
			case 'M': a3=Expression.infinity(-1); break;
			case 'T': a3=Expression.bool(true); break;
			case 'F': a3=Expression.bool(false); break;
			}
			// Keys with no case here, such as '[', '{', '#' or ',', leave a3 null and fall through
			// to insertion at the cursor.
			if(null!=a3){
				if(!brk){
					// Results without a placeholder save their cursor at the end of the new
					// node instead.
					acc=a3.getCursorAt(ExpressionCursor.END_CURSOR_POS);
					if(null!=acc) a3.saveCursor(acc);
				}
				a4=root.replaceSubset(sel,a3);
			}
			// The replacement is kept only if the new tree passes the semantic check; otherwise
			// the selection stays and normal insertion is tried.
			if(null!=a4 && a4.checkSemantics()){
				mTarget.setEditExpression(a4);
				acc=a4.restoreCursor();
				// Falls back to the beginning when no saved cursor is found.
				if(null==acc) acc=a4.getCursorAt(ExpressionCursor.BEGINNING_CURSOR_POS);
				mTarget.setEditCursor(acc);
				mTarget.setEditSelected(null);
				mTarget.setEditHighlighted(null);
				x.clearBitmap();
				mTarget.updateInsertButtonState();
				mTarget.repaint();
				return;
			}
			// if not successfully replaced, try normal insertion
		}

		// normal or failed to replace : insert
		if(Character.isDigit(c) || Character.isLowerCase(c) || (c=='.')){
			c2=x.insertChar(cursor,(char)c);
			if(c2!=null){
				mTarget.setEditCursor(c2);
				x.clearBitmap();
				mTarget.updateInsertButtonState();
				mTarget.repaint();
				return;
			}
		}
		if(c=='T') op=Expression.bool(true);
		if(c=='F') op=Expression.bool(false);
		if(c=='O') op=Expression.emptySet();
		if(c=='P') op=Expression.infinity(1);
		if(c=='M') op=Expression.infinity(-1);
		if(null!=op){
			c2=x.insertExpression(cursor,op);
			if(c2!=null){
				mTarget.setEditCursor(c2);
				x.clearBitmap();
				mTarget.updateInsertButtonState();
				mTarget.repaint();
				return;
			}
		}
		// id 0 means no operator. rev marks '-' and '/' as the reversed forms of sum and product
		// nodes. subid picks the variant of subset and comparison nodes, and ',' uses subid 0.
		int id=0,subid=0;
		boolean rev=false;
		if(c=='+') id=Expression.SUM_NODE;
		if(c=='-'){ id=Expression.SUM_NODE; rev=true; }
		if(c=='*') id=Expression.PRODUCT_NODE;
		if(c=='/'){ id=Expression.PRODUCT_NODE; rev=true; }
		if(c=='^') id=Expression.POWER_NODE;
		if(c=='(' || c==')') id=Expression.PAREN_NODE;
		if(c=='['){ id=Expression.SUBSET_NODE; subid=Expression.VARIANT_SUBSET_CC_INTERVAL; }
		if(c==']'){ id=Expression.SUBSET_NODE; subid=Expression.VARIANT_SUBSET_OO_INTERVAL; }
		if(c==0x10000){ id=Expression.SUBSET_NODE; subid=Expression.VARIANT_SUBSET_CO_INTERVAL; }
		if(c==0x10001){ id=Expression.SUBSET_NODE; subid=Expression.VARIANT_SUBSET_OC_INTERVAL; }
		if(c=='{' || c=='}'){ id=Expression.SUBSET_NODE; subid=Expression.VARIANT_SUBSET_SINGLETON; }
		if(c==','){ id=Expression.SUBSET_NODE; subid=0; }
		if(c=='='){ id=Expression.CMP_NODE; subid=Expression.VARIANT_CMP_EQ; }
		if(c=='!'){ id=Expression.CMP_NODE; subid=Expression.VARIANT_CMP_NE; }
		if(c=='>'){ id=Expression.CMP_NODE; subid=Expression.VARIANT_CMP_GT; }
		if(c=='<'){ id=Expression.CMP_NODE; subid=Expression.VARIANT_CMP_LT; }
		if(c=='U') id=Expression.UNION_NODE;
		if(c=='I') id=Expression.INTER_NODE;
		if(c=='&') id=Expression.AND_NODE;
		if(c=='|') id=Expression.OR_NODE;
		if(c=='#') id=Expression.INSET_NODE;
		if(id!=0){
			c2=x.insertOperator(cursor,id,subid,rev);
			if(c2!=null){
				mTarget.setEditCursor(c2);
				x.clearBitmap();
				mTarget.updateInsertButtonState();
				mTarget.repaint();
				return;
			}
		}
	}

	public void keyReleased(KeyEvent e){}

	/**
	 * A focus change only repaints the target.
	 */
	public void focusGained(FocusEvent e){
		mTarget.repaint();
	}
	public void focusLost(FocusEvent e){
		mTarget.repaint();
	}
}
