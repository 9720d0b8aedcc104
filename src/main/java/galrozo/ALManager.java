/*
 * Coordinates an algebraic-line workspace with two Swing views: a number line with up to two side
 * tracking panes and a history list, and a split that pairs a second number line with a coordinate
 * plane. Every value and its state live in one shared ALSet, where state is a set of bits per
 * value, and most changes end in notifySetUpdated, which redoes the layout and repaints. The
 * horizontal center and scale are pushed to all lines and the plane together, so the views stay
 * aligned. The active mouse tool on the main line and history is swapped whenever the interaction
 * mode changes, and popup-menu commands act on the value remembered by runPopupMenu. The set is
 * saved as "AL" text lines, and readStateLine must receive them in the order writeState emits
 * them, because a "+" line attaches to the value read just before it.
 */
package galrozo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;

public class ALManager implements MenuFactory.MenuHandler, ActionListener {
	private final Color NORMAL_COLOR = Color.white;
	/**
	 * Background colors used by setBackground, which checks tool output first, then tool input,
	 * then tracked, then post-it, and falls back to white.
	 */
	private final Color TARGET_COLOR = Color.getHSBColor(0.07f, 0.2f, 1.0f);
	private final Color TRACKED_COLOR = Color.getHSBColor(0.35f, 0.6f, 1.0f);
	private final Color OPERAND_COLOR = Color.getHSBColor(0.1f, 0.8f, 1.0f);
	public final Color POSTIT_COLOR = Color.getHSBColor(0.166f, 0.8f, 1.0f);
	
	private AppManager mManager;
	private ALSet mSet;
	private ExpressionRenderContext mContext;
	private JPanel mALToplevel;
	private JSplitPane mALSplitP;
	private JPanel mALDisplayP;
	private JScrollPane mALHistorySP;
	/**
	 * The two tracking components stay null until tracked values need them;
	 * layoutALDisplayComponents creates, places and removes them.
	 */
	private ALDisplayComponent mALLineComponent, mALTrackingComponent1, mALTrackingComponent2;
	private ALHistoryComponent mALHistoryComponent;
	private JToolBar mALToolbar;
	private JComboBox mDomainBox;
	private JSplitPane mCPToplevel;
	private ALDisplayComponent mCPLineComponent;
	private CPDisplayComponent mCPPlaneComponent;
	
	private ALTool mCurrentTool;
	private int mDomain;
	private InteractionMode mCurrentMode;
	/**
	 * mPopupTarget is set by runPopupMenu and consumed and cleared by processMenuCommand;
	 * mReadStateLineLast holds the last value read, so that a following "+" line can attach its
	 * set to it.
	 */
	private Expression mPopupTarget, mReadStateLineLast;
	/**
	 * Advanced each time a value starts being graphed, so each newly graphed value gets the next
	 * color index.
	 */
	private int mGraphColor;
	
	public enum InteractionMode {
		ARROW_MODE,
		ADD_MODE,
		MUL_MODE,
		POW_MODE,
		ROOT_MODE,
		CMP_MODE,
		SET_EDIT_MODE,
	}
	
	public enum DisplayMode {
		AL_DISPLAY,
		CP_DISPLAY,
	}
	
	public enum DoubleLineCommand {
		VALUE_DELETE,
		VALUE_TRACKING
	}
	
	/**
	 * Builds both view trees once. No tool is attached to the main line until setInteractionMode
	 * runs, and mDomain starts at the int default 0.
	 */
	ALManager(AppManager manager){
		mManager = manager;
		mSet = new ALSet();
		mContext = new ExpressionRenderContext(12);
		mGraphColor = 0;
		mPopupTarget = null;
		mCurrentMode = InteractionMode.ARROW_MODE;
		
		//Init AL mode components
		mALToplevel = new JPanel(new BorderLayout(), false);
		mALSplitP = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mALDisplayP = new JPanel(false);
		// A null layout means the children are placed only by the setBounds calls in
		// layoutALDisplayComponents.
		mALDisplayP.setLayout(null);
		mALSplitP.setTopComponent(mALDisplayP);
		mALTrackingComponent1 = null;
		mALTrackingComponent2 = null;
		mALLineComponent = new ALDisplayComponent(this, false);
		mALDisplayP.add(mALLineComponent);
		mALDisplayP.setPreferredSize(new Dimension(900, 400));
		mALHistoryComponent = new ALHistoryComponent(this);
		mALHistoryComponent.setPreferredSize(new Dimension(900, 200));
		mALHistorySP = new JScrollPane(mALHistoryComponent);
		mALHistorySP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mALSplitP.setBottomComponent(mALHistorySP);
		mALToplevel.add(mALSplitP);
		
		mALToolbar = new JToolBar();
		mALToolbar.setFloatable(false);
		// makeCompactGrid below takes its column count from getComponentCount, so it must run
		// after the last toolbar child has been added.
		mALToolbar.setLayout(new SpringLayout());
		MenuFactory factory = new MenuFactory(mManager.getTranslator());
		factory.insertButton(mALToolbar, this, MenuFactory.MenuCommand.TOOL_ARROW);
		factory.insertButton(mALToolbar, this, MenuFactory.MenuCommand.TOOL_ADD, Expression.parse("a+b"));
		factory.insertButton(mALToolbar, this, MenuFactory.MenuCommand.TOOL_MUL, Expression.parse("a*b"));
		factory.insertButton(mALToolbar, this, MenuFactory.MenuCommand.TOOL_POW, Expression.parse("a^n"));
		factory.insertButton(mALToolbar, this, MenuFactory.MenuCommand.TOOL_ROOT, Expression.parse("E=0"));
		factory.insertButton(mALToolbar, this, MenuFactory.MenuCommand.TOOL_CMP, Expression.parse("a<b"));
		mALToolbar.addSeparator();
		String [] domainStrings = {tr("menu_domain_n"), tr("menu_domain_z"), tr("menu_domain_q"), tr("menu_domain_full")};
		mDomainBox = new JComboBox(domainStrings);
		mDomainBox.addActionListener(this);
		mDomainBox.setMaximumSize(new Dimension(120, 20));
		mALToolbar.add(new JLabel(tr("menu_domain")));
		mALToolbar.add(mDomainBox);
		// An empty component that fills the last grid cell after the domain box.
		mALToolbar.add(new Spacer());
		SpringUtilities.makeCompactGrid(mALToolbar, 1, mALToolbar.getComponentCount(),6, 6, 6, 6);
		mALToplevel.add(mALToolbar, BorderLayout.PAGE_START);
		
		//Init CP mode components
		mCPToplevel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mCPPlaneComponent = new CPDisplayComponent(this);
		mCPPlaneComponent.setPreferredSize(new Dimension(900, 550));
		mCPToplevel.setBottomComponent(mCPPlaneComponent);
		// The CP line gets its own fixed manipulation tool here, while the main AL line gets the
		// tool of the current mode from setCurrentTool.
		mCPLineComponent = new ALDisplayComponent(this, true);
		mCPLineComponent.setPreferredSize(new Dimension(900, 150));
		mCPToplevel.setTopComponent(mCPLineComponent);
		ALManipulationTool mtool = new ALManipulationTool(this, mCPLineComponent);
		mCPLineComponent.addMouseListener(mtool);
		mCPLineComponent.addMouseMotionListener(mtool);
		mCPLineComponent.addMouseWheelListener(mtool);
		CPTool tool = new CPTool(this, mCPPlaneComponent);
		mCPPlaneComponent.addMouseListener(tool);
		mCPPlaneComponent.addMouseMotionListener(tool);
		mCPPlaneComponent.addMouseWheelListener(tool);
		
		// Before the panel has been shown its size may still be 0x0, so this first pass can set
		// zero bounds; updateLayout repeats it later.
		layoutALDisplayComponents();
	}

	public AppTranslator getTranslator(){
		return mManager.getTranslator();
	}
	
	public String tr(String key){
		return mManager.tr(key);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Maps the combo index to a domain: 0 natural, 1 integer, 2 rational, and 3 or anything
		// else full.
		if (e.getSource() == mDomainBox){
			int which = mDomainBox.getSelectedIndex();
			int domain;
			switch (which){
			case 0:
				domain = Expression.NATURAL_INT_DOMAIN;
				break;
			case 1:
				domain = Expression.RELATIVE_INT_DOMAIN;
				break;
			case 2:
				domain = Expression.RATIONAL_DOMAIN;
				break;
			case 3:
			default:
				domain = Expression.FULL_DOMAIN;
				break;
			}
			setWorkingDomain(domain);
		}
	}
	
	public void setWorkingDomain(int domain){
		if (mDomain == domain) return;
		// mDomain is stored before setSelectedIndex, because changing the selection fires
		// actionPerformed again; that call comes back with the same domain and returns at the
		// check above instead of looping.
		mDomain = domain;
		int which;
		switch (domain){
		case Expression.NATURAL_INT_DOMAIN:
			which = 0;
			break;
		case Expression.RELATIVE_INT_DOMAIN:
			which = 1;
			break;
		case Expression.RATIONAL_DOMAIN:
			which = 2;
			break;
		case Expression.FULL_DOMAIN:
			which = 3;
			break;
		// For an unknown domain the box shows index 0, but mDomain keeps the unknown value.
		default:
			which = 0;
			break;
		}
		if (mDomainBox.getSelectedIndex() != which){
			mDomainBox.setSelectedIndex(which);
		}
		// The set is constrained first and the line component second, then the history is laid out
		// again before both are repainted.
		mSet.applyDomainConstraints(mDomain);
		mALLineComponent.applyDomainConstraints(mDomain);
		mALHistoryComponent.updateLayout();
		mALLineComponent.repaint();
		mALHistoryComponent.repaint();
	}
	
	public int getWorkingDomain(){
		return mDomain;
	}
	
	/**
	 * Reports whether e has an associated set that can be edited as a Subset. The first lookup
	 * passes false, and only if that finds nothing does the second lookup pass true. Any set that
	 * is not editable, or that was not found by the first lookup, is dropped again with
	 * clearAssociatedSet, so only an editable set found by the first lookup is left in place.
	 */
	public boolean canEditSet(Expression e){
		if (e == null) return false;
		Expression set = mSet.getAssociatedSet(e, false);
		boolean hasOldSet = set != null;
		if (set == null) set = mSet.getAssociatedSet(e, true);
		if (set == null) return false;
		//Only sets that can be represented as a Subset are editable
		boolean canEdit = Subset.fromExpression(set.getOp(1)) != null;
		if (!canEdit || !hasOldSet) mSet.clearAssociatedSet(e);
		return canEdit;
	}
	
	/**
	 * Tool input and output values are removed and tracking is cleared before the new tool is
	 * installed, so no operands from the previous tool remain.
	 */
	public void setInteractionMode(InteractionMode mode, Expression e){
		//Drop operand and target values, clear tracking
		mSet.removeIfBit(ALSet.TOOL_INPUT_BIT);
		mSet.removeIfBit(ALSet.TOOL_OUTPUT_BIT);
		mSet.clearBit(ALSet.TRACKED_BIT);
		mCurrentMode = mode;
		switch(mode){
			case ARROW_MODE:
			default:
				setCurrentTool(new ALManipulationTool(this, mALLineComponent));
			break;
			case ADD_MODE:
				setCurrentTool(new ALAdditionTool(this, mALLineComponent));
			break;
			case MUL_MODE:
				setCurrentTool(new ALMultiplicationTool(this, mALLineComponent));
			break;
			case POW_MODE:
				setCurrentTool(new ALPowerTool(this, mALLineComponent));
				// setCurrentTool has just reset the power buttons, so the power tool gets its
				// initial button event only after it is installed.
				mCurrentTool.processPowerButtonEvent(0);
			break;
			case ROOT_MODE:
				setCurrentTool(new ALRootTool(this, mALLineComponent));
			break;
			case CMP_MODE:
				setCurrentTool(new ALComparisonTool(this, mALLineComponent));
			break;
			case SET_EDIT_MODE:
				// SET_EDIT_MODE installs a tool only when canEditSet accepts e; a null e is always
				// rejected there.
				if (canEditSet(e)){
					setCurrentTool(new ALSetEditTool(this, mALLineComponent, e));
				}
			break;				
		}
	}
	
	public InteractionMode getInteractionMode(){
		return mCurrentMode;
	}
	
	/**
	 * Maps the distance past a 20-pixel edge margin to a scroll speed that grows with the square
	 * of that distance. With a width of 900 the right edge starts at 880; a mouse at 930 gives
	 * diff 50, dist 0.5 and speed 10 + 20*0.25 = 15. Far beyond the edge the speed is capped at
	 * 200. Inside the margins the speed is 0, which asks all three views to stop.
	 */
	public void enableAutoScroll(int mousePositionX){
		final float SCROLL_MARGIN = 20.0f;
		float xSpeed = 0.0f, diff = 0.0f;
		float s1 = SCROLL_MARGIN;
		float s2 = mALLineComponent.getWidth() - SCROLL_MARGIN;
		if (mousePositionX < s1){
			xSpeed = -1.0f;
			diff = s1 - mousePositionX;
		}
		else if (mousePositionX > s2){
			xSpeed = 1.0f;
			diff = mousePositionX - s2;
		}
		if (xSpeed != 0.0f){
			final float SCALE = 100.0f;
			final float MIN_SPEED = 10.0f;
			final float MAX_SPEED = 200.0f;
			float dist = diff / SCALE;
			float speed = MIN_SPEED + 20 * dist * dist;
			if (speed > MAX_SPEED) speed = MAX_SPEED;
			xSpeed *= speed;
		}
		mALLineComponent.setRequestedXSpeed(xSpeed);
		mCPLineComponent.setRequestedXSpeed(xSpeed);
		mCPPlaneComponent.setRequestedXSpeed(xSpeed);
	}
	
	public void disableAutoScroll(){
		mALLineComponent.setXSpeed(0.0f);
		mCPLineComponent.setXSpeed(0.0f);
		mCPPlaneComponent.setXSpeed(0.0f);
	}
	
	public ALTool getCurrentTool(){
		return mCurrentTool;
	}
		
	/**
	 * The old tool is detached from both the line and the history before the new one is attached,
	 * so no listener is ever registered twice. The root tool's timer is cancelled here, otherwise
	 * it would keep running after the switch.
	 */
	private void setCurrentTool(ALTool next){
		if (mCurrentTool != null){
			mALLineComponent.removeMouseListener(mCurrentTool);
			mALLineComponent.removeMouseMotionListener(mCurrentTool);
			mALLineComponent.removeMouseWheelListener(mCurrentTool);
			mALHistoryComponent.removeMouseListener(mCurrentTool);
			mALHistoryComponent.removeMouseMotionListener(mCurrentTool);
			mALHistoryComponent.removeMouseWheelListener(mCurrentTool);
			if (mCurrentTool instanceof ALRootTool) ((ALRootTool) mCurrentTool).mTimer.cancel();
		}
		
		mALLineComponent.setPowerButtons(false, false, 0);
		
		mCurrentTool = null;
		if (next != null){
			mCurrentTool = next;
			mALLineComponent.addMouseListener(mCurrentTool);
			mALLineComponent.addMouseMotionListener(mCurrentTool);
			mALLineComponent.addMouseWheelListener(mCurrentTool);
			mALHistoryComponent.addMouseListener(mCurrentTool);
			mALHistoryComponent.addMouseMotionListener(mCurrentTool);
			mALHistoryComponent.addMouseWheelListener(mCurrentTool);
		}
		
		repaint();
	}
	
	private class Spacer extends JComponent {
		private static final long serialVersionUID = 1L;
	}
	
	public void repaint(){
		mALLineComponent.repaint();
		mALHistoryComponent.repaint();
		mCPLineComponent.repaint();
		mCPPlaneComponent.repaint();
	}

	/**
	 * The CP line and the plane show the same x range, so repainting one of them also repaints the
	 * other.
	 */
	public void repaint(ALDisplayComponent component){
		component.repaint();
		if (component == mCPLineComponent) mCPPlaneComponent.repaint();
	}

	public void repaint(CPDisplayComponent component){
		component.repaint();
		if (component == mCPPlaneComponent) mCPLineComponent.repaint();
	}

	public void saveProjection(double focus){
		mALLineComponent.saveProjection(focus);
		mCPLineComponent.saveProjection(focus);
	}
	
	public void restoreProjection(){
		mALLineComponent.restoreProjection();
		mCPLineComponent.restoreProjection();
		// After restoring the lines, the plane takes the CP line's center so that its x axis
		// matches again.
		mCPPlaneComponent.setXCenter(mCPLineComponent.getXCenter());
	}
	
	public double getXCenter(){
		return mALLineComponent.getXCenter();
	}

	public double getYCenter(){
		return mCPPlaneComponent.getYCenter();
	}
	
	public double getXScale(){
		return mALLineComponent.getXScale();
	}
	
	public double getYScale(){
		return mCPPlaneComponent.getYScale();
	}
	
	public void setXCenter(double new_center){
		mALLineComponent.setXCenter(new_center);
		mCPPlaneComponent.setXCenter(new_center);
		mCPLineComponent.setXCenter(new_center);
	}

	public void setYCenter(double new_center){
		mCPPlaneComponent.setYCenter(new_center);
	}
	
	/**
	 * Also sets the plane's y scale, so a change of x scale keeps both plane axes at the same
	 * scale.
	 */
	public void setXScale(double new_scale){
		mALLineComponent.setXScale(new_scale);
		mCPPlaneComponent.setXScale(new_scale);
		mCPLineComponent.setXScale(new_scale);
		mCPPlaneComponent.setYScale(new_scale);
	}
	
	/**
	 * Changes both plane scales and the CP line's x scale, but leaves the main AL line's scale
	 * alone.
	 */
	public void setYScale(double new_scale){
		mCPPlaneComponent.setXScale(new_scale);
		mCPLineComponent.setXScale(new_scale);
		mCPPlaneComponent.setYScale(new_scale);
	}
	
	public void resetProjection(){
		setXCenter(0);
		setYCenter(0);
		setXScale(100);
		setYScale(100);
	}
	
	public void setHighlighted(Expression ex){
		mSet.setBit(ex, ALSet.HIGHLIGHTED_BIT);
	}
	
	public void clearAllHighlighted(){
		mSet.clearBit(ALSet.HIGHLIGHTED_BIT);
	}
	
	public void clearAllTracked(){
		mSet.clearBit(ALSet.TRACKED_BIT);
	}
	
	/**
	 * A clone is stored, so later changes to val by the caller do not reach the set.
	 */
	public void add(Expression val){
		if (val == null) return;
		mSet.add(val.clone());
		mManager.setDirty();
	}
	
	public void setVariableValue(char var, Expression e){
		mSet.setVariableValue(var, e, mDomain);
	}
	
	public void setVariableValue(char var, double x){
		mSet.setVariableValue(var, Expression.real(x), mDomain);
	}
	
	public Expression getVariableValue(char var){
		return mSet.getVariableValue(var);
	}
	
	public VariableValues getVariableValues(){
		return mSet.getVariableValues();
	}
	
	/**
	 * When a value is tracked it starts at index 0, and then every tracked value, including the
	 * new one, is incremented. Any value that reaches 3 is untracked. For example, after tracking
	 * A, B and C in that order, C is 1, B is 2 and A is 3, so A loses TRACKED_BIT.
	 */
	public void toggleTrackedValue(Expression val){
		if (val.checkBit(ALSet.TRACKED_BIT)){
			mSet.clearBit(val, ALSet.TRACKED_BIT);
		}
		else {
			val.mTrackingIndex = 0;
			mSet.setBit(val, ALSet.TRACKED_BIT);
			//Untrack values that are older than the two most recent ones
			List<Expression> tlist = mSet.getIfBit(ALSet.TRACKED_BIT);
			for(Expression t: tlist){
				t.mTrackingIndex++;
				if (t.mTrackingIndex > 2){
					mSet.clearBit(t, ALSet.TRACKED_BIT);
				}
			}
		}
	}

	public void toggleHiddenValue(Expression val){
		boolean state = val.checkBit(ALSet.HIDDEN_BIT);
		mSet.setBit(val, ALSet.HIDDEN_BIT, !state);
	}

	public void toggleShowLinesValue(Expression val){
		boolean state = val.checkBit(ALSet.DISPLAY_LINES_BIT);
		mSet.setBit(val, ALSet.DISPLAY_LINES_BIT, !state);
	}
	
	public void setPostit(Expression val, boolean on){
		// Picks every value within 1e-8 of val's real value, so all values at the same point get
		// the same post-it state.
		List<Expression> tlist = mSet.pickInterval(val.getRealValue(), 0.00000001);
		if (tlist == null || tlist.isEmpty()) return;
		for(Expression t: tlist){
			mSet.setBit(t, ALSet.POSTIT_BIT, on);
		}
	}
	
	/**
	 * As with setPostit, this acts on every value within 1e-8 of val.
	 */
	public void setGroupLeader(Expression val){
		List<Expression> tlist = mSet.pickInterval(val.getRealValue(), 0.00000001);
		if (tlist == null || tlist.isEmpty()) return;
		for (Expression t: tlist){
			// Only val keeps DISPLAY_BIT; the other values at the same point lose it.
			mSet.setBit(t, ALSet.DISPLAY_BIT, val == t);
		}
	}
	
	public void clear(){
		// The mode is reset first, so tool input and output values are dropped before the set is
		// cleared.
		setInteractionMode(InteractionMode.ARROW_MODE, null);
		mSet.clear();
		mManager.setDirty();
	}

	public ALSet getSet(){
		return mSet;
	}

	public ExpressionRenderContext getContext(){
		return mContext;
	}
	
	/**
	 * The mode argument is ignored; the main AL line is always returned.
	 */
	public ALDisplayComponent getMainDisplayComponent(DisplayMode mode){
		return mALLineComponent;
	}
	
	public JComponent getToplevel(DisplayMode mode){
		if (mode == DisplayMode.AL_DISPLAY) return mALToplevel;
		if (mode == DisplayMode.CP_DISPLAY) return mCPToplevel;
		return null;
	}

	
	/**
	 * Chooses a tick spacing in value units so that one tick spans roughly 80 to 200 pixels. The
	 * first loops bring res*xscale into the range 40 to 400 in powers of ten, within the bounds
	 * 1e-6 and 1e6, and a final doubling or halving refines it. Example with xscale 3: res goes 1
	 * to 10 to 100, which gives 300 pixels; since 300 is over 200 it is halved to 50, so one tick
	 * spans 150 pixels.
	 */
	public static double getTick(double xscale){
		double res = 1;
		while(res*xscale < 40 && res < 1000000){
			res *= 10;
		}
		while(res*xscale >= 400 && res > 0.000001){
			res /= 10;
		}
		if (res * xscale < 80) res *= 2;
		if (res * xscale > 200) res /= 2;
		return res;
	}
	
	/**
	 * Collects the ROOTOF values in the set whose polynomial operand equals min. A constant min
	 * yields an empty list.
	 */
	public ArrayList<Expression> getRootsOf(IntPolynomial min){
		ArrayList<Expression> l = new ArrayList<Expression>();
		if (min.isConstant()) return l;
		List <Expression> operands = mSet.getValues();
		IntPolynomial ip = null;
		for(Expression e: operands){
			//Only root nodes
			if (!e.hasNodeType(Expression.ROOTOF_NODE)) continue;
			ip = e.getOp(1).isIntPolynomial();
			if (ip == null || !min.equals(ip)) continue;
			l.add(e);
		}
		return l;
	}
	
	public boolean providesRationalRoots(IntPolynomial min){
		List<Expression> rl = getRootsOf(min);
		for(Expression e: rl){
			if (e.getOp(0).isRational()) return true;
		}
		return false;
	}
	
	/**
	 * Factors min over the rational roots found among the set's ROOTOF values. Each root n/d is
	 * divided out for as long as it still evaluates to zero, so repeated roots give repeated
	 * factors. Each nonzero root adds a factor var - n/d and multiplies k by d; a zero root adds
	 * just var. A leftover constant folds into k, while a leftover polynomial becomes a final
	 * factor. If k is not 1 it is placed first, and a single factor is returned without a product
	 * around it.
	 */
	public Expression reduceRationalRoots(IntPolynomial min, char var){
		IntPolynomial remaining = min.clone();
		ArrayList<Expression> factors = new ArrayList<Expression>();
		long k = 1, n, d;
		List<Expression> rl = getRootsOf(min);
		for(Expression e: rl){
			if (!e.getOp(0).isRational()) continue;
			Rational r = e.getOp(0).getRationalValue();
			n = r.numerator();
			d = r.denominator();
			while(remaining.eval(n, d) == 0){
				remaining.divide(n, d);
				//Create divisor and compute accumulated coefficient
				Expression monom = Expression.variable(var);
				if (n != 0){
					if (n < 0){
						monom = Expression.add(monom, Expression.rational(-n, d));
					}
					else {
						monom = Expression.sub(monom, Expression.rational(n, d));
					}
					// Multiplying by d accounts for the monic factor: for the root -1/2 the factor
					// is x + 1/2, and d*(x + 1/2) = 2x + 1.
					k *= d;
				}
				monom.canonicalize();
				factors.add(monom);
				if (remaining.isConstant()) break;
			}
			if (remaining.isConstant()) break;
		}
		//Prepare final result
		if (remaining.isConstant()) k *= remaining.getCoef(0);
		else factors.add(remaining.toExpression(var));
		if (k != 1) factors.add(0, Expression.integer(k));
		if (factors.size() == 1) return factors.get(0);
		//Product of the collected factors
		return new Expression(Expression.PRODUCT_NODE, factors);
	}
	
	/**
	 * Returns a clone of the set attached to the first history entry equal to expr that has one,
	 * so callers cannot change the stored set.
	 */
	public Expression getAssociatedSet(Expression expr){
		if (expr == null) return null;
		List<Expression> rl = mSet.getHistory();
		for(Expression r: rl){
			if (!Expression.areEqual(r, expr)) continue;
			Expression s = mSet.getAssociatedSet(r, false);
			if (s != null) return s.clone();
		}
		return null;
	}
	
	/**
	 * Writes one line per value, "AL [*flags ]expr", where the flag letters are d, l, p, h and g.
	 * Each value is followed by "AL + set" if it has an associated set. Switching to arrow mode
	 * first removes tool operand and target values, so they are not saved. MARKED_BIT ensures that
	 * each value is written at most once, and that a set already written as a "+" line is not
	 * written again as a plain value later in the history.
	 */
	public synchronized void writeState(Writer fileWriter) throws IOException {
		setInteractionMode(InteractionMode.ARROW_MODE, null);
		fileWriter.write("# Algebraic line elements\r\n");
		//MARKED_BIT marks values that have already been written
		mSet.clearBit(ALSet.MARKED_BIT);
		List<Expression> rl = mSet.getHistory();
		for(Expression r: rl){
			if (r.checkBit(ALSet.MARKED_BIT)) continue;
			if (r.isIntegerNode()) continue; //Integer nodes are not written
			fileWriter.write("AL ");
			//Write internal state bits if set
			String s = "";
			if (r.checkBit(ALSet.DISPLAY_BIT)) s+="d";
			if (r.checkBit(ALSet.DISPLAY_LINES_BIT)) s+="l";
			if (r.checkBit(ALSet.POSTIT_BIT)) s+="p";
			if (r.checkBit(ALSet.HIDDEN_BIT)) s+="h";
			if (r.checkBit(ALSet.GRAPHED_BIT)) s+="g";
			if (s.length() > 0) fileWriter.write("*"+s+" ");
			fileWriter.write(r.toString());
			fileWriter.write("\r\n");
			mSet.setBit(r, ALSet.MARKED_BIT);
			//Write associated set if any
			Expression s1 = mSet.getAssociatedSet(r, false);
			if (s1 != null){
				fileWriter.write("AL + " + s1.toString() + "\r\n");
				mSet.setBit(s1, ALSet.MARKED_BIT);
			}
		}
	}
	
	/**
	 * Parses one line in writeState's format. For "AL *dl 1/2" the flags are "dl" and the
	 * expression text is "1/2". After a "+" the position skips both the plus sign and the space
	 * that follows it.
	 */
	public synchronized void readStateLine(String line){
		Expression expr = null;
		String s, flags = "";
		int pos = 0;
		boolean append = false;
		if (line.substring(0, 3).compareTo("AL ") != 0) return;
		pos = 3;
		//Check for state bit flags
		if (line.charAt(pos) == '*'){
			pos++;
			while(line.charAt(pos) != ' '){
				flags += line.charAt(pos);
				pos++;
			}
			pos++;
		}
		if (line.charAt(pos) == '+'){
			pos += 2;
			append = true;
		}
		s = line.substring(pos);
		expr = Expression.parse(new StringReader(s));
		// A failed parse forgets the last value, so a following "+" line is not attached to an
		// earlier value.
		if (expr == null){
			mReadStateLineLast = null;
			return;
		}
		// A "+" line with no pending value falls through and is added as an ordinary value.
		// Clearing the last value afterwards means each value can take only one set.
		if (append && mReadStateLineLast != null){
			//Add the expression as an associated set for the current expression
			mSet.associateSet(mReadStateLineLast, expr);
			mReadStateLineLast = null;
			return;
		}
		mSet.add(expr);
		mReadStateLineLast = expr;
		//Set remembered bits
		if (flags.contains("d")) mSet.setBit(expr, ALSet.DISPLAY_BIT);
		if (flags.contains("l")) mSet.setBit(expr, ALSet.DISPLAY_LINES_BIT);
		if (flags.contains("p")) mSet.setBit(expr, ALSet.POSTIT_BIT);
		if (flags.contains("h")) mSet.setBit(expr, ALSet.HIDDEN_BIT);
		if (flags.contains("g")) mSet.setBit(expr, ALSet.GRAPHED_BIT);
	}
	
	public void notifySetUpdated(){
		// The tracking panes are laid out first, because this call can create or remove them
		// before they are repainted below.
		layoutALDisplayComponents();
		mALHistoryComponent.updateLayout();
		mALLineComponent.repaint();
		if (mALTrackingComponent1 != null) mALTrackingComponent1.repaint();
		if (mALTrackingComponent2 != null) mALTrackingComponent2.repaint();
		mALHistoryComponent.repaint();
		mCPLineComponent.repaint();
		mCPPlaneComponent.repaint();
	}
	
	public void runPopupMenu(MouseEvent e, Expression target){
		ALDisplayComponent p = null;
		if (target == null) return;
		mPopupTarget = target;
		JPopupMenu menu = new JPopupMenu();
		MenuFactory factory = new MenuFactory(mManager.getTranslator());
		// The cast fails when the menu is opened from the history component; p is then null, and
		// the show-lines item is offered there as well.
		try{
			p = (ALDisplayComponent) e.getComponent();
		}
		catch(Throwable t){
			p = null;
		}
		if (target.isNumerical()){
			//Hide/show, track/untrack
			if (target.checkBit(ALSet.HIDDEN_BIT)){
				factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.VALUE_UNHIDE);
			}
			else {
				factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.VALUE_HIDE);
			}
			//Track/untrack option is available only in AL main mode
			if (mManager.isALActive()){
				if (target.checkBit(ALSet.TRACKED_BIT)){
					factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.VALUE_UNTRACK);
				}
				else {
					factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.VALUE_TRACK);
				}
			}
			//Hide/Show lines option is available only in AL main mode
			if (p != mCPLineComponent && mManager.isALActive()){
				if (target.checkBit(ALSet.DISPLAY_LINES_BIT)){
					factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.VALUE_UNSHOWLINES);
				}
				else {
					factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.VALUE_SHOWLINES);
				}
			}
		}
		//Edit set
		if (target.hasType(Expression.BOOLEAN_TYPE_BIT) && canEditSet(target)){
			factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.VALUE_EDIT_SET);
		}
		//Remove from set (this is always shown)
		factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.VALUE_DELETE);
		//Function and polynomial operations
		factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.VALUE_INSERT_IN_AM);
		//Copy to the clipboard as MathML
		factory.insertMenuItem(menu, this, MenuFactory.MenuCommand.EDIT_COPY);
		//Graph operations (CP mode)
		if (target.hasType(Expression.NUMBER_TYPE_BIT)){
			// ORs together the variable masks of all visible values; the loop below counts bits 0
			// to 25 of that mask.
			int vars = 0;
			for(Expression e1: mSet.getValues()){
				if (e1.checkBit(ALSet.HIDDEN_BIT)) continue;
				vars |= e1.getAllVariables();
			}
			int count = 0;
			// Counts the letters 'a' to 'z' used by visible values; hidden values (HIDDEN_BIT) are
			// excluded.
			for(int bit = 0; bit < 26; bit++){
				if ((vars & (1 << bit)) != 0) count++;
			}
			if (count >= 1){
				int plane = 0;
				// For a value that is already graphed, its current graph variables are passed on
				// so the menu can reflect them.
				if (target.checkBit(ALSet.GRAPHED_BIT)) plane = target.getGraphVariables();
				factory.insertVariableMenu(menu, this, vars, plane);
			}
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}
	
	@Override
	public void processMenuCommand(MenuFactory.MenuCommand cmd, int variable){
		// Cases that break fall through to the integer update, notifySetUpdated and the clearing
		// of the target at the end. Cases that return skip all three.
		switch(cmd){
		case VALUE_DELETE:
			mSet.remove(mPopupTarget);
			mManager.setDirty();
		break;
		case VALUE_TRACK: case VALUE_UNTRACK:
			this.toggleTrackedValue(mPopupTarget);
		break;
		case VALUE_HIDE: case VALUE_UNHIDE:
			this.toggleHiddenValue(mPopupTarget);
		break;
		case VALUE_SHOWLINES: case VALUE_UNSHOWLINES:
			this.toggleShowLinesValue(mPopupTarget);
		break;
		case VALUE_EDIT_SET:
			setInteractionMode(InteractionMode.SET_EDIT_MODE, mPopupTarget);
		break;
		case VALUE_INSERT_IN_AM:
			mManager.setAMTo(mPopupTarget);
			mPopupTarget = null;
			mManager.activateAM();
			return;
		case VALUE_INSERT_IN_CP:
			mSet.setBit(mPopupTarget, ALSet.GRAPHED_BIT);
			// The target's single variable letter becomes a zero-based index, so 'a' is 0.
			int var = mPopupTarget.getSingleVariable() - 'a';
			mPopupTarget.clearGraphVariables();
			mPopupTarget.toggleGraphVariable(var);
			mPopupTarget.setGraphColor(mGraphColor++);
			mPopupTarget = null;
			mCPPlaneComponent.repaint();
			mManager.activateCP();
			return;
		case VALUE_REMOVE_FROM_CP:
			mSet.clearBit(mPopupTarget, ALSet.GRAPHED_BIT);
			mPopupTarget.clearGraphVariables();
			mPopupTarget = null;
			mCPPlaneComponent.repaint();
			mManager.activateCP();
			return;
		case VALUE_TOGGLE_VAR_IN_CP:
			// If the value is already graphed, the variable is toggled, and turning off the last
			// variable ungraphs the value. Otherwise the value is graphed from scratch with only
			// this variable and a new color.
			if (mSet.checkBit(mPopupTarget, ALSet.GRAPHED_BIT)){
				mPopupTarget.toggleGraphVariable(variable);
				if (mPopupTarget.getGraphVariables() == 0) mSet.clearBit(mPopupTarget, ALSet.GRAPHED_BIT);
			}
			else {
				mSet.setBit(mPopupTarget, ALSet.GRAPHED_BIT);
				mPopupTarget.clearGraphVariables();
				mPopupTarget.toggleGraphVariable(variable);
				mPopupTarget.setGraphColor(mGraphColor++);
			}
			mPopupTarget = null;
			mCPPlaneComponent.repaint();
			mManager.activateCP();
			return;
		case TOOL_ARROW:
			setInteractionMode(InteractionMode.ARROW_MODE, null);
		return;
		case TOOL_ADD:
			setInteractionMode(InteractionMode.ADD_MODE, null);
		return;
		case TOOL_MUL:
			setInteractionMode(InteractionMode.MUL_MODE, null);
		return;
		case TOOL_POW:
			setInteractionMode(InteractionMode.POW_MODE, null);
		return;
		case TOOL_ROOT:
			setInteractionMode(InteractionMode.ROOT_MODE, null);
		return;
		case TOOL_CMP:
			setInteractionMode(InteractionMode.CMP_MODE, null);
		return;
		case CLEAR_CP:
			mSet.clearBit(ALSet.GRAPHED_BIT);
			mCPPlaneComponent.repaint();
			return;
		case EDIT_COPY:
			mManager.copyToClipboard(mPopupTarget);
			mPopupTarget = null;
			return;
		}
		mSet.updateIntegers(null);
		notifySetUpdated();
		mPopupTarget = null;
	}
	
	public void updateLayout(DisplayMode mode){
		if (mode == DisplayMode.AL_DISPLAY){
			mALHistoryComponent.updateLayout();
			layoutALDisplayComponents();
		}
	}
	
	/**
	 * Splits the display panel among the main line and up to two tracking panes, each pane a
	 * quarter of the width wide. Tracked values that are infinite, NaN, larger in magnitude than
	 * 1e12, or at position 0 are skipped. The sign of a position decides the side: with a width of
	 * 900 and one tracked value of positive position, the main line spans 0 to 675 and the pane
	 * spans 675 to 900.
	 */
	private void layoutALDisplayComponents(){
		int totalW = (int)mALDisplayP.getSize().getWidth();
		int totalH = (int)mALDisplayP.getSize().getHeight();
		int tw = 1 * totalW / 4;
		int off = 0;
		List<Expression> tlist = mSet.getIfBit(ALSet.TRACKED_BIT);
		int count = 0;
		double [] centers = {0.0, 0.0};
		int [] positions = {0, 0};
		// Half a pane's width in value units: with a width of 900 and a scale of 100 it is
		// 112.5/100 = 1.125. A second tracked value closer than this to the first ends the search,
		// so later tracked values are not considered.
		double MIN_3_INT_WIDTH = 0.5 * tw / mALLineComponent.getXScale();
		for(Expression t: tlist){
			double center = t.getRealValue();
			if (Double.isInfinite(center) || Double.isNaN(center)) continue;
			if (Math.abs(center) > 1e12) continue;
			int position = mALLineComponent.getPosition(center);
			if (position == 0) continue;
			if (count == 1){ // we have a line already
				if (Math.abs(centers[0] - center) < MIN_3_INT_WIDTH) break; //Do not show another line - the line would be drawn right over the existing one
			}
			centers[count] = center;
			positions[count] = position;
			count++;
			if (count >= 2) break; //The maximum number of tracking lines is 2
		}
		// Unneeded panes are removed and missing ones created before setBounds is called on them
		// below.
		if (count < 2 && mALTrackingComponent2 != null){
			mALDisplayP.remove(mALTrackingComponent2);
			mALTrackingComponent2 = null;
		}
		if (count < 1 && mALTrackingComponent1 != null){
			mALDisplayP.remove(mALTrackingComponent1);
			mALTrackingComponent1 = null;
		}
		if (count >= 1 && mALTrackingComponent1 == null){
			mALTrackingComponent1 = new ALDisplayComponent(this, false);
			mALTrackingComponent1.setVisible(true);
			mALDisplayP.add(mALTrackingComponent1);
		}
		if (count >= 2 && mALTrackingComponent2 == null){
			mALTrackingComponent2 = new ALDisplayComponent(this, false);
			mALTrackingComponent2.setVisible(true);
			mALDisplayP.add(mALTrackingComponent2);
		}
		switch(count){
		case 0:
			mALLineComponent.setBounds(0, 0, totalW, totalH);
		break;
		case 1:
			//We have one tracking line
			double center0 = centers[0];
			int pos0 = positions[0];
			mALTrackingComponent1.setXCenter(center0);
			mALTrackingComponent1.setXScale(mALLineComponent.getXScale());
			mALTrackingComponent1.setPosition(pos0);
			//Decide which side to put the line on
			if (pos0 > 0){
				mALLineComponent.setBounds(off, 0, totalW - tw, totalH);
				mALTrackingComponent1.setBounds(off + totalW - tw, 0, tw, totalH);
			}
			else {
				mALLineComponent.setBounds(off + tw, 0, totalW - tw, totalH);
				mALTrackingComponent1.setBounds(0, 0, tw, totalH);
			}
		break;
		case 2:
			int p0 = positions[0];
			int p1 = positions[1];
			if (p0 > 0 && p1 > 0){
				//Put the lines to the right
				mALLineComponent.setBounds(off, 0, totalW - tw * 2, totalH);
				mALTrackingComponent1.setBounds(off + totalW - tw * 2, 0, tw, totalH);
				mALTrackingComponent2.setBounds(off + totalW - tw, 0, tw, totalH);
			}
			else if (p0 < 0 && p1 < 0){
				//Put the lines to the left
				mALLineComponent.setBounds(off + tw * 2, 0, totalW - tw * 2, totalH);
				mALTrackingComponent1.setBounds(off + 0, 0, tw, totalH);
				mALTrackingComponent2.setBounds(off + tw, 0, tw, totalH);
			}
			else {
				//Place line components symmetrically at the sides
				mALLineComponent.setBounds(off + tw, 0, totalW - tw * 2, totalH);
				mALTrackingComponent1.setBounds(off + 0, 0, tw, totalH);
				mALTrackingComponent2.setBounds(off + totalW - tw, 0, tw, totalH);
			}
			// Pane 1 always gets the smaller center and position, and pane 2 the larger, which
			// matches their left-to-right order in all three layouts.
			double c0 = Math.min(centers[0], centers[1]);
			int ppp0 = Math.min(positions[0], positions[1]);
			mALTrackingComponent1.setXCenter(c0);
			mALTrackingComponent1.setXScale(mALLineComponent.getXScale());
			mALTrackingComponent1.setPosition(ppp0);
			double c1 = Math.max(centers[0], centers[1]);
			int ppp1 = Math.max(positions[0], positions[1]);
			mALTrackingComponent2.setXCenter(c1);
			mALTrackingComponent2.setXScale(mALLineComponent.getXScale());
			mALTrackingComponent2.setPosition(ppp1);
		break;
		}
	}
	
	/**
	 * Sets paint background for graphics context based on state of an expression value.
	 * 
	 * @param g graphics context to set the background on
	 * @param expr value whose state bits select the color
	 */
	public void setBackground(Graphics2D g, Expression expr){
		// Only the first matching bit chooses the color, so a tool output that is also tracked is
		// painted with the target color.
		if (expr.checkBit(ALSet.TOOL_OUTPUT_BIT)){
			g.setBackground(TARGET_COLOR);
		}
		else if (expr.checkBit(ALSet.TOOL_INPUT_BIT)){
			g.setBackground(OPERAND_COLOR);
		}
		else if (expr.checkBit(ALSet.TRACKED_BIT)){
			g.setBackground(TRACKED_COLOR);
		}
		else if (expr.checkBit(ALSet.POSTIT_BIT)){
			g.setBackground(POSTIT_COLOR);
		}
		else {
			g.setBackground(NORMAL_COLOR);
		}
	}
	
	public void zoomTo(double center){
		mALLineComponent.setXCenter(center);
	}
	
	/**
	 * Asks an ALDisplayComponent first, then an ALHistoryComponent. A failed cast throws and is
	 * caught, so any other component, or no hit in either, yields null.
	 */
	public Expression pickValueByLabel(MouseEvent e){
		Expression s;
		Component c;
		
		c = e.getComponent();
		try{
			s = ((ALDisplayComponent)c).pickValueBitmap(e.getX(), e.getY());
			if (s != null) return s;
		}
		catch(Exception ex){
			s = null;
		}
		try{
			s = ((ALHistoryComponent)c).pickValueBitmap(e.getX(), e.getY());
			if (s != null) return s;
			if (s == null) return null;
			return s;
		}
		catch(Exception ex){
			s = null;
			return null;
		}
	}
}
