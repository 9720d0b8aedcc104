package galrozo;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.ArrayList;

/** A mathematical expression tree.
 *
 * Besides its operands it holds a rendered bitmap, display offsets and editing cursors,
 * which makes it more like a document editor than a plain expression. */

public class Expression implements Cloneable {
    private int mType = 0;
    private char mCharValue;
    private boolean mInverted;
    private int mVariant;
    private ArrayList<Expression> mOps;
    private ExpressionRenderBox mBox;
    private BufferedImage mBitmap;
    private DisplayOffset[] mOffsets;
    public int mBits;
    private int mAllowedTypes;

    // A display position and whether it has been set.
    public static class DisplayOffset {
        public double x;
        public double y;
        public boolean defined;
    }

    /** @return True if the expression and all its operands are semantically meaningful. */
    public boolean checkSemantics() {
        int n_ops = 0;
        int n;

        if (mOps != null)
        {
            n_ops = mOps.size();
            /* Check all operands are semantically meaningful. */
            for (n = 0; n < n_ops; n++)
                if (!mOps.get(n).checkSemantics())
                    return false;
        }

        // A node with no operands is always meaningful. Returning here also keeps the mOps.get
        // calls in the switch below from running on a null or empty list.
        if (n_ops == 0)
            return true;

        // Type 19 checks its operands in pairs: those at even indexes need type 1 and those at odd
        // indexes need type 2. It assumes an even operand count, because with an odd count the
        // last mOps.get(n + 1) throws IndexOutOfBoundsException.
        if (mType == 19)
        {
            /* Operands come in pairs. */
            for (n = 0; n < n_ops; n += 2)
            {
                Expression op1 = mOps.get(n);
                Expression op2 = mOps.get(n + 1);

                if (!op1.hasType(1))
                    return false;

                if (!op2.hasType(2))
                    return false;
            }

            return true;
        }

        /* Type that every operand must have, unless it is a variable. */
        int required = 0;

        switch (mType)
        {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 20:
                return true;

            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
                required = 1;
                break;

            case 13:
            case 14:
                required = 4;
                break;

            // Case 15 reads operands 0 and 1 directly, so it needs at least two. The second
            // operand passes as type 4 or as a variable. Any operands after the second are not
            // checked here.
            case 15:
                if (!mOps.get(0).hasType(1))
                    return false;
                if (!mOps.get(1).hasType(4) && !mOps.get(1).isVariableNode())
                    return false;
                return true;

            case 17:
            case 18:
                required = 2;
                break;

            default:
                break;
        }

        // Variables pass whatever the required type is. Every other operand must have the type
        // chosen by the switch.
        for (n = 0; n < n_ops; n++)
        {
            Expression this_op = mOps.get(n);

            if (!this_op.isVariableNode() && !this_op.hasType(required))
                return false;
        }

        return true;
    }

    /** Returns the bitmap of this expression, rendering it first if it isn't cached. */
    public BufferedImage getBitmap(ExpressionRenderContext ctx)
    {
        if (mBitmap == null)
            updateBitmap(ctx);
        return mBitmap;
    }

    /** Draw the bitmap at the display offset with the given index, optionally clearing
      * its area first and drawing a border of the given thickness. */
    public void drawBitmap(Graphics2D gfx, int nid, boolean fill, int border)
    {
        if (mBitmap == null)
            return;
        if (mOffsets == null)
            return;

        // nid must lie between 0 and 6, because setDisplayOffsets allocates exactly 7 slots.
        if (!mOffsets[nid].defined)
            return; /* The caller hasn't set this display offset. */

        int x = (int) mOffsets[nid].x;
        int y = (int) mOffsets[nid].y;
        int bitmapWidth = mBitmap.getWidth();
        int bitmapHeight = mBitmap.getHeight();

        if (fill == true)
        gfx.clearRect(x, y, bitmapWidth, bitmapHeight);
        gfx.drawImage(mBitmap, x, y, null);
        // Each ring is inset by one pixel. drawRect covers width + 1 pixels, which is why 1 is
        // subtracted. A 20 by 10 bitmap with border 2 draws (x, y, 19, 9) and (x+1, y+1, 17, 7).
        if (border > 0)
for(int m = 0; m < border; m++)
          gfx.drawRect(x + m, y + m, bitmapWidth - 1 - 2 * m, bitmapHeight - 1 - 2 * m);
    }

    public void clearBitmap()
    {
        /* Call it when the rendered expression has changed. */
        mBitmap = null;
    }

    public void setDisplayOffsets(int ctx, double x, double y)
    {
        int n;

        if (mOffsets == null)
        {
            // The slots are allocated on first use. ctx must be between 0 and 6, or the array
            // access throws.
            mOffsets = new DisplayOffset[7];

            for (n = 0; n < 7; n++)
            {
                mOffsets[n] = new DisplayOffset();
                mOffsets[n].defined = false;
            }
        }

        mOffsets[ctx].x = x;
        mOffsets[ctx].y = y;
        mOffsets[ctx].defined = true;
    }

    public Point2D getDisplayOffsets(int ctx)
    {
        if (mOffsets == null || mOffsets[ctx].defined == false)
            return null;
        return new Point2D.Double(mOffsets[ctx].x, mOffsets[ctx].y);
    }

    public void clearDisplayOffsets(int ctx)
    {
        if (mOffsets == null)
            return;
        mOffsets[ctx].defined = false;
    }

    public boolean isDisplayOffsetDefined(int ctx)
    {
        if (mOffsets == null)
            return false;
        return mOffsets[ctx].defined;
    }

    /**
     * Unlike ascent(), this requires mBox to exist already.
     */
    public void setBoxOffsets(double x, double y)
    {
        mBox.xOffset = x;
        mBox.yOffset = y;
    }

    /** Check whether bit n of mBits is set. */
    public boolean checkBit(int n)
    {
        // n should be between 0 and 31, because Java masks int shift counts to 5 bits and n = 32
        // would test bit 0.
        return (mBits & (1 << n)) != 0;
    }

    /** Convenience functions for somewhat transparent access to the box record. */

    public double ascent()
    {
        if (mBox == null)
            return 0.0;
        return mBox.ascent;
    }

    public double descent()
    {
        if (mBox == null)
            return 0.0;
        return mBox.descent;
    }

    public double width()
    {
        if (mBox == null)
            return 0.0;
        return mBox.width;
    }

    /** Check if the given point (x, y) is inside the bitmap with position given by
      * offset ctx. If cols_only is true then it will only check if y is in the row
      * range of the bitmap. */
    public boolean isPointInBitmap(int ctx, int x, int y, boolean cols_only)
    {
        if (mBitmap == null)
            return false;
        if (!isDisplayOffsetDefined(ctx))
            return false;

        int bx = (int) mOffsets[ctx].x;
        int by = (int) mOffsets[ctx].y;
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();

        // The ranges are half-open, so by + bh and bx + bw fall outside the bitmap.
        if (y < by || y >= by + bh)
            return false;
        if (cols_only)
            return true;
        if (x < bx || x >= bx + bw)
            return false;

        return true;
    }

    /** Find the subset path of the operand under a position. */
    public ExpressionSubset pickOp(int ctx, int x, int y)
    {
        if (!isDisplayOffsetDefined(ctx))
            return null;
        if (mBox == null)
            return null;

        // The private pickOp works relative to the node's left edge and baseline. This call
        // removes the display offset, the box offset, the same 6.0 that getRectangle adds, and the
        // ascent.
        ExpressionSubset pick = pickOp(x - mOffsets[ctx].x - mBox.xOffset - 6.0,
                                       y - mOffsets[ctx].y - mBox.yOffset - 6.0 - mBox.ascent);
        if (pick != null)
            pick.root = this;

        return pick;
    }

    public ExpressionCursor pickCursor(ExpressionRenderContext ctx, int c, int x, int y)
    {
        // Only cursor positions closer than 10.0 can be picked. If none is that close, the result
        // is null.
        double dist_best = 10.0;
        ExpressionCursor cursor_best = null;
        ExpressionCursor cursor;
        ExpressionRenderBox cursorBox;
        double cx;
        double cy;
        double dist;

        if (!isDisplayOffsetDefined(c))
            return null;
        if (mBox == null)
            return null;

        cursor = getCursorAt(1);

        cx = x - mOffsets[c].x - mBox.xOffset - 6.0;
        cy = y - mOffsets[c].y - mBox.yOffset - 6.0 - mBox.ascent;

        do {
            cursorBox = getCursorBox(ctx, cursor, false);
            if (cursorBox == null)
                break;
            dist = Math.hypot(cursorBox.xOffset - cx,
                              cursorBox.yOffset - cy);
            if (dist < dist_best)
            {
                dist_best = dist;
                cursor_best = cursor.clone();
            }
        } while ((cursor = moveCursor(cursor, 2)) != null);

        return cursor_best;
    }

    /** Clear or draw the rectangle of a render box, widened by the given border. */
    public void clearBox(Graphics2D gfx, int ctx, ExpressionRenderBox box, int b_)
    {
        int x0, y0, x1, y1; /* pixel coordinates for the corners */
        // getRectangle returns null when offset ctx is undefined, so callers must check
        // isDisplayOffsetDefined first.
        Rectangle2D rect = getRectangle(ctx, box, b_);

        x0 = (int) rect.getMinX();
        y0 = (int) rect.getMinY();
        // The corners are truncated separately. minX 3.7 with width 5.6 gives x0 3 and a width of
        // 5.
        x1 = x0 + (int) rect.getWidth();
        y1 = y0 + (int) rect.getHeight();

        gfx.clearRect(x0, y0, x1 - x0, y1 - y0);
    }

    public void drawBox(Graphics2D gfx, int ctx, ExpressionRenderBox box, int b_)
    {
        int x0, y0, x1, y1; /* pixel coordinates for the corners */
        Rectangle2D rect = getRectangle(ctx, box, b_);

        x0 = (int) rect.getMinX();
        y0 = (int) rect.getMinY();
        x1 = x0 + (int) rect.getWidth();
        y1 = y0 + (int) rect.getHeight();
        gfx.drawRect(x0, y0, x1 - x0, y1 - y0);
    }

    public Rectangle2D getRectangle(int ctx, ExpressionRenderBox box, int b_)
    {
        if (!isDisplayOffsetDefined(ctx))
            return null;

        // The top edge is the baseline minus the box's ascent, and the rectangle grows by b_ on
        // every side. A box with width 10, ascent 6, descent 2 and b_ 1 gives a 12 by 10
        // rectangle.
        return new Rectangle2D.Double(6.0 + mBox.xOffset + box.xOffset + mOffsets[ctx].x - b_,
                                      6.0 + mBox.yOffset + box.yOffset + mBox.ascent - box.ascent + mOffsets[ctx].y - b_,
                                      box.width + 2 * b_, box.ascent + box.descent + 2 * b_);
    }

    /** Get a box in pixel space of a subset path. */
    public ExpressionRenderBox getSubsetBox(ExpressionSubset r_subset)
    {
        if (r_subset == null)
            return null;
        if (mBox == null)
        return null;

        if (r_subset.child != null && mOps != null)
        {
            ExpressionRenderBox box = mOps.get(r_subset.index).getSubsetBox(r_subset.child);
            if (box == null)
                return null;

            box.xOffset += mBox.xOffset;
            box.yOffset += mBox.yOffset;
            return box;
        }
        else if (r_subset.index >= 0 && mOps != null)
        {
            /* Outer hull of the operands in the subset. */
            Expression op;
            double l = 1e9; /* left */
            double r = -1e9; /* right */
            double u = 0; /* ascent */
            double d = 0; /* descent */
            int n;

            for (n = 0; n < r_subset.size; n++)
            {
                op = mOps.get(r_subset.index + n);
                if (op.mBox != null)
                {
                    l = Math.min(l, op.mBox.xOffset);
                    r = Math.max(r, op.mBox.xOffset + op.mBox.width);
                    // Ascent counts upward from the baseline. An operand at yOffset -3 with ascent
                    // 5 reaches 8 above it.
                    u = Math.max(u, -op.mBox.yOffset + op.mBox.ascent);
                    d = Math.max(d, op.mBox.yOffset + op.mBox.descent);
                }
            }

            ExpressionRenderBox box = new ExpressionRenderBox();

            box.width = r - l;
            box.ascent = u;
            box.descent = d;
            box.xOffset = l + mBox.xOffset;
            // Only this node's own yOffset is used, since the operands' vertical offsets are
            // already in u and d.
            box.yOffset = mBox.yOffset;

            return box;
        }
        else
        {
            ExpressionRenderBox box = mBox.clone();

            box.xOffset = mBox.xOffset;
            box.yOffset = mBox.yOffset;

            return box;
        }
    }

    /** Returns a clone of the part of this expression that the subset describes. */
    public Expression getSubsetExpression(ExpressionSubset subset)
    {
        Expression expr;
        int m;
        int n_ops;

        if (subset == null)
            return null;

        if (subset.child != null)
            return mOps.get(subset.index).getSubsetExpression(subset.child);

        expr = clone();

        if (subset.index < 0)
            /* Means we're at the same node as 'subset' describes. */
            return expr;
        if (expr.mOps == null)
            return expr;

        n_ops = expr.mOps.size();

        // Operands before the subset are removed first, then the tail is trimmed to size. With 4
        // operands, index 1 and size 2, this removes op0 and then the last operand, leaving ops 1
        // and 2.
        for (m = 0; m < subset.index; m++)
        {
            /* Drop the operands before the subset. */
            expr.mOps.remove(0);
            n_ops--;
        }

        while (n_ops > subset.size)
        {
            expr.mOps.remove(n_ops - 1);
            n_ops--;
        }

        return expr;
    }

    /** Replace all expressions contained in the subset path with 'expr' returning
      * a clone of this expression in which the change has been applied.
      *
      * (n1, n2, n3, n4) -> (n1, expr, n4)
      * (n1, n2, n3, n4) -> (n1, expr) */
    public Expression replaceSubset(ExpressionSubset subset, Expression expr)
    {
        Expression dup;
        Expression op;
        int m;
        int n_ops;

        if (subset == null)
            return null;
        if (expr == null)
            return null;

        if (subset.child != null)
        {
            dup = clone();
            op = dup.mOps.get(subset.index);

            Expression op2 = op.replaceSubset(subset.child, expr);

            // The replacement keeps the inverted flag of the operand it replaces.
            op2.mInverted = op.mInverted;

            dup.mOps.set(subset.index, op2);
            dup.canonicalize();

            return dup;
        }

        if (subset.index < 0)
            /* Means we're at the same node as 'subset' describes. */
            return expr.clone();

        dup = clone();

        if (dup.mOps == null)
            return dup;

        n_ops = dup.mOps.size();

        // Each removal at the same index shifts the later operands down. With (n1, n2, n3, n4),
        // index 1 and size 2 remove n2 and then n3.
        for (m = 0; m < subset.size; m++)
        {
            dup.mOps.remove(subset.index);
            n_ops--;
        }

        dup.mOps.add(subset.index, expr.clone());
        dup.canonicalize();

        return dup;
    }

    /** Finds the operand that lies beneath the given position and returns its subset
      * path, or null if the position is outside this node. */
    private ExpressionSubset pickOp(double x, double y)
    {
        int idx;

        if (mBox == null)
            return null;

        /* Check if the position exists outside this node. */
        if (x < 0 || x > mBox.width)
            return null;
        if (y < -mBox.ascent || y > mBox.descent)
            return null;

        ExpressionSubset r_subset = new ExpressionSubset();

        /* The position is inside this node. Look for an operand that contains it. */
        if (mOps != null)
        {
            for (idx = 0; idx < mOps.size(); idx++)
            {
                Expression op = mOps.get(idx);
                // Every operand is assumed to have a render box at this point.
                ExpressionSubset subset = op.pickOp(x - op.mBox.xOffset,
                                                    y - op.mBox.yOffset);

                if (subset != null)
                {
                    // The first operand that contains the point wins, and the resulting subset
                    // covers exactly one operand.
                    r_subset.set(subset, idx, 1);
                    return r_subset;
                }
            }
        }

        // Index -1 means the point is on this node itself and not on one of its operands.
        r_subset.set(null, - 1, 0);
        return r_subset;
    }

    /** A normalized cursor drops child positions that don't point to an operand and
      * maps equivalent positions to a single form. */
    private ExpressionCursor normalizeCursor(ExpressionCursor cursor)
    {
        int idx;
        ExpressionCursor cursor2;

        if (cursor == null)
            return null;

        idx = cursor.getIndex();
        cursor2 = cursor.getChild();

        // A child cursor that points outside the operand list is dropped, but its index is kept.
        if (cursor2 == null || mOps == null || idx < 0 || idx >= mOps.size())
        {
            return new ExpressionCursor(null, idx);
        }

        cursor2 = mOps.get(idx).normalizeCursor(cursor2);

        if (cursor2 != null)
        {
            /* The end of the first operand is the same position as index 1. */
            if (mType == 10 && cursor2.equals(mOps.get(0).getCursorAt(2)))
                return new ExpressionCursor(null, 1);
            return new ExpressionCursor(cursor2, idx);
        }

        // This is null when the child cursor can't be normalized, and the whole cursor is then
        // rejected.
        return null;
    }

    /** The number of cursor positions inside this node, or -1 if the cursor only moves
      * through the operands. */
    public int getCursorRange()
    {
        switch (mType)
        {
            case 1:
                    // A leaf with n displayed characters has cursor positions 0 to n, so the range
                    // is the string length.
                    return toDisplayString(false).length();
            case 2:
                if (mVariant == 1 || mVariant == 4)
                    return 1;
                return toDisplayString(false).length();
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
                /* Cursor between positions 0 and 1. */
                return 1;
            // When this test fails, control falls through to default and returns -1, so the cursor
            // moves through the operands instead.
            case 11:
                if (mOps.size() == 2 && mOps.get(1).isInverted())
                    return 1;
            default:
                return -1;
        }
    }

    /** Returns a zero-width box at the given cursor position. */
    public ExpressionRenderBox getCursorBox(ExpressionRenderContext ctx, ExpressionCursor cursor, boolean nested)
    {
        int idx;
        ExpressionCursor cursor2;

        if (cursor == null)
            return null;
        if (mBox == null)
        return null;

        cursor2 = cursor.getChild();

        if (cursor2 != null && mOps != null)
        {
            idx = cursor.getIndex();

            // Once nested is set, it stays set for every descendant. It is set for the operands
            // after the first one of a type 8 node, and it moves the digit glyphs to base 10.
            ExpressionRenderBox box = mOps.get(idx).getCursorBox(ctx,
                                                                 cursor.getChild(),
                                                                 nested || (idx > 0 && mType == 8));

            if (box == null)
                return null;

            box.xOffset += mBox.xOffset;
            box.yOffset += mBox.yOffset;

            return box;
        }

        ExpressionRenderBox box = mBox.clone();

        /* The cursor is only a point, so the width is zero. */
        box.xOffset = mBox.xOffset;
        box.yOffset = mBox.yOffset;
        box.width = 0;

        idx = cursor.getIndex();

        switch (mType)
        {
            case 1:
            case 2:
                if (mType == 2 && (mVariant == 1 || mVariant == 4))
                {
                    if (idx > 0)
                        box.xOffset += mBox.width;
                }
                else
                {
                    double xOffset = 0;
                    int base = nested ? 10 : 0;
                    String value = toDisplayString(false);

                    // This adds the widths of the characters before idx. idx 0 gives 0, and an idx
                    // past the end adds the whole string. For "1.5" at idx 2, it adds the glyph
                    // widths for '1' and '.'.
                    for (int n = 0; n < value.length() && n != idx; n++)
                    {
                        char ch = value.charAt(n);
                        int glyph;

                        if (ch >= '0' && ch <= '9')
                            glyph = base + (ch - '0');
                        else if (ch == '.')
                            glyph = 78;
                        else
                            glyph = 75;

                        xOffset += ctx.getGlyphBox(glyph).width;
                    }

                    box.xOffset += xOffset;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
                if (idx > 0)
                    box.xOffset += mBox.width;
                break;
            case 10:
                if (idx == 1)
                    box.xOffset += mBox.width;
                break;
            default:
                break;
        }

        return box;
    }

    /** Return a cursor that points to the leftmost (1) or rightmost (2) position. */
    public ExpressionCursor getCursorAt(int which)
    {
        return normalizeCursor(getCursorAt_rec(which));
    }

    private ExpressionCursor getCursorAt_rec(int which)
    {
        ExpressionCursor cursor;
        ExpressionCursor cursor2;

        int range = getCursorRange();
        int idx;

// Only a node without its own cursor range descends, into its first operand for 1 or its last for
// 2. A value of which other than 2 gives position 0.
if (range < 0 && mOps != null && mOps.size() > 0)
  {
    idx = which == 1 ? 0 : mOps.size() - 1;
        cursor2 = mOps.get(idx).getCursorAt_rec(which);

    cursor = new ExpressionCursor(cursor2, idx);
    return cursor;
}

    idx = which == 2 ? range : 0;

    return new ExpressionCursor(null, idx);
}

    /** This method can return null in order to indicate that the cursor doesn't or can't
      * move. The intention is to return a normalized cursor, so the caller needn't
      * normalize more than once. */
    public ExpressionCursor moveCursor(ExpressionCursor cursor, int direction)
    {
        ExpressionCursor cursor2;

        if (cursor == null)
            return null;

        cursor2 = normalizeCursor(moveCursor_rec(cursor, direction));

        // The first step can land on an equivalent position that normalizes back to the start. Two
        // raw steps are tried before giving up with null.
        if (cursor.equals(cursor2))
        {
            /* The move landed on an equivalent position, so move once more. */
            cursor2 = normalizeCursor(moveCursor_rec(moveCursor_rec(cursor, direction),
                                                     direction));
            if (cursor.equals(cursor2))
                return null;
        }

        return cursor2;
    }

    private ExpressionCursor moveCursor_rec(ExpressionCursor cursor, int direction)
    {
        int range;
        ExpressionCursor cursor2;

        if (cursor == null)
            return null;

        range = getCursorRange();
        cursor2 = cursor.getChild();

        int idx = cursor.getIndex();

        if (mOps != null && cursor2 != null)
        {
            ExpressionCursor cursor3;

            /* Try going deeper. */
            cursor3 = mOps.get(idx).moveCursor_rec(cursor2, direction);

            if (cursor3 != null)
                return new ExpressionCursor(cursor3, idx);
        // The child couldn't move any further, so the cursor steps into the neighbouring operand
        // and enters it at the far end. Directions 1 and 5 go to the previous operand's right end,
        // and 2 and 6 go to the next operand's left end.
        if ((direction == 1 || direction == 5)
            && idx - 1 >= 0)
            return new ExpressionCursor(mOps.get(--idx).getCursorAt(2), idx);
        if ((direction == 2 || direction == 6)
            && idx + 1 < mOps.size())
            return new ExpressionCursor(mOps.get(++idx).getCursorAt(1), idx);

        // With no neighbour left, a node that has its own range puts the cursor at that range's
        // near end.
        if (range >= 0)
        {
            if (direction == 1 || direction == 5)
                return new ExpressionCursor(null, 0);
            else
                return new ExpressionCursor(null, range);
        }

        return null;
            }

            // Crossing between the node's own positions and its operands happens only for
            // directions 1 and 2. From position 0, direction 2 enters the first operand, and from
            // position range, direction 1 enters the last one.
            if (range >= 0 && mOps != null && !mOps.isEmpty())
            {
                if (idx == 0 && direction == 2)
            return new ExpressionCursor(mOps.get(0).getCursorAt(1), 0);

                if (idx == range && direction == 1)
            return new ExpressionCursor(mOps.get(mOps.size() - 1).getCursorAt(2),
                mOps.size() - 1);
}

            // Directions 1 and 2 step one position and stop at 0 and range. Directions 5 and 6
            // jump straight to those ends.
            if (range >= 0)
            {
                if (direction == 1 && idx - 1 >= 0)
            return new ExpressionCursor(null, idx - 1);
    if (direction == 2 && idx + 1 <= range)
        return new ExpressionCursor(null, idx + 1);

    if (direction == 5)
        return new ExpressionCursor(null, 0);
    if (direction == 6)
        return new ExpressionCursor(null, range);
}

return null;
    }

    /** @return Cursor after the inserted character
      * @return null if the insertion isn't possible */
    public ExpressionCursor insertChar(ExpressionCursor cursor, char ch)
    {
        updateAllowedTypes(7);
        return normalizeCursor(insertChar_rec(cursor, ch));
    }

    private ExpressionCursor insertChar_rec(ExpressionCursor cursor, char ch)
    {
        ExpressionCursor cursor2;
        ExpressionCursor cursor3;

        if (cursor == null)
            return null;

        cursor2 = cursor.getChild();
        int idx = cursor.getIndex();

        if (mOps != null && cursor2 != null)
        {
        cursor3 = mOps.get(idx).insertChar_rec(cursor2, ch);

        if (cursor3 == null)
            return null;

        return new ExpressionCursor(cursor3, idx);
        }

        String text = "";

        int is_new_slot = 0;

        switch (mType)
        {
            case 1:
            case 2:
                String text_orig = toDisplayString(false);
            // idx is clamped into the string, so 0 or less prepends and the length or more
            // appends. Afterwards idx moves past the new character.
            if (idx <= 0)
            text = ch + text_orig;
            else if (idx >= text_orig.length())
            text = text_orig + ch;
            else
            text = text_orig.substring(0, idx) + ch + text_orig.substring(idx);
            idx++;
            break;
            case 4:
            // An empty '?' slot accepts typing only at position 0.
            if (idx == 0 && mCharValue == '?')
        {
            is_new_slot = 1;
            text += ch;
            idx = 1;

            /* Typing decimal point in an empty '?' symbol is a special case. */
            if (ch == '.')
        {
            text = "0.";
            idx = 2;
        }
    }
    break;
	default:
	break;
}

// A new slot is filled only if the allowed types include bit 1 or bit 2.
if (is_new_slot != 0 && (mAllowedTypes & 3) == 0)
	return null;

if (text == null || text.length() == 0)
	return null;

Expression expr = parse(new StringReader(text));

String text2;

if (expr != null)
	{
		text2 = expr.toDisplayString(false);
		// Text typed into an existing number must reparse and print back exactly as typed, or the
		// insertion is refused. A new slot accepts any successful parse.
		if (is_new_slot != 0 || text.equals(text2))
	{
		int type2 = expr.getNodeType();

		expr.setInverted(mInverted);
		// Only parse results of type 1, 2 or 4 replace this node. The old inverted flag carries
		// over.
		if (type2 == 1 || type2 == 2 || type2 == 4)
	{
		setTo(expr);

		return new ExpressionCursor(null, idx);
	}
}
	}

return null;
	}

	/** Insert an expression in a place in the tree.
	  * @return Cursor after the inserted slot
	  * @return null if the insertion isn't possible */
	public ExpressionCursor insertExpression(ExpressionCursor cursor, Expression sub)
	{
		updateAllowedTypes(7);
		return normalizeCursor(insertExpression_rec(cursor, sub));
	}

	private ExpressionCursor insertExpression_rec(ExpressionCursor cursor, Expression sub)
	{
		ExpressionCursor cursor2;
		ExpressionCursor cursor3;

		if (cursor == null)
			return null;

		cursor2 = cursor.getChild();
		int idx = cursor.getIndex();

		if (mOps != null && cursor2 != null)
		{
			// This goes through the public insertExpression, so each level updates the allowed
			// types and normalizes the returned cursor.
			cursor3 = mOps.get(idx).insertExpression(cursor2, sub);

			if (cursor3 == null)
				return null;

			return new ExpressionCursor(cursor3, idx);
		}

		if (mType != 4)
			return null;
		if (mCharValue != '?')
			return null;

		/* Only an expression of an allowed type can fill the empty slot. */

		int sub_type = sub.getType();

		// The allowed types are a bitmask, so the inserted expression needs at least one type bit
		// in common with it.
		if ((sub_type & mAllowedTypes) == 0)
			return null;

		setTo(sub);

		return new ExpressionCursor(null, 1);
	}

	/** Inserts an operator at the cursor, canonicalizes the expression and returns the
	  * restored cursor, or null if the insertion isn't possible. */
	public ExpressionCursor insertOperator(ExpressionCursor cursor, int type, int variant,
	                                       boolean inverted)
	{
		updateAllowedTypes(7);
		if (!insertOperator_rec(cursor, type, variant, inverted))
			return null;
		// The tree is canonicalized before the cursor is restored, so the cursor comes from the
		// canonical tree and not from the one passed in.
		canonicalize();
		return normalizeCursor(restoreCursor_rec());
	}

}
