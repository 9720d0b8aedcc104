/*
 * Turns mouse input on the manager's view into selection and rule application. A left drag selects
 * the span of operands between the drag start and the pointer. A left click either selects an
 * operand or applies the clicked rule to the current selection. Hovering updates the highlighted
 * operand, rule and value. The selection lives in the manager; this tool keeps only the drag flag
 * and the two drag endpoints. Rules needing an argument open a modal ArgumentDialog, which accepts
 * input only once the rule actually applies with it.
 */
package galrozo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class AMTool extends FilteredMouseListener {
	private AMManager mManager;
	/**
	 * Set between a left-drag begin and end; clicks are ignored while it is set, and a second
	 * begin is ignored.
	 */
	private boolean mDragging;
	private ExpressionSubset mOP1, mOP2;
	
	AMTool(AMManager m){
		super();
		mManager = m;
	}

	@Override
	public void mouseLBeginDragEx(MouseEvent e) {
		if(mDragging){
			return;
		}
		// mOP1 is the drag anchor, fixed for the whole drag; calling mouseLDragEx right away
		// selects it before the pointer moves.
		mOP1 = mManager.pickOp(e);
		mDragging = true;
		mManager.setSelectedSubset(null);
		mouseLDragEx(e);
	}

	@Override
	public void mouseLDragEx(MouseEvent e) {
		if(!mDragging){
			return;
		}
		mOP2 = mManager.pickOp(e);
		// The selection is the merge of the anchor and the current pick; only the current pick is
		// highlighted.
		ExpressionSubset s = ExpressionSubset.merge(mOP1, mOP2);
		mManager.setSelectedSubset(s);
		mManager.setHighlightedSubset(mOP2);
		mManager.repaint();
	}

	@Override
	public void mouseLEndDragEx(MouseEvent e) {
		if(!mDragging){
			return;
		}
		mDragging = false;
		// Ending a drag keeps the selection and drops only the highlight.
		mManager.setHighlightedSubset(null);
		mManager.repaint();
	}
	
	/**
	 * Common ending for each branch of mouseLClickedEx that applies a rule.
	 */
	private void postRuleAction(){
		mManager.updateLayout();
		mManager.scrollToLastValue();
		mManager.repaint();
	}

	@Override
	public void mouseRBeginDragEx(MouseEvent e) {
	}

	@Override
	public void mouseRDragEx(MouseEvent e) {
	}

	@Override
	public void mouseREndDragEx(MouseEvent e) {
	}

	@Override
	public void mouseLClickedEx(MouseEvent e) {
		if(mDragging){
			return;
		}
		// A click on an operand only makes it the selection and clears the highlights; no rule is
		// tried.
		ExpressionSubset subset = mManager.pickOp(e);
		if(subset != null){
			mManager.setHighlightedSubset(null);
			mManager.setHighlightedRule(-1);
			mManager.setSelectedSubset(subset);
			mManager.repaint();
			return;
		}
		
		ExpressionSubset s = mManager.getSelectedSubset();
		Expression obj = null;
		if(s != null){
			obj = s.getExpression();
		}
		int ruleindex = mManager.pickRule(e);
		AMRule rule = null;
		if(ruleindex >= 0){
			rule = mManager.getRules().get(ruleindex);
		}
			
		// match stays NO_MATCH when there is no selection, no selected expression or no rule under
		// the pointer, so none of the branches below runs.
		int match = AMRule.NO_MATCH;
		if(obj != null && rule != null && s != null){
			match = rule.checkSpecial(s);
		}
		
		// The dialog is modal, so setVisible blocks until it closes. isAccepted() then reports
		// whether an argument was accepted.
		if(match == AMRule.MATCH_INT_ARG){
			/* Handle rule with integer argument */
			ArgumentDialog d = new ArgumentDialog(null, rule, obj, ArgumentDialog.ACCEPT_INTEGER);
			d.pack();
			d.setVisible(true);
			if(d.isAccepted()){
				long value = d.getIntegerValue();
				mManager.setHighlightedSubset(null);
				mManager.setHighlightedRule(-1);
				mManager.applyRuleInt(ruleindex, value);
				postRuleAction();
			}
			return;
		}
		
		if(match == AMRule.MATCH_EXP_ARG){
			/* Handle rule with expression argument */
			ArgumentDialog d = new ArgumentDialog(null, rule, obj, ArgumentDialog.ACCEPT_EXPRESSION);
			d.pack();
			d.setVisible(true);
			if(d.isAccepted()){
				Expression value = d.getExpressionValue();
				mManager.setHighlightedSubset(null);
				mManager.setHighlightedRule(-1);
				mManager.applyRuleExp(ruleindex, value);
				postRuleAction();
			}
			return;
		}
		
		if(match == AMRule.MATCH_VAR_ARG){
			/* Handle rule with variable argument */
			ArgumentDialog d = new ArgumentDialog(null, rule, obj, ArgumentDialog.ACCEPT_VARIABLE);
			d.pack();
			d.setVisible(true);
			if(d.isAccepted()){
				char value = d.getVariableValue();
				mManager.setHighlightedSubset(null);
				mManager.setHighlightedRule(-1);
				mManager.applyRuleVar(ruleindex, value);
				postRuleAction();
			}
			return;
		}
		
		// The special branch also needs a subset root. Its result is canonicalized before it is
		// applied, and the layout is refreshed even when applySpecial returns null.
		if(match == AMRule.MATCH_SPECIAL && s.root != null){
			/* Handle special opcode instructions */
			mManager.setHighlightedSubset(null);
			mManager.setHighlightedRule(-1);
			Expression obj1 = rule.applySpecial(s);
			if(obj1 != null){
				obj1.canonicalize();
				mManager.applyRule(obj1);
			}
			postRuleAction();
			return;
		}

		if(match == AMRule.MATCH_NOARG){
			/* Handle rule without argument */
			mManager.setHighlightedSubset(null);
			mManager.setHighlightedRule(-1);
			mManager.applyRuleNoArg(ruleindex);
			postRuleAction();
			return;
		}

		// A click that hits neither an operand nor a rule clears the selection; clicking a rule
		// that does not apply keeps it.
		if(ruleindex < 0){
			mManager.setSelectedSubset(null);
			mManager.repaint();
		}
	}

	@Override
	public void mouseRClickedEx(MouseEvent e) {
		// Right clicks outside any value do nothing.
		Expression obj = mManager.pickValue(e);
		if(obj == null){
			return;
		}
		mManager.runPopupMenu(e, obj);
	}

	@Override
	public void mouseWheelEx(int n) {
	}

	@Override
	public void mouseHoverEx(MouseEvent e) {
		ExpressionSubset s = mManager.pickOp(e);
		mManager.setHighlightedSubset(s);
		
		int ruleid = mManager.pickRule(e);
		mManager.setHighlightedRule(ruleid);
		
		Expression obj = null;
		// A value is looked up only when no operand is under the pointer, so at most one of the
		// two is highlighted.
		if(s == null){
			obj = mManager.pickValue(e);
		}
		mManager.setHighlightedValue(obj);
		
		mManager.repaint();
	}
	
	/********************************************/
	private class ArgumentDialog extends JDialog implements ActionListener, PropertyChangeListener, DocumentListener {
		private JTextField mTextField;
		private JOptionPane mOptionPane;
		private JButton mButton;
		private AMRule mRule;
		private Expression mTarget;
		/**
		 * One of the ACCEPT_ constants; selects how updateValue parses the text.
		 */
		private int mAccepted;
		/**
		 * True only while the current text is a usable argument; cleared again when the pane
		 * closes with anything but OK.
		 */
		private boolean mValid;
		private long mIValue;
		private Expression mEValue;
		private char mCValue;
		
		static final int ACCEPT_EXPRESSION = 1;
		static final int ACCEPT_INTEGER = 2;
		static final int ACCEPT_VARIABLE = 3;

	    /** Creates the dialog. */
	    public ArgumentDialog(JFrame parent, AMRule rule, Expression target, int accepted) {
	        super(parent, "Select Argument", true);
	        mRule = rule;
	        mTarget = target;
	        mAccepted = accepted;

	        mTextField = new JTextField(10);
	        Object[] array = {mTextField};
	        
	        mOptionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION);
	
	        setContentPane(mOptionPane);
	
	        mButton = getFirstButton(mOptionPane);
	        if (mButton != null) {
	        	mButton.setEnabled(false);
	        }
	        
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            // Closing the window is routed through the option pane's value, so propertyChange
            // handles it like a cancel.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent we) {
                	mOptionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
                }
            });

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent ce) {
                    mTextField.requestFocusInWindow();
                }
            });

            mTextField.addActionListener(this);
            mTextField.getDocument().addDocumentListener(this);
            mOptionPane.addPropertyChangeListener(this);
            // updateValue returns early while the dialog is hidden, so mValid is reset here
            // directly.
            mTextField.setText(null);
            mValid = false;
	    }
	    
	    public long getIntegerValue(){
	    	return mIValue;
	    }
	    
	    public Expression getExpressionValue(){
	    	return mEValue;
	    }
	    
	    public char getVariableValue(){
	    	return mCValue;
	    }
	    
	    public boolean isAccepted(){
	    	return mValid;
	    }
	    
    	@Override
    	public void changedUpdate(DocumentEvent e){
    		updateValue();
    	}
    	
    	@Override
    	public void insertUpdate(DocumentEvent e){
    		updateValue();
    	}
    	
    	@Override
    	public void removeUpdate(DocumentEvent e){
    		updateValue();
    	}
    	
	    @Override
	    public void actionPerformed(ActionEvent e) {
	        if(mValid){
	        	setVisible(false);
	        }
	    }
	    
	    public void updateValue(){
	    	// Each edit re-validates by trial application: the parsed value is passed to the
	    	// rule's applyExp, applyInt or applyVar and counts as valid only if that returns an
	    	// expression.
	    	if(!this.isVisible()){
	    		return;
	    	}
    		mValid = false;
    		String s = mTextField.getText();
    		switch(mAccepted){
    		case ACCEPT_EXPRESSION:
    			mEValue = Expression.parse(s);
    			if(mEValue != null){
	    			Expression expr = mRule.applyExp(mTarget, mEValue);
	    			mValid = (expr != null);
    			}
    			break;
    			
    		case ACCEPT_INTEGER:
            	try {
            		// Anything Long.parseLong rejects, such as "", "1.5" or a number beyond the
            		// long range, leaves mValid false; "12" passes on to the rule check.
            		mIValue = Long.parseLong(s);
        			mValid = true;
            	} catch(Exception ex){}
            	
            	if(mValid){
	            	Expression expr = mRule.applyInt(mTarget, mIValue);
	            	mValid = (expr != null);
            	}
            	break;
            	
    		case ACCEPT_VARIABLE:
    			// Only a single character is accepted. Longer text is rejected here, and empty
    			// text makes charAt throw; both leave mValid false.
    			if(s.length() > 1) break;
            	try {
        			mCValue = mTextField.getText().charAt(0);
        			mValid = true;
        		} catch(Exception ex){}
            	
            	if(mValid){
	            	Expression expr = mRule.applyVar(mTarget, mCValue);
	            	mValid = (expr != null);
            	}
            	break;
    		}
    		
            if (mButton != null) {
            	mButton.setEnabled(mValid);
            }
	    }
	
	    /** React to option pane property changes. */
	    @Override
	    public void propertyChange(PropertyChangeEvent e) {
	    	if(!this.isVisible()){
	    		return;
	    	}
	    	
	        /* We only care about events from the option pane. */
	        if (e.getSource() != mOptionPane){
	            return;
	        }
	
	        Object value = mOptionPane.getValue();

	        // Any integer value closes the dialog. OK keeps the validity from updateValue; any
	        // other option, including the close from windowClosing, clears it.
	        if (value instanceof Integer){
	        	int v = ((Integer)value).intValue();
	        	if(v != JOptionPane.OK_OPTION){
		        	mValid = false;
	        	}
            	setVisible(false);
	        }
	    }

	    /** Find the first button in the component hierarchy. */
	    private JButton getFirstButton(JComponent parent) {
	        // Depth-first search in child order; returns null when the tree holds no button.
	        int nchildren = parent.getComponentCount();
	        for (int i = 0; i < nchildren; i++) {
	            JComponent child = (JComponent) parent.getComponent(i);
	            if (child instanceof JButton){
	                return (JButton) child;
	            } else {
	                JButton button = getFirstButton(child);
	                if (button != null) {
	                    return button;
	                }
	            }
	        }
	        return null;
	    }
	    
		private static final long serialVersionUID = 1L;
	}
}
