package galrozo;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A node in the syntax tree of a parsed expression. It is either a terminal
 * node, or an operation with a list of sub-expressions (for example, a
 * product has the list of things to multiply). Each node also keeps its
 * layout and, once drawn, its rendered image.
 */
public class Expression implements Cloneable {

    //! Kind of expression; selects how it is parsed and laid out.
    private int mType;

    //! Set on a term that follows a minus sign in a sum, or a slash or colon
    //! in a product.
    private boolean mInverted;

    //! Display variant; its meaning depends on mType.
    private int mVariant;

    //! Character of a symbol expression.
    private char mCharValue;

    //! Index drawn after the symbol's glyph; negative when there is none.
    private int mCharIndex;

    //! Integer value of the expression.
    private long mIntValue;

    //! The list of sub-expressions, or null when there are none.
    private ArrayList<Expression> mOps;

    //! Size of the expression and its offset inside its parent, computed by
    //! updateBox.
    private ExpressionRenderBox mBox;

    //! Image of the expression, drawn by updateBitmap.
    private BufferedImage mBitmap;

    /**
     * Parses sums separated by a double ampersand. More than one sum is
     * combined into one expression of type 13.
     *
     * @param reader The reader to parse.
     *
     * @return The parsed expression, or null on a parse error.
     */
    private static Expression iParseSetProduct (Reader reader) throws IOException {
        ArrayList<Expression>
            list;

        Expression
            expression;

        int
            state;

        expression = null;
        list = new ArrayList<Expression>();
        state = 0;
        // Runs until a separator is missing or a sum fails to parse (state -1).
        while (0 <= state && state < 1000) {
            if (list.size() > 0) {
                Utils.skipSpaces(reader);

                // Marking two characters lets reset give back both when the second one is not an
                // ampersand, so a lone '&' stays unread for the caller. The reader must support
                // mark, since Reader.reset otherwise throws IOException.
                reader.mark(2);
                if (reader.read() != '&') {
                    reader.reset();
                    break;
                }

                if (reader.read() != '&') {
                    reader.reset();
                    break;
                }
            }
            // If a sum fails after an "&&" was consumed, the separator is not given back and the
            // whole result is null.
            expression = iParseSum(reader);
            if (expression == null) {
                state = -1;
            } else {
                list.add(expression);
            }
        }

        // A single sum is returned as it is, not wrapped in a type 13 node.
        if (state >= 0 && list.isEmpty() == false) {
            if (list.size() == 1) {
                expression = list.get(0);
                list.clear();
            } else {
                expression = new Expression(13, list);
            }
        } else {
            list.clear();
            expression = null;
        }
        return expression;
    }

    /**
     * Parses products separated by plus or minus signs. A term after a minus
     * sign is marked as inverted.
     *
     * @param reader The reader to parse.
     *
     * @return The parsed expression, or null on a parse error.
     */
    private static Expression iParseSum (Reader reader) throws IOException {
        ArrayList<Expression>
            list;

        boolean
            inverted;

        int
            c,
            state;

        Expression
            expression;

        expression = null;
        list = new ArrayList<Expression>();
        inverted = false;
        state = 0;
        while (0 <= state && state < 1000) {
            // Cleared on every pass, so the first term and terms after '+' are never left marked.
            inverted = false;

            if (list.size() > 0) {
                Utils.skipSpaces(reader);

                reader.mark(1);
                c = reader.read();
                if (c != '+' && c != '-') {
                    reader.reset();
                    break;
                }
                if (c == '-') {
                    inverted = true;
                }
            }

            expression = iParseProduct(reader);
            if (expression == null) {
                state = -1;
            } else {
                // When the product had only one term, this is that term itself, so the mark from a
                // minus sign lands directly on it.
                expression.mInverted = inverted;
                list.add(expression);
            }
        }

        if (state >= 0 && list.isEmpty() == false) {
            if (list.size() == 1) {
                expression = list.get(0);
                list.clear();
            } else {
                expression = new Expression(12, list);
            }
        } else {
            list.clear();
            expression = null;
        }
        return expression;
    }

    /**
     * This method parses a sequence of expressions linked by either an
     * asterisk, a forward slash, or a colon. Terms after a slash or a colon
     * are marked as inverted; a colon anywhere sets variant 1.
     *
     * @param reader The reader to parse.
     *
     * @return The parsed expression, or null on a parse error.
     */
    private static Expression iParseProduct(Reader reader) throws IOException {
        ArrayList<Expression>
            list;

        boolean
            inverted;

        int
            c;

        Expression
            expression;

        int
            state,
            variant = 0;

        expression = null;
        list = new ArrayList<Expression>();
        inverted = false;
        state = 0;
        while (0 <= state && state < 1000) {
            inverted = false;
            if (list.size() > 0) {
                Utils.skipSpaces(reader);

                reader.mark(1);
                c = reader.read();
                if (c != '*' && c != '/' && c != ':') {
                    reader.reset();
                    break;
                }
                inverted = (c == '/' || c == ':');
                // Variant 1 applies to the whole product once any colon appears, even when other
                // separators are slashes.
                if (c == ':') {
                    variant = 1;
                }
            }
            expression = iParsePower(reader);
            if (expression == null) {
                state = -1;
            } else {
                expression.mInverted = inverted;
                list.add(expression);
            }
        }

        if (state >= 0 && list.isEmpty() == false) {
            if (list.size() == 1) {
                expression = list.get(0);
                list.clear();
            } else {
                expression = new Expression(11, list);
                // Only a product of several terms stores the variant; a single term returned above
                // keeps its own.
                expression.mVariant = variant;
            }
        } else {
            list.clear();
            expression = null;
        }
        return expression;
    }

    /**
     * Parses a token, optionally followed by a caret and an exponent token,
     * or by an at sign and a root index token.
     *
     * @param reader The reader to parse.
     *
     * @return The parsed expression, or null on a parse error.
     */
    private static Expression iParsePower (Reader reader) throws IOException {
        Expression
            base,
            exponent,
            result = null;

        int
            c;

        Utils.skipSpaces(reader);
        base = iParseToken(reader);

        if (base == null) {
            return null;
        }
        Utils.skipSpaces(reader);

        reader.mark(1);
        c = reader.read();
        if (c == '^') {
            // The exponent or root index is one token. A second caret after it is not a product
            // separator, so it ends the product and is left unread.
            exponent = iParseToken(reader);
            if (exponent == null) {
                reader.reset();
                return null;
            }
            result = Expression.pow(base, exponent);
        } else if (c == '@') {
            exponent = iParseToken(reader);
            if (exponent == null) {
                reader.reset();
                return null;
            }
            // The root index is kept as the token's integer value, not as a sub-expression.
            result = Expression.root(base, exponent.getIntegerValue());
        } else {
            reader.reset();

            result = base;
        }
        return result;
    }

    /**
     * Lays out the expression and draws it into a new bitmap with a margin of
     * 6 pixels on each side.
     *
     * @param context Rules on how to render this expression and how to style it.
     */
    private void updateBitmap(ExpressionRenderContext context) {
        int
            width,
            height;

        Graphics2D
            graphics;

        // The top expression is always laid out at full size.
        updateBox(context, false);

        // The casts drop fractions. For example, width 40.7, ascent 10.2 and descent 3.5 give a 52
        // by 25 image once the 12 pixels of margin are added.
        width = (int)mBox.width;
        height = (int)(mBox.ascent + mBox.descent);

        width += 12;
        height += 12;

        mBitmap = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = (Graphics2D)mBitmap.getGraphics();

        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // The origin moves 6 pixels in and down to the baseline, which keeps the 6-pixel margin on
        // the left and top.
        render(graphics, context, 6, mBox.ascent + 6);
    }

    /**
     * Computes the size of this expression and the offsets of its
     * sub-expressions. The sub-expressions are laid out first, so this one
     * can be positioned relative to them.
     *
     * @param context Supplies the glyph metrics.
     * @param smaller Whether the expression is drawn in the smaller size.
     */
    private void updateBox(ExpressionRenderContext context, boolean smaller) {
        int
            charCode;

        double
            width;

        String
            text;

        Expression
            expression,
            other;

        ExpressionRenderBox
            box;

        // The box is created once and then reused, so each call overwrites the values in it.
        if (this.mBox == null) {
            this.mBox = new ExpressionRenderBox();
        }

        if (mOps != null) {
            for (int i = 0, sz = mOps.size(); i < sz; ++i) {
                // Children are laid out first because every case below reads their boxes. In type
                // 8, every operand after the first, and everything beneath it, uses the smaller
                // size.
                mOps.get(i).updateBox(context, smaller || (i > 0 && mType == 8));
            }
        }

        this.mBox.smaller = smaller;
        // Numbers passed to getGlyphBox are indices into the context's glyph table.
        switch (mType) {
            case 1:
            case 2:
                // Glyph 72 is used when mIntValue is positive and 73 otherwise, the same pair that
                // separates the terms of a sum, followed by glyph 100.
                if (mType == 2 && mVariant == 1) {
                    this.mBox.descent = this.mBox.ascent = this.mBox.width = 0;
                    charCode = mIntValue > 0 ? 72 : 73;
                    this.mBox.width += context.getGlyphBox(charCode).width;
                    this.mBox.ascent = Math.max(this.mBox.ascent, context.getGlyphBox(charCode).ascent);
                    this.mBox.descent = Math.max(this.mBox.descent, context.getGlyphBox(charCode).descent);
                    charCode = 100;
                    this.mBox.width += context.getGlyphBox(charCode).width;
                    this.mBox.ascent = Math.max(this.mBox.ascent, context.getGlyphBox(charCode).ascent);
                    this.mBox.descent = Math.max(this.mBox.descent, context.getGlyphBox(charCode).descent);
                } else if (mType == 2 && mVariant == 4) {
                    this.mBox.descent = this.mBox.ascent = this.mBox.width = 0;
                    text = "NaN";
                    for (int i = 0; i < 3; ++i) {
                        charCode = getGlyph((char)text.charAt(i));
                        this.mBox.width += context.getGlyphBox(charCode).width;
                        this.mBox.ascent = Math.max(this.mBox.ascent, context.getGlyphBox(charCode).ascent);
                        this.mBox.descent = Math.max(this.mBox.descent, context.getGlyphBox(charCode).descent);
                    }
                } else {
                    // Digit glyphs start at 0, or at 10 for the smaller size.
                    int digitBase = smaller ? 10 : 0;
                    double width2 = 0.0;
                    // Height comes only from the first digit glyph of the chosen size, whatever
                    // characters the text holds. Width is summed per character.
                    box = context.getGlyphBox(digitBase);

                    text = toDisplayString(mVariant == 2);
                    for (int i = 0; i < text.length(); ++i) {
                        char c = text.charAt(i);
                        if (c >= '0' && c <= '9') {
                            charCode = digitBase + (c - '0');
                        } else if (c == '.') {
                            // '.' uses glyph 78. Every other character that is not a digit uses
                            // glyph 75.
                            charCode = 78;
                        } else {
                            charCode = 75;
                        }
                        width2 += context.getGlyphBox(charCode).width;
                    }
                    this.mBox.width = width2;
                    this.mBox.ascent = box.ascent;
                    this.mBox.descent = box.descent;
                }
                break;

            case 3:
                expression = mOps.get(0);
                this.mBox.width = expression.mBox.width;
                this.mBox.ascent = expression.mBox.ascent;
                this.mBox.descent = expression.mBox.descent;
                expression.mBox.xOffset = expression.mBox.yOffset = 0.0;
                break;

            case 4: {
                charCode = getGlyph(this.mCharValue);
                this.mBox.width = context.getGlyphBox(charCode).width;
                this.mBox.ascent = context.getGlyphBox(charCode).ascent;
                this.mBox.descent = context.getGlyphBox(charCode).descent;
                // A negative mCharIndex means no index is drawn.
                if (this.mCharIndex >= 0) {
                    text = toDisplayString(false);
                    int textwidth = 0;
                    for (int i = 0; i < text.length(); ++i) {
                        char c = text.charAt(i);
                        if (c >= '0' && c <= '9') {
                            // Index digits use the smaller digit glyphs, starting at 10. The box
                            // allows for them sitting 3 units lower than the symbol by reducing
                            // their ascent and increasing their descent by 3.
                            charCode = 10 + (c - '0');
                        }
                        textwidth += context.getGlyphBox(charCode).width;
                        this.mBox.ascent = Math.max(this.mBox.ascent,
                            context.getGlyphBox(charCode).ascent - 3.0
                        );
                        this.mBox.descent = Math.max(this.mBox.descent,
                            context.getGlyphBox(charCode).descent + 3.0
                        );
                    }
                    this.mBox.width += textwidth;
                }
                break;
            }

            case 5:
                text = "True";
                // Any non-zero value shows as "True".
                if (mIntValue == 0) {
                    text = "False";
                }

                width = 0.0;
                this.mBox.ascent = this.mBox.descent = 0.0;
                for (int i = 0; i < text.length(); ++i) {
                    box = context.getGlyphBox(getGlyph(text.charAt(i)));
                    this.mBox.ascent = Math.max(this.mBox.ascent, box.ascent);
                    this.mBox.descent = Math.max(this.mBox.descent, box.descent);
                    width += box.width;
                }
                this.mBox.width = width;
                break;

            case 6: {
                double openWidth = context.getGlyphBox(79).width;
                double closeWidth = context.getGlyphBox(80).width;
                expression = mOps.get(0);
                this.mBox.width = expression.mBox.width + openWidth + closeWidth;
                this.mBox.ascent = expression.mBox.ascent;
                this.mBox.descent = expression.mBox.descent;
                // The child starts right after opening glyph 79, and glyph 80 closes it.
                expression.mBox.xOffset = openWidth;
                expression.mBox.yOffset = 0.0;
                break;
            }

            case 7:
                // Variant 0 draws glyph 99 alone and ignores any sub-expressions.
                if (mVariant == 0) {
                    charCode = 99;
                    this.mBox.ascent = context.getGlyphBox(charCode).ascent;
                    this.mBox.descent = context.getGlyphBox(charCode).descent;
                    this.mBox.width = context.getGlyphBox(charCode).width;
                } else {
                    // Variants 2 to 5 combine glyphs 94 and 95 as the opening and closing glyphs
                    // in four ways. Other variants use 92 and 93. Items are separated by the width
                    // of glyph 96 plus 2.
                    switch (mVariant) {
                        case 2:
                        case 3:
                            charCode = 94;
                            break;

                        case 4:
                        case 5:
                            charCode = 95;
                            break;

                        default:
                            charCode = 92;
                            break;
                    }

                    this.mBox.ascent = context.getGlyphBox(charCode).ascent;
                    this.mBox.descent = context.getGlyphBox(charCode).descent;
                    width = context.getGlyphBox(charCode).width;
                    boolean first = true;
                    for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                        expression = i.next();
                        if (!first) {
                            width += context.getGlyphBox(96).width + 2.0;
                        } else {
                            first = false;
                        }
                        expression.mBox.xOffset = width;
                        expression.mBox.yOffset = 0;
                        this.mBox.ascent = Math.max(this.mBox.ascent, expression.mBox.ascent);
                        this.mBox.descent = Math.max(this.mBox.descent, expression.mBox.descent);
                        width += expression.mBox.width;
                    }
                    switch (mVariant) {
                        case 2:
                        case 4:
                            charCode = 95;
                            break;

                        case 3:
                        case 5:
                            charCode = 94;
                            break;

                        default:
                            charCode = 93;
                            break;
                    }
                    width += context.getGlyphBox(charCode).width;
                    this.mBox.width = width;
                }
                break;

            case 8:
                expression = mOps.get(0);
                other = mOps.get(1);

                // The second operand is raised by half the first one's ascent, since a negative
                // yOffset moves it up. With a base of ascent 10 the exponent sits at -5, and the
                // box ascent becomes the exponent's ascent plus 5 when that is more than 10. Only
                // the first two operands are placed.
                other.mBox.xOffset = expression.mBox.width;
                other.mBox.yOffset = -(expression.mBox.ascent * 0.5);
                this.mBox.width = (expression.mBox.width + other.mBox.width);
                this.mBox.ascent = Math.max(expression.mBox.ascent, other.mBox.ascent - other.mBox.yOffset);
                this.mBox.descent = Math.max(expression.mBox.descent, other.mBox.descent + other.mBox.yOffset);
                break;

            case 9:
                expression =  mOps.get(0);
                // The extra left space grows with the child's height and uses integer division.
                // For example, ascent 12 and descent 4 give 6 + 16 / 4 = 10.
                int squareWithTable = 6 + ((int)(expression.mBox.ascent + expression.mBox.descent) / 4);
                expression.mBox.xOffset += squareWithTable;
                this.mBox.width = expression.mBox.width + squareWithTable;
                // Four extra units of ascent are reserved above the child.
                this.mBox.ascent = expression.mBox.ascent + 4;
                this.mBox.descent = expression.mBox.descent;
                break;

            case 10:
                width = 2 + context.getGlyphBox(75).width;
                expression = mOps.get(0);
                this.mBox.width = width + expression.mBox.width;
                this.mBox.ascent = expression.mBox.ascent;
                this.mBox.descent = expression.mBox.descent;
                expression.mBox.xOffset = width;
                expression.mBox.yOffset = 0.0;
                break;

            case 11:
                width = 0.0;
                double width2 = 0.0;
                double ascent = 0.0;
                double descent = 0.0;
                double ascent2 = 0.0;
                double descent2 = 0.0;
                int count = 0;
                int count2 = 0;
                // Terms in the same row are separated by the width of glyph 74 plus 4.
                double separatorX = 4 + context.getGlyphBox(74).width;
                double bitwiseAND = 4 + context.getGlyphBox(90).width;
                for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                    expression = i.next();
                    expression.mBox.yOffset = 0;

                    // With variant 1, set by a colon, inverted terms stay in the same row as the
                    // others and are preceded by the width of glyph 90 plus 4 instead. Any other
                    // product splits into an upper row of plain terms and a lower row of inverted
                    // ones.
                    if (expression.mInverted && mVariant != 1) {
                        if (count2 > 0) {
                            width2 += separatorX;
                        }
                        expression.mBox.xOffset = width2;
                        width2 += expression.mBox.width;
                        ascent2 = Math.max(ascent2, expression.mBox.ascent);
                        descent2 = Math.max(descent2, expression.mBox.descent);
                        ++count2;
                    } else {
                        if (count > 0) {
                            width += (expression.mInverted ? bitwiseAND : separatorX);
                        }
                        expression.mBox.xOffset = width;
                        width += expression.mBox.width;
                        ascent = Math.max(ascent, expression.mBox.ascent);
                        descent = Math.max(descent, expression.mBox.descent);
                        ++count;
                    }
                }
                if (count2 == 0) {
                    this.mBox.width = width;
                    this.mBox.ascent = ascent;
                    this.mBox.descent = descent;
                } else {
                    // Inverted terms go below a fraction bar, the rest above it.
                    double barOfBrackets = context.getBarOffset();
                    // This gap is kept on each side of the bar and drops to 0 in the smaller size.
                    double olimpysBar = (smaller ? 0 : 4);
                    this.mBox.width = Math.max(width, width2) + 4.0;
                    // Example: both rows with ascent 10 and descent 3, a gap of 4 and a bar offset
                    // of 2 give a box ascent of 19 and a descent of 15.
                    this.mBox.ascent = olimpysBar + ascent + descent + barOfBrackets;
                    this.mBox.descent = olimpysBar + ascent2 + descent2 - barOfBrackets;

                    // From here on, separatorX and bitwiseAND hold the horizontal shifts that
                    // centre the upper and lower rows. With a 34-wide box and a 20-wide upper row,
                    // the upper terms move right by 7.
                    separatorX = (this.mBox.width - width) * 0.5;
                    bitwiseAND = (this.mBox.width - width2) * 0.5;
                    // ascent and ascent2 now hold the vertical offsets of the two rows. In the
                    // example above, upper terms get -9, putting their top at -19, and lower terms
                    // get 12, putting their bottom at 15.
                    ascent = -descent - olimpysBar - barOfBrackets;
                    ascent2 = ascent2 + olimpysBar - barOfBrackets;
                    for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                        expression = i.next();
                        if (!expression.mInverted) {
                            expression.mBox.xOffset += separatorX;
                            expression.mBox.yOffset += ascent;
                        } else {
                            expression.mBox.xOffset += bitwiseAND;
                            expression.mBox.yOffset += ascent2;
                        }
                    }
                }
                break;

            case 12:
                width = 0.0;
                boolean first = true;
                this.mBox.ascent = this.mBox.descent = 0.0;
                for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                    expression = i.next();
                    if (!first) {
                        // No sign is drawn before the first term. Later terms get the width of
                        // glyph 73 if inverted, otherwise 72, plus 4.
                        width += 4 + context.getGlyphBox(expression.mInverted ? 73 : 72).width;
                    } else {
                        first = false;
                    }
                    expression.mBox.xOffset = width;
                    expression.mBox.yOffset = 0.0;
                    width += expression.mBox.width;

                    this.mBox.ascent = Math.max(this.mBox.ascent, expression.mBox.ascent);
                    this.mBox.descent = Math.max(this.mBox.descent, expression.mBox.descent);
                }
                this.mBox.width = width;
                break;

            case 17:
                // Sub-expressions are stacked vertically, 2 pixels apart.
                first = true;
                // Here width is the running vertical position, not a width.
                width = 0.0;
                double maxWidth = 0.0;
                double firstAscent = 0.0;
                this.mBox.ascent = this.mBox.descent = 0.0;
                this.mBox.width = 0.0;
                for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                    expression = i.next();
                    if (!first) {
                        width += 2.0;
                    } else {
                        first = false;
                        firstAscent = expression.mBox.ascent;
                    }
                    double baseline = width + expression.mBox.ascent;
                    expression.mBox.xOffset = 4.0;
                    expression.mBox.yOffset = baseline;
                    width = baseline + expression.mBox.descent;
                    maxWidth = Math.max(maxWidth, expression.mBox.width);
                }
                this.mBox.ascent = firstAscent;
                this.mBox.descent = width - firstAscent;
                // Example: children with ascent 8, descent 2 and ascent 6, descent 3 give
                // baselines 8 and 18 and a total height of 21, so the box ascent is 8 and the
                // descent 13. Shifting by 8 moves their offsets to 0 and 10.
                double shift = this.mBox.ascent;
                for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                    expression = i.next();
                    expression.mBox.yOffset -= shift;
                }
                this.mBox.width = maxWidth + 4.0;
                break;

            case 19:
                // Sub-expressions come in pairs, one pair per row.
                width = 0.0;
                double rightWidth = 0.0;
                this.mBox.ascent = this.mBox.descent = 0.0;
                // Integer division means a trailing unpaired sub-expression is not placed.
                int rows = mOps.size() / 2;
                for (int row = 0; row < rows; ++row) {
                    expression = mOps.get(2 * row);
                    other = mOps.get(2 * row + 1);
                    double rowAscent = Math.max(expression.ascent(), other.ascent());
                    if (row == 0) {
                        this.mBox.ascent += rowAscent;
                    } else {
                        // Each later row adds its ascent plus a 2-unit gap below the previous row.
                        this.mBox.descent += rowAscent + 2.0;
                    }
                    expression.mBox.yOffset = other.mBox.yOffset = this.mBox.descent;
                    this.mBox.descent += Math.max(expression.descent(), other.descent());
                    width = Math.max(width, expression.width());
                    rightWidth = Math.max(rightWidth, other.width());
                }
                // The space between the columns is the width of the glyphs for 'm' twice, 'i' and
                // 'f'.
                double labelWidth = 2.0 * context.getGlyphBox(getGlyph('m')).width
                        + context.getGlyphBox(getGlyph('i')).width + context.getGlyphBox(getGlyph('f')).width;
                this.mBox.width = 6.0 + width + labelWidth + rightWidth;
                for (int row = 0; row < rows; ++row) {
                    mOps.get(2 * row).mBox.xOffset = 6.0;
                    // Left items start at 6. Right items start after the widest left item plus
                    // that space.
                    mOps.get(2 * row + 1).mBox.xOffset = 6.0 + labelWidth + width;
                }
                break;

            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
                charCode = getGlyph();
                width = 0.0;
                first = true;
                // This padding goes on each side of the glyph from getGlyph(): 2, or 4 for type
                // 16, or 6 for type 20. With padding 4 and a glyph 10 wide, adjacent operands are
                // 18 apart.
                double padding = 2.0;
                if (mType == 16) {
                    padding = 4.0;
                }
                if (mType == 20) {
                    padding = 6.0;
                }
                box = context.getGlyphBox(charCode);
                this.mBox.ascent = box.ascent;
                this.mBox.descent = box.descent;
                for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                    expression = i.next();
                    if (!first) {
                        width += 2 * padding + box.width;
                    } else {
                        first = false;
                    }
                    expression.mBox.xOffset = width;
                    expression.mBox.yOffset = 0.0;

                    this.mBox.ascent = Math.max(this.mBox.ascent, expression.mBox.ascent);
                    this.mBox.descent = Math.max(this.mBox.descent, expression.mBox.descent);
                    width += expression.mBox.width;
                }
                this.mBox.width = width;
                break;

            default:
                // Other types keep whatever sizes are already in the box.
                break;
        }
    }

}
