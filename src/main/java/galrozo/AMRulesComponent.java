/*
 * Lays out the manager's rules as ruleset boxes in two columns and paints them, highlighting rules
 * that apply to the current selection. updateLayout walks getRules() in order, records each rule's
 * row through setBox, places the description bitmaps and builds the RulesetInfo list.
 * paintComponent then reads those boxes and that list. Both methods are synchronized on the
 * component, so a paint never sees a half-built list. Rules of one ruleset share a box only while
 * they are adjacent in getRules().
 */
package galrozo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Lays out the rules as rows grouped into ruleset boxes across two columns, each
 * RULE_DISPLAY_WIDTH wide, and paints them. Only rules whose isUserRule() matches SHOW_USER_RULES
 * are shown.
 */
public class AMRulesComponent extends JComponent {
	static final int RULE_DISPLAY_HEIGHT = 20;
	static final int RULE_DISPLAY_WIDTH = 250;
	
	/**
	 * Geometry of one ruleset box: x, y, w and h cover the 20-pixel name header plus all rule
	 * rows, and hue picks the fill colour.
	 */
	class RulesetInfo {
		public String name;
		public int x, y;
		public int w, h;
		public float hue;
	}
	
	private AMManager mManager;
	private ExpressionRenderContext mContext;
	private ArrayList<RulesetInfo> mRulesets;
	
	public AMRulesComponent(AMManager m){
		super();
		mManager = m;
		mContext = new ExpressionRenderContext(12);
		mRulesets = new ArrayList<RulesetInfo>();
	}
	
	public synchronized void updateLayout(){
		mRulesets.clear();
		
		// Running bottom edge of each column; a new box always starts below the column it is
		// placed in.
		int[] ypos = {0,0};
		RulesetInfo curset = null;
		int column = 0;
		int ruleindex = 0;
		boolean specialmode = (mManager.getRulesDisplayMode() == AMManager.SHOW_USER_RULES);
		
		for(AMRule rule : mManager.getRules()){
			boolean is_special = rule.isUserRule();
			// Every rule, shown or not, first loses its old box and bitmap position, so hidden
			// rules keep a zero box.
			rule.setBox(0, 0, 0, 0);
			Expression e = rule.descriptionExpression();
			if(e != null){
				// display offset slot 4 holds the rule bitmap position
				e.clearDisplayOffsets(Expression.AM_RULE_OFFSET);
			}
			if(is_special != specialmode){
				continue;
			}

			// A change of ruleset name closes the open box and leaves a 2-pixel gap below it in
			// the current column.
			if(curset != null && rule.ruleset().compareTo(curset.name) != 0){
				mRulesets.add(curset);
				ypos[column] += 2;
				curset = null;
			}
			
			if(curset == null){
				curset = new RulesetInfo();
				curset.name = rule.ruleset();
				curset.hue = 0.6f;
				if(is_special){
					curset.hue = 0.9f;
					column = 0;
				}
				// Once column 0 passes 600 pixels and column 1 is shorter, new boxes go to column
				// 1 and stay there. Only a user-rule box resets to column 0, and user-rule boxes
				// span both columns.
				if(ypos[0] > 600 && ypos[1] < ypos[0] && !is_special){
					column = 1;
				}
				if(column == 0 && rule.ruleset().startsWith("Mul")){
					column = 1; //multiplication rules go to the right column
				}
				// Example: the first box in an empty column starts at y=2, its header ends at 22,
				// and its first rule row starts there.
				ypos[column] += 2;
				curset.x = column*RULE_DISPLAY_WIDTH;
				curset.w = RULE_DISPLAY_WIDTH;
				curset.y = ypos[column];
				curset.h = RULE_DISPLAY_HEIGHT;
				if(is_special){
					curset.w = 2*RULE_DISPLAY_WIDTH;
				}
				ypos[column] += RULE_DISPLAY_HEIGHT;
			}
			
			int ed_height = RULE_DISPLAY_HEIGHT;
			if(e != null){
				int size = e.getBitmap(mContext).getHeight();
				// The bitmap is indented 14 pixels from the box edge. A bitmap up to 20 pixels
				// tall is placed within the fixed row, shifted by its ascent. A taller one starts
				// at the row top and the row grows to its height, so a 30-pixel bitmap gives a
				// 30-pixel row.
				int i = curset.x + RULE_DISPLAY_HEIGHT - 6;
				if(size <= RULE_DISPLAY_HEIGHT){
					e.setDisplayOffsets(Expression.AM_RULE_OFFSET, i,
						ypos[column] + RULE_DISPLAY_HEIGHT - 12 - e.ascent());
				} else {
					e.setDisplayOffsets(Expression.AM_RULE_OFFSET, i, ypos[column]);
					ed_height = size;
				}
			}
			rule.setBox(curset.x, ypos[column], curset.w, ed_height);
			curset.h += ed_height;
			ypos[column] += ed_height;
		}
		
		if(curset != null){
			mRulesets.add(curset);
		}

		// Width is always both columns, 500 pixels; height is the taller column plus a 4-pixel
		// margin.
		setSize(new Dimension(2*RULE_DISPLAY_WIDTH, Math.max(ypos[0], ypos[1])+4));
		setPreferredSize(new Dimension(2*RULE_DISPLAY_WIDTH, Math.max(ypos[0], ypos[1])+4));
		setMinimumSize(new Dimension(2*RULE_DISPLAY_WIDTH, RULE_DISPLAY_HEIGHT));
	}
	
	@Override
	protected synchronized void paintComponent(Graphics g) {
		int dx = getWidth();
		int dy = getHeight();
		
		Graphics2D g2d = (Graphics2D)(g.create()); //use 2D antialiased graphics
		g2d.setBackground(Color.white);
		g2d.clearRect(0, 0, dx, dy);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Color.black);
		
		int column = 0;
		boolean specialmode = (mManager.getRulesDisplayMode() == AMManager.SHOW_USER_RULES);
		// Box fills go first so rule rows and outlines are drawn over them.
		for(RulesetInfo rs : mRulesets){
			g2d.setColor(Color.getHSBColor(rs.hue, 0.6f, 0.7f));
			g2d.fill(new RoundRectangle2D.Float(rs.x + 2, rs.y, rs.w - 4, rs.h, 8, 8));
		}
		
		g2d.setFont(new Font("SansSerif", Font.PLAIN, 12));
		
		// index counts every rule, hidden ones too, so it matches the getRules() position that
		// getHighlightedRule() reports.
		int index = -1;
		Color c1 = Color.getHSBColor(0, 0.8f, 1);
		Color c2 = Color.getHSBColor(0.166f, 0.8f, 1);
		Color c3 = Color.white;
		
		ExpressionSubset selop = mManager.getSelectedSubset();
		g2d.setColor(Color.black);
		
		for(AMRule rule : mManager.getRules()){
			index++;
			if(rule.isUserRule() != specialmode)
				continue;
			
			// A rule that applies to the selected subset gets c1 if it is also the highlighted
			// rule, otherwise c2; every other row is cleared white.
			if(selop != null && rule.checkSpecial(selop) != 0){
				if(mManager.getHighlightedRule() == index)
					g2d.setBackground(c1);
				else
					g2d.setBackground(c2);
			} else {
				g2d.setBackground(c3);
			}
			
			Expression e = rule.descriptionExpression();
			int x = rule.getX(), y = rule.getY();
			int w = rule.getW(), h = rule.getH(), y1 = y + h;
			// Clears the row inside the box's 3-pixel rounded margin, leaving the row's top pixel
			// line for the divider drawn below.
			g2d.clearRect(x + 3, y1 - h + 1, w - 5, h - 1);
			if(e != null && e.isDisplayOffsetDefined(Expression.AM_RULE_OFFSET)){
				g2d.setBackground(Color.red);
				e.drawBitmap(g2d, Expression.AM_RULE_OFFSET, false, 0);
			} else {
				// Rules without a placed bitmap show their translated description text, with the
				// baseline 5 pixels above the row bottom.
				g2d.drawString(mManager.tr(rule.descriptionString()), x + RULE_DISPLAY_HEIGHT, y1 - 5);
			}
			g2d.setColor(Color.black);
			g2d.drawLine(x + 3, y1 - h, x + w - 3, y1 - h);
		}
		
		g2d.setFont(new Font("SansSerif", Font.BOLD, 12));
		// Outlines and bold names are drawn last, over the rows; each name is centred horizontally
		// in its box and sits in the 20-pixel header.
		for(RulesetInfo rs : mRulesets){
			RoundRectangle2D.Float box = new RoundRectangle2D.Float(rs.x + 2, rs.y, rs.w - 4, rs.h, 8, 8);
			g2d.setColor(Color.black);
			g2d.draw(box);

			TextLayout tl = new TextLayout(rs.name, g2d.getFont(), g2d.getFontRenderContext());
			float tlwidth = (float)(tl.getBounds().getWidth());
			g2d.setColor(Color.white);
			tl.draw(g2d, rs.x + 0.5f*(rs.w - tlwidth), rs.y + RULE_DISPLAY_HEIGHT - 6);
		}
		g2d.dispose();
	}
	
	private static final long serialVersionUID = 1L;
}
