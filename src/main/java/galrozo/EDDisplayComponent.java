/*
 * Shows a math expression that can be edited in a Swing panel. The component sits in the centre of
 * a BorderLayout panel, with three rows of template toolbars above it and an Insert button below.
 * Key, mouse, focus, motion and wheel events all go to one EDTool, which reads and replaces the
 * tree, the edit cursor, the hover cursor and the selected and highlighted subsets through the
 * accessors here. Replacing the tree through setTo, setEditExpression or clear rechecks whether
 * Insert is enabled. paintComponent places the tree at a fixed origin, then draws the selection,
 * the cursors, the hover outline and finally the glyphs.
 */
package galrozo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

// =================================================================================================================
// A component that displays a math expression, which can be edited with the keyboard and mouse, with toolbars of
// template buttons and an Insert button below it.
public class EDDisplayComponent extends JComponent implements ActionListener {
	/**
	 * Supplies translated labels and the translator that each template button's MenuFactory uses.
	 */
	private AppManager mManager;
	// -------------------------------------------------------------------------------------------------------------
	private EDTool mTool; // Mouse and keyboard dispatcher.
	private Expression mE; // The math tree we are displaying. 
	private ExpressionRenderContext mContext; // Fonts, helper metrics for drawing mE. 
	private ExpressionCursor mCursor; // Edit cursor position in mE.
	private ExpressionCursor mHighlightedCursor; // Where the mouse cursor is pointing, on the same mE.
	private ActionListener mActionListener; // Notified when the Insert button is clicked while enabled.
	private ExpressionSubset mSelectedSubset; // If not null, operator selected.
	private ExpressionSubset mHighlightedSubset; // If not null, subset outlined in blue.
	private static final long serialVersionUID = 1L;
	// -------------------------------------------------------------------------------------------------------------
	private JPanel mPanel;
	private JButton mInsertButton;
	// -------------------------------------------------------------------------------------------------------------
    public EDDisplayComponent(AppManager manager) {
    	mManager = manager;
    	mPanel = new JPanel(new BorderLayout());
    	setPreferredSize(new Dimension(500, 400));
    	// The component adds itself to its own wrapper panel, so callers must place getToplevel()
    	// in a window, not this component, or the toolbars and Insert button will not show.
    	mPanel.add(this, BorderLayout.CENTER);
    	
    	mInsertButton = new JButton(mManager.tr("editor_insert"));
    	mInsertButton.setActionCommand("ed.insert");
    	mPanel.add(mInsertButton, BorderLayout.SOUTH);
    	mInsertButton.addActionListener(this);
    	// The constructor never calls updateInsertButtonState, so Insert stays disabled until
    	// setTo, setEditExpression or clear runs.
    	mInsertButton.setEnabled(false);
    	
    	// Holds one toolbar per row, in the order they are added: arithmetic, then logic and
    	// comparisons, then sets and intervals.
    	JPanel buttonGrid = new JPanel(new GridLayout(3, 1));
    	mPanel.add(buttonGrid, BorderLayout.NORTH);
    	
    	// Starts from a lone '?' variable with the cursor at its beginning, the same state that
    	// clear() restores.
    	mE = Expression.variable('?');
    	mContext = new ExpressionRenderContext(18);
    	mCursor = mE.getCursorAt(ExpressionCursor.BEGINNING_CURSOR_POS);
    	mActionListener = null;

    	// A single EDTool object serves as every listener kind, and setFocusable(true) is needed
    	// so key events reach it.
    	mTool = new EDTool(this);
    	mHighlightedSubset = null;
    	mSelectedSubset = null;
    	mHighlightedCursor = null;
    	setFocusable(true);
    	addKeyListener(mTool);
    	addMouseListener(mTool);
    	addFocusListener(mTool);
    	addMouseMotionListener(mTool);
    	addMouseWheelListener(mTool);
    	
    	JToolBar bar = new JToolBar();
    	buttonGrid.add(bar);
    	bar.setFloatable(false);
    	// Each template string is parsed into the tree shown on the button, and the command tells
    	// the tool which template was picked.
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_ADD,					"a+b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_SUB,					"a-b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_MUL,					"a*b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_DIV,					"a/b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_POW,					"a^b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_PAREN,					"(a)");
    	
    	bar = new JToolBar();
    	buttonGrid.add(bar);
    	bar.setFloatable(false);
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_AND,					"B_1 &A B_2");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_OR,					"B_1 &O B_2");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_INSET,					"a &I S");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_TRUE,					"&T");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_FALSE,					"&F");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_EQ,					"a = b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_NE,					"a != b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_LT,					"a < b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_LE,					"a <= b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_GT,					"a > b");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_GE,					"a >= b");
    	
    	bar = new JToolBar();
    	buttonGrid.add(bar);
    	bar.setFloatable(false);
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_UNION,					"S_1 &| S_2");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_INTER,					"S_1 && S_2");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_SINGLETON,				"&{a&}");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_EMPTY,					"&0");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_POSINF,				"&+");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_NEGINF,				"&-");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_INTERVAL_CC,			"&[a,b&]");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_INTERVAL_CO,			"&[a,b&[");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_INTERVAL_OC,			"&]a,b&]");
    	insertButton(bar, MenuFactory.MenuCommand.EDITOR_INTERVAL_OO,			"&]a,b&[");
    }
    // -------------------------------------------------------------------------------------------------------------
    public void updateInsertButtonState() { // Expression changed. Decide if Insert button should be enabled or not.
    	boolean enable = true; 
    	// Insert is enabled only when a tree exists and passes isValidUserInput(3).
    	if (mE == null) enable = false;
    	if (mE != null) if (!mE.isValidUserInput(3)) enable = false;
    	mInsertButton.setEnabled(enable);
    }
    // -------------------------------------------------------------------------------------------------------------
	private void insertButton(JToolBar bar, MenuFactory.MenuCommand cmd, String s) {
		// A fresh MenuFactory is built for each button, and mTool is passed in, so template clicks
		// go to the tool rather than to actionPerformed here.
		MenuFactory f = new MenuFactory(mManager.getTranslator());
		JButton b = f.insertButton(bar, mTool, cmd, Expression.parse(s), 18.0, 20.0);
		// Keeps keyboard focus on the expression after a template click; paintComponent draws
		// cursors only while this component has focus.
		b.setFocusable(false);
	}
    // -------------------------------------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent event) { // Insert button has been clicked. Call its registered listener.
		// Re-checks the enabled state and sends a new event whose source is this component, so the
		// listener can call getExpression on it.
		if (mActionListener != null && mInsertButton.isEnabled())
			mActionListener.actionPerformed(new ActionEvent(this, 0, "ed.insert"));
	}
    // -------------------------------------------------------------------------------------------------------------
	public void setActionListener(ActionListener l) { // Listener to notify when Insert is clicked. 
		// Holds only one listener, so each call replaces the previous one, and null stops all
		// notification.
		mActionListener = l;
	}
	public ActionListener getActionListener() {
		return mActionListener;
	}
    // -------------------------------------------------------------------------------------------------------------
	public void setTo(Expression e) { // Edit a copy of the given math tree. 
		// Cloning keeps edits from changing the caller's tree; the cursor, selection and hover are
		// reset because they were obtained from the previous tree.
		mE = e.clone();
		mCursor = mE.getCursorAt(ExpressionCursor.BEGINNING_CURSOR_POS);
		mSelectedSubset = null;
		mHighlightedSubset = null;
		mHighlightedCursor = null;
		updateInsertButtonState();
	}
    // -------------------------------------------------------------------------------------------------------------
	public void clear() { // Clear the expression being edited.
		Expression e = Expression.variable('?');
		// Going through the setters makes setEditExpression recheck the Insert button; repaint is
		// needed because none of the setters repaint.
		setEditExpression(e);
		setEditCursor(e.getCursorAt(ExpressionCursor.BEGINNING_CURSOR_POS));
		setEditSelected(null);
		setEditHighlighted(null);
		repaint();
	}
    // -------------------------------------------------------------------------------------------------------------
	public Expression getExpression() { // Returns a copy of the edited expression, or null if it uses variables above bit 25.
		// Bits of vbits mark which variables appear; shifting right by 26 leaves a nonzero value
		// when any bit 26 or higher is set. For example, 1<<26 gives 1 and so null, while 1<<25
		// gives 0 and so a copy. Callers must handle the null.
		int vbits = mE.getAllVariables(); 
		System.out.println("getExpression: " + mE.toString());
		if ((vbits >> 26) != 0) return null;
		return mE.clone();
	}
    // -------------------------------------------------------------------------------------------------------------
	public ExpressionSubset pickOp(MouseEvent e) {
		// Hit-tests against the positions stored under EDITOR_OFFSET by paintComponent, so picks
		// match what was last drawn.
		return mE.pickOp(Expression.EDITOR_OFFSET, e.getX(), e.getY());
	}
	public ExpressionCursor pickCursor(MouseEvent e) {
		return mE.pickCursor(mContext, Expression.EDITOR_OFFSET, e.getX(), e.getY());
	}
    // -------------------------------------------------------------------------------------------------------------
    public JComponent getToplevel() {
    	return mPanel;
    }
    // -------------------------------------------------------------------------------------------------------------
    @Override
    protected void paintComponent(Graphics g) {
    	// With no tree nothing is drawn, not even the background.
    	if (mE == null) return;
    	int width  = getWidth();
    	int height = getHeight();
    	
    	// Works on a copy of the Graphics so the background, colour and hints set here do not leak
    	// to the caller; it is disposed at the end.
    	Graphics2D g2 = (Graphics2D)g.create();
    	// A near-white background while focused and light gray otherwise shows the user where
    	// typing goes.
    	if (hasFocus())
    		g2.setBackground(Color.getHSBColor(0.166F, 0.01F, 1.0F));
    	else
    		g2.setBackground(Color.lightGray);
    	g2.clearRect(0, 0, width, height);
    	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	// Runs on every paint with mContext, before setDisplayOffsets and before any box is drawn.
    	mE.getBitmap(mContext);

    	// The tree is drawn 20 px right and 32 px down from the component's corner, stored under
    	// EDITOR_OFFSET for later picking.
    	final double originX = 20, originY = 32;
    	mE.setDisplayOffsets(Expression.EDITOR_OFFSET, originX, originY);
    	ExpressionSubset subset = mSelectedSubset;
    	// The selected operation's box plus a margin of 2 is cleared to light gray before the
    	// glyphs, so the glyphs end up on top of it.
    	if (subset != null) { // Hilite the selected operation.
    		ExpressionRenderBox b = subset.getBox();
    		g2.setBackground(Color.getHSBColor(0.0F, 0.0F, 0.9F));
    		mE.clearBox(g2, Expression.EDITOR_OFFSET, b, 2);
    	}
    	// ------------------- draw red edit cursor and orange highlighted cursor if focused ---------------------
    	if (hasFocus()) for (int i = 0; i < 2; ++i) {
    		ExpressionRenderBox b;
	    	if (i == 0) {
	    		if (mCursor == null) continue;
	    		b = mE.getCursorBox(mContext, mCursor, false);
	    		g2.setColor(Color.red);
	    	} else {
	    		if (mHighlightedCursor == null) continue;
	    		b = mE.getCursorBox(mContext, mHighlightedCursor, false);
	    		g2.setColor(Color.orange);
	    	}
    		// Reshapes the cursor box into a 3 px wide bar starting 1 px left of the cursor,
    		// reaching 3 px beyond the alphanumeric ascent and descent. For example, an xOffset of
    		// 50 gives a bar covering 49 to 52.
    		b.xOffset = b.xOffset-1;
    		b.ascent  = mContext.getAlnumAscent()+3;
    		b.descent = mContext.getAlnumDescent()+3;
    		b.width   = 3;
    		g2.fill(mE.getRectangle(Expression.EDITOR_OFFSET, b, 0));

    		// Adds a 9 px wide foot with zero ascent and a descent of 1. In the example the foot
    		// starts at 46 and covers 46 to 55, centred under the 49 to 52 bar.
    		b.ascent  = 0;
    		b.descent = 1;
    		b.xOffset = b.xOffset-3;
    		b.width   = b.width+6;
    		g2.fill(mE.getRectangle(Expression.EDITOR_OFFSET, b, 0));
    	}
    	
    	subset = mHighlightedSubset;
    	// The hover outline is drawn after the cursors, and it is drawn only when a subset is
    	// being pointed at.
    	if (subset != null) { // Outline it in blue.
    		ExpressionRenderBox b = subset.getBox();
    		g2.setColor(Color.blue);
    		mE.drawBox(g2, Expression.EDITOR_OFFSET, b, 2);
    	}
    	
    	// The glyphs are drawn last, so they sit above the selection fill and the cursor bars.
    	mE.drawBitmap(g2, Expression.EDITOR_OFFSET, false, 0);
    	g2.dispose();
    }
    // -------------------------------------------------------------------------------------------------------------
	public Expression getEditExpression() {
		return mE; 
	}
	public void setEditExpression(Expression newValue) {
		// Unlike setTo, this neither clones the tree nor resets the cursor or subsets, so callers
		// must keep those consistent with the new tree.
		mE = newValue;
		updateInsertButtonState();
	}

    // -------------------------------------------------------------------------------------------------------------
	public ExpressionCursor getEditCursor() {
		return mCursor; 
	}
	public void setEditCursor(ExpressionCursor newValue) {
		// None of these setters repaint; the caller must call repaint for the change to show.
		mCursor = newValue;
	}
    // -------------------------------------------------------------------------------------------------------------
	public ExpressionCursor getEditHighlightedCursor() {
		return mHighlightedCursor; 
	}
	public void setEditHighlightedCursor(ExpressionCursor cursor) {
		mHighlightedCursor = cursor;
	}
    // -------------------------------------------------------------------------------------------------------------
	public ExpressionSubset getEditSelected() {
		return mSelectedSubset; 
	}
	public void setEditSelected(ExpressionSubset newValue) {
		mSelectedSubset = newValue;
	}
    // -------------------------------------------------------------------------------------------------------------
	public ExpressionSubset getEditHighlighted() {
		return mHighlightedSubset; 
	}
	public void setEditHighlighted(ExpressionSubset newValue) {
		mHighlightedSubset = newValue;
	}
	/**
	 * Clears both hover states at once, whereas setEditHighlighted(null) clears only the subset.
	 */
	public void clearHighlighted() {
		mHighlightedSubset = null;
		mHighlightedCursor = null;
	}
    // -------------------------------------------------------------------------------------------------------------
}
// =================================================================================================================
