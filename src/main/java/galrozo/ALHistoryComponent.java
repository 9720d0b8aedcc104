/*
 * Lays out and paints the history of the manager's set in three captioned columns side by side:
 * plain expressions, polynomials with their roots, and boolean values paired with their associated
 * sets. updateLayout sorts each history expression into a column and stores its position with
 * setDisplayOffsets under DL_HISTORY_OFFSET, relative to that column. It then shifts every
 * position by its column's origin and resizes the component. paintComponent and pickValueBitmap
 * read those stored positions back, so a layout pass must run before either gives useful results.
 * mPolys and mRootof are rebuilt on every layout, and painting reads them under the same object
 * lock.
 */
package galrozo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;

public class ALHistoryComponent extends JComponent {

    private final boolean DEBUG = false;

    /**
     * Horizontal gap unit, in pixels. Entries are indented by one unit and root values by two, and
     * column widths add two to five units of padding.
     */
    public final int VALUE_OFFSET = 12;
    /**
     * X offset of each polynomial inside the Roots column; paintComponent draws the "Roots of "
     * label in the space to its left.
     */
    public final int POLY_OFFSET = 60;

    private ALManager mManager;
    private ALSet mSet;
    private ExpressionRenderContext mContext;
    /**
     * One stack per column: 0 for regular expressions, 1 for polynomials and roots, 2 for booleans
     * and sets. Their x, y, w and h fields give the column origin and extent used for offsets,
     * captions and sizing.
     */
    private Utils.VStack[] mStack;
    /**
     * Polynomial expressions built during the last layout. paintComponent draws them and their
     * "Roots of " labels from this list, which it reads through getPolys.
     */
    private ArrayList<Expression> mPolys;
    /**
     * Maps each laid-out root expression to the value expression shown in its place. Picking and
     * painting use the mapped expression's bitmap and offsets, but they report or style the root
     * itself.
     */
    private HashMap<Expression, Expression> mRootof;

    /**
     * Last size applied, so updateLayout resizes only when the computed size changes.
     */
    private int mWidth;
    private int mHeight;

    public ALHistoryComponent(ALManager  manager) {
        mManager = manager;
        mSet = mManager.getSet();
        mContext = mManager.getContext();
        mStack = new Utils.VStack[3];
        for (int i = 0; i < 3; i++)
            mStack[i] = new Utils.VStack();
        mPolys = new ArrayList<Expression>();
        mRootof = new HashMap<Expression, Expression>();
        mHeight = 0;
        mWidth = 0;
    }

    /**
     * Hit-tests the history in order and returns the first expression under (x, y). A match counts
     * either on the expression's own bitmap or, for a root, on the value bitmap shown for it.
     * Returns null when nothing matches; the offsets come from the last updateLayout.
     */
    public Expression pickValueBitmap(int x, int y) {
        List<Expression> history = mSet.getHistory();
        for (Expression e : history) {
            if (e.isPointInBitmap(Expression.DL_HISTORY_OFFSET, x, y, false))
                return e;
            if (mRootof.containsKey(e) &&
                    mRootof.get(e).isPointInBitmap(Expression.DL_HISTORY_OFFSET, x, y, false))
                return e;
        }
        return null;
    }

    /**
     * Synchronized with paintComponent so painting never reads half-rebuilt offsets, caches or
     * stacks. MARKED_BIT marks an expression as already placed during this pass. It is cleared up
     * front so every pass starts from nothing.
     */
    public synchronized void updateLayout() {
        List<Expression> history = mSet.getHistory();
        // With no history there is nothing to lay out, so the previous layout and size stay as
        // they were.
        if (history == null)
            return;
        mPolys.clear();
        mRootof.clear();
        mSet.clearBit(ALSet.MARKED_BIT);

        int stack;
        ArrayList<Expression> regular = new ArrayList<Expression>();
        ArrayList<Expression> poly = new ArrayList<Expression>();
        ArrayList<Expression> sets = new ArrayList<Expression>();
        for (int i = 0; i < 3; i++) {
            mStack[i].clear();
            mStack[i].update(200, 0);
        }

        for (Expression e : history) {
            // Skips expressions already placed earlier in this pass, such as roots drawn under
            // their polynomial.
            if (e.checkBit(ALSet.MARKED_BIT))
                continue;
            // Offsets are cleared before the filters below, so an expression filtered out keeps no
            // stale position; paint and pick skip undefined offsets.
            e.clearDisplayOffsets(Expression.DL_HISTORY_OFFSET);
            if (e.checkBit(ALSet.TOOL_INPUT_BIT) || e.checkBit(ALSet.TOOL_OUTPUT_BIT))
                continue;
            if (e.isIntegerNode() || e.isSet())
                continue;
            BufferedImage image = e.getBitmap(mContext);
            int w, h;
            w = image.getWidth();
            h = image.getHeight();
            // Column choice: boolean-typed values go to stack 2, ROOTOF_NODE expressions to stack
            // 1, and everything else to stack 0. The boolean test comes first, so it wins if both
            // apply.
            stack = 0;
            if (e.hasType(Expression.BOOLEAN_TYPE_BIT))
                stack = 2;
            else if (e.hasNodeType(Expression.ROOTOF_NODE))
                stack = 1;

            IntPolynomial ip;
            Expression p = null;
            ip = null;
            // Only a root whose second operand is an integer polynomial gets stack 1. Other roots
            // reach the continue below and are not shown.
            if (stack == 1 && e.getOp(1) != null)
                ip = e.getOp(1).isIntPolynomial();
            if (ip != null) {
                // The polynomial is rebuilt as an expression in the variable 'Z' and placed once.
                // Every root of an equal polynomial is then placed beneath it.
                p = ip.toExpression('Z');
                mPolys.add(p);
                image = p.getBitmap(mContext);

                int yoffset = 1;
                // The first entry in an empty column gets a 5-pixel top gap and later ones get 1
                // pixel. The same rule applies to paired entries in stack 2 and to stack 0.
                if (mStack[1].h == 0) yoffset = 5;

                w = image.getWidth();
                h = image.getHeight();
                // Each entry's y is taken from the column's current h, so entries stack top to
                // bottom in the order they are placed.
                p.setDisplayOffsets(Expression.DL_HISTORY_OFFSET, POLY_OFFSET,
                        mStack[1].h + yoffset);
                mStack[1].update(POLY_OFFSET + w + VALUE_OFFSET, h + yoffset);
                poly.add(p);

                // draw all roots with regard to this polynomial
                yoffset = 1;
                // The scan covers the whole history, including e itself, and compares polynomials
                // with equals. Roots of an equal polynomial held in a different expression are
                // therefore grouped here too. Placed roots are marked for the same reason as
                // out-of-domain ones.
                for (Expression e1 : history) {
                    if (e1.checkBit(ALSet.TOOL_OUTPUT_BIT))
                        continue;
                    if (!e1.hasNodeType(Expression.ROOTOF_NODE) || (e1.getOp(1) == null))
                        continue;

                    IntPolynomial p1 = e1.getOp(1).isIntPolynomial();
                    if (p1 == null || !ip.equals(p1))
                        continue;
                    // A root outside the domain is marked too, so it doesn't lay out its
                    // polynomial again.
                    if (!e1.getOp(0).isInDomain(
                            mManager.getWorkingDomain(),
                            mManager.getVariableValues())) {
                        mSet.setBit(e1, ALSet.MARKED_BIT, true);
                        continue;
                    }
                    Expression rootval = null;
                    if (!mRootof.containsKey(e1)) {
                        Expression root = e1.getOp(0);
                        BigDecimal value = root.getBigDecimalValue();
                        Expression cmp = null;
                        Expression val;
                        if (value != null) {
                            // Truncates toward zero at 15 decimals; for example,
                            // 1.41421356237309504 becomes 1.414213562373095. Roots without a
                            // BigDecimal value fall back to their double value.
                            value = value.setScale(
                                    15, RoundingMode.DOWN);
                            val = Expression.real(value, false);
                        } else
                            val = Expression.real(root.getRealValue());
                        // A REAL_NODE root shows just its value. Any other root shows as
                        // cmp(Expression.VARIANT_CMP_EQ, root, value).
                        if (root.hasNodeType(Expression.REAL_NODE))
                            cmp = val;
                        else {
                            cmp = Expression.cmp(Expression.VARIANT_CMP_EQ, root, val);
                        }
                        cmp.updateValues(null);
                        rootval = cmp;

                        assert rootval != null;
                        mRootof.put(e1, rootval);
                    } else
                        rootval = mRootof.get(e1);
                    mSet.setBit(e1, ALSet.MARKED_BIT, true);

                    image = rootval.getBitmap(mContext);
                    w = image.getWidth();
                    h = image.getHeight();
                    // Root values sit at x 24, to the left of the polynomial at 60, with 1-pixel
                    // gaps between rows.
                    rootval.setDisplayOffsets(Expression.DL_HISTORY_OFFSET,
                            (2 * VALUE_OFFSET),
                            mStack[1].h + yoffset);
                    mStack[1].update(
                            w + 3 * VALUE_OFFSET,
                            yoffset + h);
                    poly.add(rootval);
                }
                continue;
            } else if (stack == 1)
                continue;

            if (stack == 2) {
                // A boolean with no associated set takes a row by itself, always with a 1-pixel
                // gap.
                Expression subset = mSet.getAssociatedSet(e, false);
                if (subset == null) {
                    int yoffset = 1;
                    mSet.setBit(e, ALSet.MARKED_BIT, true);
                    e.setDisplayOffsets(Expression.DL_HISTORY_OFFSET,
                            VALUE_OFFSET, mStack[2].h + yoffset);
                    mStack[2].update(3 * VALUE_OFFSET + w, h + yoffset);
                    sets.add(e);
                    continue;
                }
                int w1 = subset.getBitmap(mContext).getWidth();
                int yoffset = 1;
                if (mStack[2].h == 0)
                    yoffset = 5;
                // A boolean and its set share one row aligned on a common baseline: each is pushed
                // down by the difference between the larger ascent and its own. For ascents 10 and
                // 14, the boolean moves down 4 pixels and the set 0. The row height is the larger
                // ascent plus the larger descent plus 12.
                double ascent = Math.max(e.ascent(), subset.ascent());
                double descent = Math.max(e.descent(), subset.descent());
                double ht = ascent + descent + VALUE_OFFSET;

                mSet.setBit(e, ALSet.MARKED_BIT, true);
                mSet.setBit(subset, ALSet.MARKED_BIT, true);
                e.setDisplayOffsets(Expression.DL_HISTORY_OFFSET,VALUE_OFFSET,
                        mStack[2].h + yoffset + ascent -
                                e.ascent());
                // The set starts 36 pixels past the boolean's bitmap width w, and the row reports
                // a width of w + w1 + 60.
                subset.setDisplayOffsets(Expression.DL_HISTORY_OFFSET,
                        w + 3 * VALUE_OFFSET,
                        mStack[2].h + yoffset + ascent - subset.ascent());
                mStack[2].update(5 * VALUE_OFFSET + w + w1,
                        (int)(ht + yoffset));
                sets.add(e);
                sets.add(subset);
                continue;
            }

            int yoffset = 1;
            if (mStack[0].h == 0) yoffset = 5;

            mSet.setBit(e, ALSet.MARKED_BIT, true);
            e.setDisplayOffsets(Expression.DL_HISTORY_OFFSET, VALUE_OFFSET, mStack[0].h + yoffset);
            mStack[0].update(2 * VALUE_OFFSET + w, h + yoffset);
            regular.add(e);
        }

        history.addAll(mPolys);

        // Columns are placed left to right from (10, 28), each 8 pixels past the previous column's
        // width, and all share the same top y. The loop below adds each column's origin to its
        // entries' column-relative offsets.
        mStack[0].x = 10;
        mStack[0].y = 28;
        mStack[1].x = mStack[0].x + mStack[0].w + 8;
        mStack[1].y = mStack[0].y;
        mStack[2].x = mStack[1].x + mStack[1].w + 8;
        mStack[2].y = mStack[1].y;

        for (int j = 0; j < 3; j++) {
            ArrayList<Expression> stacki = regular;
            if (j == 1)
                stacki = poly;
            else if (j == 2)
                stacki = sets;
            for (Expression e : stacki) {
                // Expressions whose offsets were cleared but never set again are left where they
                // are.
                if (!e.isDisplayOffsetDefined(Expression.DL_HISTORY_OFFSET))
                    continue;

                Point2D loc = e.getDisplayOffsets(Expression.DL_HISTORY_OFFSET);
                e.setDisplayOffsets(Expression.DL_HISTORY_OFFSET,
                        loc.getX() + mStack[j].x, loc.getY() + mStack[j].y);
            }
        }

        // Height is the lowest column bottom plus an 8-pixel margin; width ends 8 pixels past the
        // rightmost column.
        int ht = 0;
        for (int i = 0; i < 3; i++)
            ht = Math.max(ht, mStack[i].y + mStack[i].h);
        ht += 8;
        int wd = mStack[2].x + mStack[2].w;
        wd += 8;

        if ((ht != mHeight) || (wd != mWidth)) {
            mHeight = ht;
            mWidth = wd;

            Dimension dim = new Dimension(wd, ht);

            // The minimum size stays at 620 by 200 whatever the content.
            setSize(dim);
            setPreferredSize(dim);
            setMinimumSize(new Dimension(620, 200));
        }
    }

    /**
     * Runs under the same lock as updateLayout. It clears to white and draws a caption box for
     * each non-empty column. It then draws each history expression at its stored offset, and
     * finally the polynomials with their labels.
     */
    synchronized protected void paintComponent (Graphics g) {
        int w = getWidth();
        int h = getHeight();
        String[] titles = {"Expressions", "Roots", "Sets"};
        float[] hue = {0.0f, 0.1f, 0.7f};

        Graphics2D g2 = (Graphics2D)g.create();
        g2.setBackground(Color.white);
        g2.clearRect(0, 0, w, h);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(Color.black);
        for (int i = 0; i < 3; i++) {
            if (mStack[i].h != 0) {
                Utils.renderCaptionBox(g2, mStack[i].x, mStack[i].y,
                        mStack[i].w, mStack[i].h, titles[i], hue[i]);
            }
        }
        g2.setBackground(Color.white);

        List<Expression> exps = mSet.getHistory();
        for (Expression e : exps) {
            Expression f = e;
            // A root is drawn as its value expression, but the highlight and boolean checks below
            // still test the history expression itself.
            if (mRootof.containsKey(e))
                f = mRootof.get(e);
            if (!f.isDisplayOffsetDefined(Expression.DL_HISTORY_OFFSET))
                continue;

            int bmpStyle = 0;
            // HIGHLIGHTED_BIT is the bit the manipulation tool sets on hover and drag; it selects
            // bitmap style 1.
            if (e.checkBit(ALSet.HIGHLIGHTED_BIT))
                bmpStyle = 1;

            g2.setColor(Color.black);
            f.drawBitmap(g2, Expression.DL_HISTORY_OFFSET, true, bmpStyle);
            // In ARROW_MODE each boolean gets a 12-pixel disc 3 pixels right of its bitmap, green
            // when true and red when false. The disc's top is 6 pixels above top plus ascent, so
            // it is centred on the baseline.
            if (e.hasType(Expression.BOOLEAN_TYPE_BIT) && mManager.getInteractionMode() == ALManager.InteractionMode.ARROW_MODE) {
                int wd = e.getBitmap(mContext).getWidth();
                float icon_hue = e.getBooleanValue() ? 0.333f : 0.0f;
                Point2D lr = e.getDisplayOffsets(Expression.DL_HISTORY_OFFSET);
                Ellipse2D.Double r = new Ellipse2D.Double(lr.getX() + wd + 3,
                        lr.getY() + e.ascent() + 6 - 12, 12, 12);
                g2.setColor(Color.getHSBColor(icon_hue, 1.0f, 1.0f));
                g2.fill(r);
                g2.setColor(Color.black);
                g2.draw(r);
            }
        }

        // draw a Roots of label
        Font font = new Font("SansSerif", Font.PLAIN, 12);
        g2.setFont(font);
        String s = new String("Roots of ");
        FontRenderContext frc = g2.getFontRenderContext();
        TextLayout layout = new TextLayout(s, g2.getFont(), frc);
        // The label is measured once. Each label is drawn so it ends at the polynomial's left
        // edge, with its baseline 6 pixels below the polynomial's ascent.
        float textWidth = (float) layout.getBounds().getWidth();
        g2.setColor(Color.black);
        for (Expression e : getPolys()) {
            Point2D lr = e.getDisplayOffsets(Expression.DL_HISTORY_OFFSET);
            layout.draw(g2, (float) (lr.getX() - textWidth),
                (float) (lr.getY() + e.ascent() + 6.0));
            e.drawBitmap(g2, Expression.DL_HISTORY_OFFSET, true, 0);
        }
        g2.dispose();
    }

    /**
     * Copies mPolys under the lock, so the caller iterates a snapshot.
     */
    private synchronized List<Expression> getPolys() {
        ArrayList<Expression> polys = new ArrayList<Expression>();
        polys.addAll(mPolys);
        return polys;
    }

    private final static long serialVersionUID = 1L;

}
