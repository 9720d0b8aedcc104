/*
 * Draws the manager's expressions as a vertical list in Swing. updateLayout measures each
 * expression's bitmap, stores its top-left position under AM_MAIN_OFFSET and sizes the component
 * from the stacked heights. paintComponent reads those offsets, skipping any expression that has
 * none, so updateLayout must run whenever the list changes. Painting lays down row backgrounds,
 * subset boxes and selection marks first, and draws the bitmaps last on top of them.
 */
package galrozo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class AMDisplayComponent extends JComponent {
	final boolean DEBUG = false;
	
	private AMManager mManager;
	private ExpressionRenderContext mContext;
	
	public AMDisplayComponent(AMManager manager) {
		super();
		mManager = manager;
		mContext = mManager.getContext();
	}
	
	/**
	 * Layout
	 */

	public void updateLayout() {
		// px is a fixed left margin of 20 pixels; py is the running top of the next row.
		int py = 0;
		int px = 20;
		int mdx = 0;
		// On calcule les tailles
		for(AMManager.AMExpression v : mManager.getValues()) {
			Expression e = v.expression;
			// The old offset is cleared before measuring, so the stored position always comes from
			// this pass.
			e.clearDisplayOffsets(Expression.AM_MAIN_OFFSET);
			BufferedImage bitmap;
			bitmap = e.getBitmap(mContext);
			int dx = bitmap.getWidth();
			int dy = bitmap.getHeight();
			e.setDisplayOffsets(Expression.AM_MAIN_OFFSET, px, py);
			// Each row advances by its bitmap height plus one pixel, the space for the separator
			// line drawn in paintComponent.
			py += dy + 1;
			mdx = Math.max(mdx, dx);
		}
		// 40 pixels of width and 100 of height are added as margins around the content.
		mdx += 40;
		py += 100;
		setSize(new Dimension(mdx,py));
		setPreferredSize(new Dimension(mdx,py));
		setMinimumSize(new Dimension(400,20));
	}
	
	/**
	 * Rendering the graphical component
	 */

	private static final long serialVersionUID = 1L;
	
	@Override protected void paintComponent(Graphics g) {
		int dx = getWidth();
		int dy = getHeight();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setBackground(Color.lightGray);
		g2.clearRect(0, 0, dx, dy);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.black);
		// ix counts rows, including skipped ones, so the last value can be recognised.
		int ix = -1;
		int py = 0;
        int nvalues = mManager.getValues().size();
		for(AMManager.AMExpression v : mManager.getValues()) {
			Expression e = v.expression;
			ix++;
			if(!e.isDisplayOffsetDefined(Expression.AM_MAIN_OFFSET)) continue;

			int ey = (int)e.getDisplayOffsets(Expression.AM_MAIN_OFFSET).getY();
			py = ey;
			int ody = e.getBitmap(mContext).getHeight();
			int dr;
            // The last value gets a pale blue background, which takes precedence over the yellow
            // used for the highlighted value.
            if(ix == nvalues - 1) {
                g2.setBackground(Color.getHSBColor(0.66f, 0.1f, 1f));
            } else if(mManager.getHighlightedValue() == e) {
                g2.setBackground(Color.yellow);
            } else {
                g2.setBackground(Color.white);
            }
			g2.clearRect(0, py, dx, ody);
			dr = v.subset != null ? 1 : 0;
			if(dr > 0) {
		        g2.setBackground(Color.getHSBColor(0.333f, 0.2f, 1));
				ExpressionRenderBox box = v.subset.getBox();
				// The box of a row's own subset is cleared in pale green over the row background.
				v.subset.root.clearBox(g2, Expression.AM_MAIN_OFFSET, box, 2);
			}
			py += ody;
			g2.setColor(Color.black);
			g2.drawLine(0,py,dx-1,py);
			py += dr;
		}
		ExpressionSubset selGroup = mManager.getSelectedSubset();
		if(selGroup != null) {
			ExpressionRenderBox box = selGroup.getBox();
			g2.setBackground(Color.getHSBColor(0.166f, 0.8f, 1));
			selGroup.root.clearBox(g2, Expression.AM_MAIN_OFFSET, box, 2);
			selGroup.getExpression();
			g2.setColor(Color.red);
		}
		ExpressionSubset hltGroup = mManager.getHighlightedSubset();
		if(hltGroup != null) {
			ExpressionRenderBox box = hltGroup.getBox();
			g2.setColor(Color.red);
			hltGroup.root.drawBox(g2, Expression.AM_MAIN_OFFSET, box, 2);
		}
		// The bitmaps are drawn in a separate final pass, so the backgrounds and boxes painted
		// above lie beneath them.
		for(AMManager.AMExpression v : mManager.getValues()) {
			Expression e = v.expression;
			if(!e.isDisplayOffsetDefined(Expression.AM_MAIN_OFFSET)) continue;
			e.drawBitmap(g2, Expression.AM_MAIN_OFFSET, false, 0);
		}
		g2.setColor(Color.black);
		g2.drawLine(0,0,0,dy);
		// g2 is a copy made by create(), so disposing of it leaves the caller's Graphics
		// untouched.
		g2.dispose();
	}
}
