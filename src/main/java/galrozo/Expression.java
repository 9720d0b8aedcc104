/*
 * Represents a formula as a tree of Expression nodes. Each node carries a node type in mType and
 * its operands in mOps, and inside a sum or product an operand's mInverted flag marks subtraction
 * or division. Text in the program's "&"-code syntax enters through parse, which descends from
 * iParseArrow through one method per precedence level down to iParseToken, then runs
 * checkSemantics and canonicalize; toString writes that syntax back, and the two MathML methods
 * export markup. updateValues evaluates the tree bottom-up into parallel double, Rational and
 * BigDecimal fields, which contains, isInteger, isNumerical, ExpressionCmp and the boolean
 * simplifier read afterwards. Editing methods address a spot with an ExpressionCursor path, change
 * nodes in place, mark the new spot in mCursorIndex and rebuild the path with restoreCursor_rec
 * after canonicalization, while updateBox must lay out mBox sizes before render draws the cached
 * bitmap.
 */
package galrozo;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * equation tree node
 */
public class Expression implements Cloneable {

  /**
   * A screen position of the expression for one display context; defined stays false until
   * setDisplayOffsets writes the slot, and drawBitmap, getDisplayOffsets and isPointInBitmap
   * ignore slots that are not defined.
   */
  public static class DisplayOffset {
    public double x, y;
    public boolean defined;
  }

  public static final boolean DEBUG = false;
  public static final boolean DEBUG_PARSE = false;
  public static final boolean DEBUG_RSRS = false;
  public static final boolean DEBUG_MVRP = false;
  public static final boolean DEBUG_MATCH = false;

  public static final double epsilon = 0.00000001;

  /**
   * Node type codes stored in mType. Their numeric order is used: insertOperator_rec wraps a node
   * in a new operator only when mType is below (or, for arithmetic on a leaf, not above) the
   * operator's code, which is how typing an operator respects precedence.
   */
  public static final int EMPTY_NODE = 0;
  public static final int INTEGER_NODE = 1;
  public static final int REAL_NODE = 2;
  public static final int ROOTOF_NODE = 3;
  public static final int VARIABLE_NODE = 4;
  public static final int BOOLEAN_NODE = 5;
  public static final int PAREN_NODE = 6;
  public static final int SUBSET_NODE = 7;

  public static final int POWER_NODE = 8;
  public static final int ROOT_NODE = 9;
  public static final int NEGATE_NODE = 10;
  public static final int PRODUCT_NODE = 11;
  public static final int SUM_NODE = 12;

  public static final int INTER_NODE = 13;
  public static final int UNION_NODE = 14;
  public static final int INSET_NODE = 15;

  public static final int CMP_NODE = 16;
  public static final int AND_NODE = 17;
  public static final int OR_NODE = 18;
  public static final int CASE_NODE = 19;
  public static final int ARROW_NODE = 20;

  /**
   * Domain codes ordered from smallest to largest, so getMinimalDomain combines operands with
   * Math.max and isInDomain accepts a domain by comparing with <=.
   */
  public static final int NATURAL_INT_DOMAIN = 0;
  public static final int RELATIVE_INT_DOMAIN = 1;
  public static final int RATIONAL_DOMAIN = 2;
  public static final int FULL_DOMAIN = 3;

  /**
   * Type bits that can be OR-ed into a mask; getType returns one bit for a node, hasType tests for
   * any shared bit, and mAllowedTypes holds the mask a parent permits for a child.
   */
  public static final int NUMBER_TYPE_BIT = 0x1;
  public static final int BOOLEAN_TYPE_BIT = 0x2;
  public static final int SET_TYPE_BIT = 0x4;
  public static final int ALL_TYPE_BITS = 0x7;

  /**
   * Variants of a REAL_NODE. INFINITY keeps its sign in mIntValue, FINALDOT keeps a trailing
   * decimal point in the displayed text, APPROX shows the value shortened with "...", and INFINITY
   * and NAN carry no numeric value.
   */
  public static final int VARIANT_REAL_NORMAL = 0;
  public static final int VARIANT_REAL_INFINITY = 1;
  public static final int VARIANT_REAL_APPROX = 2;
  public static final int VARIANT_REAL_FINALDOT = 3;
  public static final int VARIANT_REAL_NAN = 4;

  public static final int VARIANT_DIV_FRACTION = 0; // default
  public static final int VARIANT_DIV_INT = 1; // enforce int division

  /**
   * Variants of a SUBSET_NODE. In the interval names the first letter is the lower end and the
   * second the upper end, C closed and O open; iParseToken produces the interval values 2 to 5
   * from the bracket characters, and toMathMLPresentation uses "variant <= 3" to pick the opening
   * bracket.
   */
  public static final int VARIANT_SUBSET_EMPTY = 0;
  public static final int VARIANT_SUBSET_SINGLETON = 1;
  public static final int VARIANT_SUBSET_CC_INTERVAL = 2;
  public static final int VARIANT_SUBSET_CO_INTERVAL = 3;
  public static final int VARIANT_SUBSET_OC_INTERVAL = 4;
  public static final int VARIANT_SUBSET_OO_INTERVAL = 5;

  /**
   * Comparison variants of a CMP_NODE. They index the relation tables in both MathML methods and
   * are passed to Utils.getCmpValue; the content-markup table has six entries, so VARIANT_CMP_ANY
   * has no content form.
   */
  public static final int VARIANT_CMP_EQ = 0;
  public static final int VARIANT_CMP_NE = 1;
  public static final int VARIANT_CMP_LT = 2;
  public static final int VARIANT_CMP_GT = 3;
  public static final int VARIANT_CMP_LE = 4;
  public static final int VARIANT_CMP_GE = 5;
  public static final int VARIANT_CMP_ANY = 6;

  /**
   * Direction of an ARROW_NODE; the values index the arrows table in toMathMLPresentation, and
   * iParseArrow produces them from "&=", "&<" and "&>".
   */
  public static final int VARIANT_ARROW_LR = 0;
  public static final int VARIANT_ARROW_L = 1;
  public static final int VARIANT_ARROW_R = 2;

  // indices into the mOffsets array
  public static final int DL_UPPER_LINE_OFFSET = 0;
  public static final int DL_LOWER_LINE_OFFSET = 1;
  public static final int DL_HISTORY_OFFSET = 2;
  public static final int AM_MAIN_OFFSET = 3;
  public static final int AM_RULE_OFFSET = 4;
  public static final int EDITOR_OFFSET = 5;
  public static final int CP_YAXIS_OFFSET = 6;
  /**
   * Number of display-offset slots; setDisplayOffsets allocates an array of this size (written
   * there as 7), so every context index must stay below it.
   */
  public static final int NB_OFFSETS = 7;

  /**
   * Equals the 6-pixel margin that updateBitmap leaves on each side of the drawing and that
   * pickOp, pickCursor and getRectangle subtract, all of which write the 6 or 12 as literals.
   */
  public static final int BITMAP_PADDING = 2*3;

  private static final int OP_SPACING = 2;
  private static final int BAR_SPACING = 4;
  private static final int ROOT_SPACING = 4;
  private static final int ROOT_SLOPE = 4;
  private static final int VAR_INDEX_SPACING = 3;
  private static final int CMP_SPACING = 4;
  private static final int ARROW_SPACING = 6;
  private static final int CASE_SPACING = 6;

  /**
   * One of the *_NODE codes; it decides which of the value fields below are meaningful and how
   * mOps is read.
   */
  private int mType;
  /**
   * Integer value of an INTEGER_NODE, truth (0 or 1) of boolean nodes and of evaluated AND, OR,
   * CMP, INSET and CASE nodes, and the sign of an infinity.
   */
  private long mIntValue;
  /**
   * Double value; NaN means the node has no numeric value, either by nature or because
   * updateValues could not compute one.
   */
  private double mRealValue;
  /**
   * Letter of a VARIABLE_NODE; '?' marks an empty slot that the editor fills by typing or by
   * insertExpression.
   */
  private char mCharValue;
  /**
   * Subscript of a variable, -1 when it has none; toString writes it as "_n" and isValidUserInput
   * rejects it.
   */
  private int mCharIndex;
  /**
   * Exact decimal value, or null when none is known; updateValues prefers it to the double for
   * reals, and toString and the MathML methods print it in place of the double.
   */
  private BigDecimal mBigDecimalValue;
  /**
   * Exact fraction, or null when the value is not known to be rational. updateValues mutates these
   * objects in place, which is why setToNoOps copies rather than shares them.
   */
  private Rational mRationalValue;
  /**
   * Absolute distance between a coordinate given to setPickingDistance and this node's real value.
   */
  private double mPickingDistance;

  /**
   * reset to 0 upon clone()
   */
  public int mBits;
  /**
   * Reset to 0 on clone and instanciate, like mBits.
   */
  public long mTimestamp;
  /**
   * Meaning depends on the parent: in a SUM_NODE the operand is subtracted, in a PRODUCT_NODE it
   * divides. The flag of the first operand is never shown by toString or the sum layout.
   */
  private boolean mInverted;
  private int mVariant;
  /**
   * Operands, or null for a leaf. Each node owns its operands: the constructors, setTo, appendOp
   * and the factories store clones of what they receive.
   */
  private ArrayList<Expression> mOps;
  /**
   * Layout from updateBox; xOffset and yOffset are relative to the parent's origin on its
   * baseline, and most geometry methods return null or zero while it is null.
   */
  private ExpressionRenderBox mBox;
  /**
   * Rendered image cached by getBitmap; setToNoOps drops it, and clearBitmap must be called after
   * an in-place change so the next getBitmap redraws.
   */
  private BufferedImage mBitmap;
  /**
   * Display offsets per context, allocated on first setDisplayOffsets and dropped by setToNoOps,
   * so a copy made by clone or setTo starts with none.
   */
  private DisplayOffset[] mOffsets;
  public int mTrackingIndex;
  /**
   * Cursor position saved in this node by saveCursor or the editing methods, -1 when none;
   * restoreCursor_rec reads it back once and resets it to -1.
   */
  private int mCursorIndex;

  /**
   * Mask of types the parent accepts for this node, written top-down by updateAllowedTypes before
   * each editing operation.
   */
  private int mAllowedTypes;
  /**
   * One bit per variable index, flipped by toggleGraphVariable.
   */
  private int mGraphVariables;
  private int mGraphColor;

  /**
   * An EMPTY_NODE with no operands; mVariant keeps Java's default 0.
   */
  public Expression() {
    clear();
    mBits = 0;
    mTimestamp = 0;
    mInverted = false;
  }

  /**
   * Builds a node of the given type over clones of ops, so the caller's list and nodes are not
   * shared. Variant stays 0 and nothing is canonicalized; callers that need a variant set it
   * afterwards, as iParseArrow and iParseCmp do.
   */
  public Expression(int type, ArrayList<Expression> ops) {
    clear();
    mType = type;
    if (ops != null) {
      int layers = ops.size();
      mOps = new ArrayList<Expression>();
      mOps.ensureCapacity(layers);
      for (int i = 0; i < layers; i++)
        mOps.add(ops.get(i).clone());
    }
  }

  @Override
  public Expression clone() {
    // Object.clone copies every field shallowly; setTo then replaces mOps with deep copies and
    // drops layout caches, and mBits and mTimestamp start at 0. Fields setToNoOps does not touch,
    // such as mAllowedTypes and mPickingDistance, keep the copied values.
    try {
      Expression temp = (Expression)(super.clone());
      temp.mBits = 0;
      temp.mTimestamp = 0;
      temp.setTo(this);
      return temp;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError();
    }
  }

  /**
   * Makes this node a deep copy of e, keeping its own identity so parents that hold it see the
   * change. Passing itself or null does nothing. mBits, mTimestamp and mAllowedTypes are left as
   * they were, while mInverted and mCursorIndex are overwritten, which is why callers save and
   * restore them around the call.
   */
  public void setTo(Expression e) {
    if (e == this || e == null)
      return;
    setToNoOps(e);
    if (e.mOps != null) {
      mOps = new ArrayList<Expression>();
      mOps.ensureCapacity(e.mOps.size());
      for (Expression expr : e.mOps)
        mOps.add(expr.clone());
    }
  }

  /**
   * Copies e's scalar fields and sets mOps to null for the caller to fill. The BigDecimal is
   * shared because it is immutable, but the Rational is rebuilt because updateValues calls mul,
   * div, add and sub on Rational objects in place.
   */
  private void setToNoOps(Expression e) {
    mType = e.mType;
    mIntValue = e.mIntValue;
    mCharValue = e.mCharValue;
    mCharIndex = e.mCharIndex;
    mRealValue = e.mRealValue;
    mBitmap = null; // clear cache
    mBox = null;
    mOffsets = null;
    mInverted = e.mInverted;
    mVariant = e.mVariant;
    if (e.mBigDecimalValue != null)
      mBigDecimalValue = e.mBigDecimalValue;
    else mBigDecimalValue = null;
    if (e.mRationalValue != null)
      mRationalValue = new Rational(e.mRationalValue.numerator(),
                                    e.mRationalValue.denominator());
    else mRationalValue = null;
    mOps = null;
    mCursorIndex = e.mCursorIndex;
    mGraphVariables = e.mGraphVariables;
    mGraphColor = e.mGraphColor;
  }

  /**
   * Resets the value fields and drops the cached layout; mInverted, mVariant, mBits and mOffsets
   * are not touched here.
   */
  private void clear() {
    mType = EMPTY_NODE;
    mRealValue = Double.NaN;
    mIntValue = 0;
    mCharValue = 0;
    mCharIndex = -1;
    mBigDecimalValue = null;
    mRationalValue = null;
    mOps = null;
    mBitmap = null;
    mBox = null;
    mCursorIndex = -1;
    mGraphVariables = 0;
    mGraphColor = 0;
  }

  /**
   * Factory core for two-operand nodes: null if either operand is null, otherwise clones of both
   * with their inverted flags cleared, followed by canonicalize. The result may not be a plain
   * two-operand node, since canonicalize flattens nested nodes of the same type, e.g. add(add(a,
   * b), c) yields a three-term sum.
   */
  private static Expression binary(int type, int variant,
                                   Expression a, Expression b) {
    if (a == null || b == null)
      return null;
    Expression temp = new Expression();
    temp.mType = type;
    temp.mVariant = variant;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add(a.clone());
    temp.mOps.add(b.clone());
    temp.mOps.get(0).setInverted(false);
    temp.mOps.get(1).setInverted(false);
    temp.canonicalize();
    return temp;
  }

  /**
   * Same as above with variant 0, which is the default of every variant family.
   */
  private static Expression binary(int type, Expression a, Expression b) {
    return binary(type, 0, a, b);
  }

  public static Expression union(Expression a, Expression b) {
    return binary(Expression.UNION_NODE, a, b);
  }

  public static Expression inter(Expression a, Expression b) {
    return binary(Expression.INTER_NODE, a, b);
  }

  public static Expression and(Expression a, Expression b) {
    return binary(Expression.AND_NODE, a, b);
  }

  public static Expression or(Expression a, Expression b) {
    return binary(Expression.OR_NODE, a, b);
  }

  public static Expression interval(int variant,
                                    Expression a, Expression b) {
    return binary(Expression.SUBSET_NODE, variant, a, b);
  }

  public static Expression cmp(int variant, Expression a, Expression b) {
    return binary(Expression.CMP_NODE, variant, a, b);
  }
  /**
   * Comparisons against the integer 0, used by appendExistenceConditions to state that a base or
   * divisor must be nonzero or of a given sign.
   */
  public static Expression gt0(Expression a) {
    return binary(Expression.CMP_NODE, Expression.VARIANT_CMP_GT, a, Expression.integer(0));
  }
  public static Expression ge0(Expression a) {
    return binary(Expression.CMP_NODE, Expression.VARIANT_CMP_GE, a, Expression.integer(0));
  }
  public static Expression lt0(Expression a) {
    return binary(Expression.CMP_NODE, Expression.VARIANT_CMP_LT, a, Expression.integer(0));
  }
  public static Expression le0(Expression a) {
    return binary(Expression.CMP_NODE, Expression.VARIANT_CMP_LE, a, Expression.integer(0));
  }
  public static Expression eq0(Expression a) {
    return binary(Expression.CMP_NODE, Expression.VARIANT_CMP_EQ, a, Expression.integer(0));
  }
  public static Expression ne0(Expression a) {
    return binary(Expression.CMP_NODE, Expression.VARIANT_CMP_NE, a, Expression.integer(0));
  }

  public static Expression arrow(int variant, Expression a, Expression b) {
    return binary(Expression.ARROW_NODE, variant, a, b);
  }

  public static Expression inSet(Expression a, Expression b) {
    return binary(Expression.INSET_NODE, a, b);
  }

  public static Expression rootof(Expression a, Expression b) {
    return binary(Expression.ROOTOF_NODE, a, b);
  }

  public static Expression add(Expression a, Expression b) {
    return binary(Expression.SUM_NODE, a, b);
  }

  /**
   * A two-term SUM_NODE whose second operand is inverted, i.e. a - b. Unlike binary, a and b must
   * not be null. If b is itself a sum, canonicalize wraps it in parentheses and moves the
   * inversion onto them, giving a-(b+c).
   */
  public static Expression sub(Expression a, Expression b) {
    Expression temp = new Expression();
    temp.mType = SUM_NODE;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add(a.clone());
    temp.mOps.add(b.clone());
    temp.mOps.get(0).setInverted(false);
    temp.mOps.get(1).setInverted(true);
    temp.canonicalize();
    return temp;
  }

  public static Expression mul(Expression a, Expression b) {
    return binary(Expression.PRODUCT_NODE, a, b);
  }

  /**
   * A two-operand PRODUCT_NODE with the second operand inverted, i.e. a / b. canonicalize_rec
   * returns early for exactly this shape, so its operands are neither flattened nor parenthesized.
   */
  public static Expression div(Expression a, Expression b) {
    Expression temp = new Expression();
    temp.mType = PRODUCT_NODE;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add(a.clone());
    temp.mOps.add(b.clone());
    temp.mOps.get(0).setInverted(false);
    temp.mOps.get(1).setInverted(true);
    temp.canonicalize();
    return temp;
  }

  /**
   * The quotient 1 / a; isInverse recognizes exactly this shape and returns the inverted a.
   */
  public static Expression inv(Expression a) {
    return div(Expression.integer(1), a);
  }

  public static Expression pow(Expression a, Expression b) {
    return binary(Expression.POWER_NODE, a, b);
  }

  /**
   * The root degree is stored as an INTEGER_NODE second operand; toMathMLPresentation draws degree
   * 2 as a plain square root.
   */
  public static Expression root(Expression a, long root) {
    return binary(Expression.ROOT_NODE, a, Expression.integer(root));
  }

  /**
   * Not canonicalized, so the parenthesis survives even around the PAREN, AND, OR and CMP nodes
   * that canonicalize_rec would unwrap.
   */
  public static Expression par(Expression a) {
    Expression temp = new Expression();
    temp.mType = PAREN_NODE;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add(a.clone());
    temp.mOps.get(0).setInverted(false);
    return temp;
  }

  /**
   * canonicalize puts parentheses around a sum or product operand, so neg(a+b) displays as -(a+b).
   */
  public static Expression neg(Expression a) {
    Expression temp = new Expression();
    temp.mType = NEGATE_NODE;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add(a.clone());
    temp.mOps.get(0).setInverted(false);
    temp.canonicalize();
    return temp;
  }

  /**
   * A SUBSET_NODE with no operands; mOps stays null.
   */
  public static Expression emptySet() {
    Expression temp = new Expression();
    temp.mType = SUBSET_NODE;
    temp.mVariant = VARIANT_SUBSET_EMPTY;
    temp.canonicalize();
    return temp;
  }

  public static Expression singleton(Expression a) {
    Expression temp = new Expression();
    temp.mType = SUBSET_NODE;
    temp.mVariant = VARIANT_SUBSET_SINGLETON;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add(a.clone());
    temp.mOps.get(0).setInverted(false);
    temp.canonicalize();
    return temp;
  }

  /**
   * With a null condition it returns a copy of a; otherwise a two-operand CASE_NODE (value,
   * condition). VARIANT_CMP_EQ is 0, the same as every other default variant.
   */
  public static Expression condition(Expression a, Expression b) {
    if (b == null)
      return a.clone();
    else return Expression.binary(CASE_NODE, VARIANT_CMP_EQ, a, b);
  }

  /**
   * Logical negation, or null when it cannot be expressed. Booleans flip, AND and OR swap by De
   * Morgan's law with each operand negated, and comparisons take the variant from
   * Utils.notCMPVariant. Memberships and all other types give null, and so does any AND or OR that
   * holds such an operand.
   */
  public static Expression not(Expression e) {
    if (e == null)
      return null;
    else if (e.mType == BOOLEAN_NODE)
      return Expression.bool(e.mIntValue == 0);
    else if (e.mType == OR_NODE || e.mType == AND_NODE) {
      ArrayList<Expression> a = new ArrayList<Expression>();
      for (Expression x : e.mOps)
        a.add(Expression.not(x));
      if (a.contains(null))
        return null;
      return new Expression((e.mType == OR_NODE ? AND_NODE : OR_NODE), a);
    } else if (e.mType == CMP_NODE) {
      Expression temp = e.clone();
      temp.mVariant = Utils.notCMPVariant(e.mVariant);
      return temp;
    } else if (e.mType == INSET_NODE) {
      return null;
    } else return null;
  }

  /**
   * An integer carries both a double and an n/1 Rational at once, but no BigDecimal until
   * updateValues assigns one at scale 15.
   */
  public static Expression integer(long i) {
    Expression temp = new Expression();
    temp.mType = INTEGER_NODE;
    temp.mIntValue = i;
    temp.mRealValue = i;
    temp.mBigDecimalValue = null;
    temp.mRationalValue = new Rational(i, 1);
    return temp;
  }

  /**
   * The sign goes into mIntValue: a positive sign gives +1, while zero or negative gives -1.
   */
  public static Expression infinity(int sign) {
    Expression temp = new Expression();
    temp.mType = REAL_NODE;
    temp.mRealValue = Double.NaN;
    temp.mBigDecimalValue = null;
    temp.mRationalValue = null;
    temp.mVariant = VARIANT_REAL_INFINITY;
    temp.mIntValue = (sign > 0 ? +1 : -1);
    return temp;
  }

  public static Expression nan() {
    Expression temp = new Expression();
    temp.mType = REAL_NODE;
    temp.mRealValue = Double.NaN;
    temp.mBigDecimalValue = null;
    temp.mRationalValue = null;
    temp.mVariant = VARIANT_REAL_NAN;
    temp.mIntValue = 0;
    return temp;
  }

  public static Expression bool(boolean b) {
    Expression temp = new Expression();
    temp.mType = BOOLEAN_NODE;
    temp.mRealValue = Double.NaN;
    temp.mBigDecimalValue = null;
    temp.mRationalValue = null;
    temp.mVariant = 0; // default
    temp.mIntValue = b ? 1 : 0;
    return temp;
  }

  /**
   * Only the double is set, so the node is not rational and has no exact decimal.
   */
  public static Expression real(double d) {
    Expression temp = new Expression();
    temp.mType = REAL_NODE;
    temp.mRealValue = d;
    temp.mBigDecimalValue = null;
    temp.mRationalValue = null;
    temp.mVariant = VARIANT_REAL_NORMAL;
    return temp;
  }

  /**
   * A decimal whose double is derived from the BigDecimal. A true second argument selects
   * VARIANT_REAL_APPROX; iParseToken passes false and sets VARIANT_REAL_FINALDOT itself when
   * needed.
   */
  public static Expression real(BigDecimal val, boolean finalDot) {
    Expression temp = new Expression();
    temp.mType = REAL_NODE;
    temp.mRealValue = val.doubleValue();
    temp.mBigDecimalValue = val;
    temp.mRationalValue = null;
    temp.mVariant = (finalDot ? VARIANT_REAL_APPROX : VARIANT_REAL_NORMAL);
    return temp;
  }

  /**
   * Chooses the simplest node for n/d as reported by Rational: NaN, a signed infinity (sign taken
   * from the numerator), an integer, or a div of numerator by denominator.
   */
  public static Expression rational(long n, long d) {
    Rational f = new Rational(n, d);
    if (f.isNaN())
      return nan();
    else if (f.isInfinite())
      return infinity((int)(f.numerator()));
    else if (f.isInteger())
      return integer(f.numerator());
    else {
      return div(integer(f.numerator()),
                 integer(f.denominator()));
    }
  }

  /**
   * Unlike the long version, an infinite value yields an empty node rather than an infinity.
   */
  public static Expression rational(Rational f) {
    if (f.isInfinite())
      return new Expression();
    else if (f.isInteger())
      return integer(f.numerator());
    else {
      return div(integer(f.numerator()),
                 integer(f.denominator()));
    }
  }

  public static Expression variable(char c) {
    Expression temp = new Expression();
    temp.mType = VARIABLE_NODE;
    temp.mCharValue = c;
    temp.mCharIndex = -1;
    return temp;
  }

  public static Expression variable(char c, int subscript) {
    Expression temp = new Expression();
    temp.mType = VARIABLE_NODE;
    temp.mCharValue = c;
    temp.mCharIndex = subscript;
    return temp;
  }

  /**
   * An empty string gives null. The characters are copied into a CharArrayReader because the parse
   * methods rely on mark and reset, which it supports.
   */
  public static Expression parse(String s) {
    int len = s.length();
    if (len == 0)
      return null;
    char[] chars = new char[len];
    s.getChars(0, len, chars, 0);
    return parse(new CharArrayReader(chars));
  }

  /**
   * The reader must support mark and reset over two characters. Returns null on an I/O error, a
   * syntax error or a failed checkSemantics; otherwise the canonical tree. Parsing stops where no
   * known separator follows, and characters after that point are left unread.
   */
  public static Expression parse(Reader r) {
    Expression e;
    try {
      e = iParseArrow(r);
    } catch (IOException ex) {
      e = null;
    }
    if (e == null)
      return null;
    if (!e.checkSemantics())
      return null;
    e.canonicalize();
    return e;
  }

  @Override
  public String toString() {
    // Writes the same "&"-code syntax the parse methods read: every operand in brackets, and "&T",
    // "&0", "&[", "&C" and similar codes for constants, sets and separators.
    String result = new String();

    switch (mType) {
    case Expression.EMPTY_NODE:
      result += "<NONE>";
      break;
    case Expression.INTEGER_NODE:
      result += mIntValue;
      break;
    case Expression.REAL_NODE:
      if (mVariant == VARIANT_REAL_INFINITY) {
        if (mIntValue < 0) {
          result += "&-";
        } else {
          result += "&+";
        }
      } else if (mVariant == VARIANT_REAL_NAN) {
        result += "&U";
      } else {
        // The exact decimal is preferred because the double may print extra digits.
        if (mBigDecimalValue != null)
          result += mBigDecimalValue.toString();
        else result += mRealValue;
      }
      break;
    case Expression.ROOTOF_NODE:
      result += "%(" + mOps.get(0).toString() + "," + mOps.get(1).toString() + ")";
      break;
    case Expression.VARIABLE_NODE:
      result += mCharValue;
      // The subscript is written as "_n", the form that iParseToken's state_variableIndex reads
      // back.
      if (mCharIndex >= 0)
        result += "_" + mCharIndex;
      break;
    case Expression.BOOLEAN_NODE:
      if (mIntValue == 0) {
        result += "&F";
      } else {
        result += "&T";
      }
      break;
    case Expression.PAREN_NODE:
      result += "(" + mOps.get(0).toString() + ")";
      break;
    case Expression.SUBSET_NODE:
      if (mVariant == VARIANT_SUBSET_EMPTY) {
        result += "&0";
      } else if (mVariant == VARIANT_SUBSET_SINGLETON) {
        result += "&{" + mOps.get(0).toString() + "&}";
      } else {
        // "&[" opens a closed lower end and "&]" an open one; at the upper end "&]" is closed and
        // "&[" open, e.g. a CO interval from 1 to 2 prints as "&[1,2&[".
        String o1, o2;
        switch (mVariant) {
        case VARIANT_SUBSET_CC_INTERVAL: o1 = "&["; o2 = "&]"; break;
        case VARIANT_SUBSET_CO_INTERVAL: o1 = "&["; o2 = "&["; break;
        case VARIANT_SUBSET_OC_INTERVAL: o1 = "&]"; o2 = "&]"; break;
        case VARIANT_SUBSET_OO_INTERVAL: o1 = "&]"; o2 = "&["; break;
        default: o1 = "&["; o2 = "&]"; break;
        }
        result += o1 + mOps.get(0).toString() + "," + mOps.get(1).toString() + o2;
      }
      break;
    case Expression.POWER_NODE:
      result += "[" + mOps.get(0).toString() + "]^[" + mOps.get(1).toString() + "]";
      break;
    case Expression.ROOT_NODE:
      result += "[" + mOps.get(0).toString() + "]@[" + mOps.get(1).toString() + "]";
      break;
    case Expression.NEGATE_NODE:
      result += "-[" + mOps.get(0).toString() + "]";
      break;
    // The first factor never gets a separator, so its inverted flag is not shown; later inverted
    // factors get ':' for integer division, otherwise '/'.
    case Expression.PRODUCT_NODE:
      result += "[";
      for (int i = 0; i < mOps.size(); i++) {
        Expression term = mOps.get(i);
        if (i > 0) {
          if (term.mInverted) {
            if (mVariant == VARIANT_DIV_INT) {
              result += ':';
            } else {
              result += "/";
            }
          } else {
            result += "*";
          }
        }
        result += term.toString();
      }
      result += "]";
      break;
    // The first term gets no sign; later terms get '-' when inverted and '+' otherwise.
    case Expression.SUM_NODE:
      result += "[";
      for (int i = 0; i < mOps.size(); i++) {
        Expression term = mOps.get(i);
        if (i > 0) {
          if (term.mInverted) {
            result += "-";
          } else {
            result += "+";
          }
        }
        result += term.toString();
      }
      result += "]";
      break;
    case Expression.INTER_NODE:
    case Expression.UNION_NODE:
    case Expression.AND_NODE:
    case Expression.OR_NODE:
    case Expression.CASE_NODE:
      String dual = "???";
      if (mType == UNION_NODE) dual = "&|";
      if (mType == INTER_NODE) dual = "&&";
      if (mType == AND_NODE) dual = "&A";
      if (mType == OR_NODE) dual = "&O";
      if (mType == CASE_NODE) dual = "&C";
      // The n-ary types share one loop; only the separator string differs.
      for (int i = 0; i < mOps.size(); i++) {
        if (i > 0)
          result += dual;
        result += "[" + mOps.get(i).toString() + "]";
      }
      break;
    case Expression.INSET_NODE:
      result += "[" + mOps.get(0).toString() + "] &I [" + mOps.get(1).toString() + "]";
      break;
    case Expression.CMP_NODE:
      String sym = "???";
      switch (mVariant) {
      case VARIANT_CMP_EQ: sym = "="; break;
      case VARIANT_CMP_NE: sym = "!="; break;
      case VARIANT_CMP_LT: sym = "<"; break;
      case VARIANT_CMP_GT: sym = ">"; break;
      case VARIANT_CMP_LE: sym = "<="; break;
      case VARIANT_CMP_GE: sym = ">="; break;
      case VARIANT_CMP_ANY: sym = "?="; break;
      }
      result += "[" + mOps.get(0).toString() + "]" + sym + "[" + mOps.get(1).toString() + "]";
      break;
    case Expression.ARROW_NODE:
      sym = "???";
      switch (mVariant) {
      case VARIANT_ARROW_LR: sym = "&="; break;
      case VARIANT_ARROW_L: sym = "&<"; break;
      case VARIANT_ARROW_R: sym = "&>"; break;
      }
      result += "[" + mOps.get(0).toString() + "]" + sym + "[" + mOps.get(1).toString() + "]";
      break;
    default:
      result += "<ERR>";
      break;
    }

    return result;
  }

  /**
   * MathML content markup, or null for an empty node, an unknown type or VARIANT_CMP_ANY. ROOTOF
   * and PAREN export only their first operand.
   */
  public String toMathMLContent() {
    String result = null;

    switch (mType) {
    case Expression.EMPTY_NODE:
      break;
    case Expression.INTEGER_NODE:
      result = "<cn type=\"integer\">" + mIntValue + "</cn>";
      break;
    case Expression.REAL_NODE:
      if (mVariant == VARIANT_REAL_INFINITY)
        result = (mIntValue < 0) ? "<apply><minus/><infinity/></apply>" : "<infinity/>";
      else if (mVariant == VARIANT_REAL_NAN)
        result = "<notanumber/>";
      else result = "<cn type=\"real\">" + (mBigDecimalValue != null ? mBigDecimalValue.toString() : "" + mRealValue) + "</cn>";
      break;
    case Expression.ROOTOF_NODE:
    case Expression.PAREN_NODE:
      result = mOps.get(0).toMathMLContent();
      break;
    case Expression.VARIABLE_NODE:
      if (mCharIndex >= 0)
        result = "<ci><msub><mi>" + mCharValue + "</mi><mn>" + mCharIndex + "</mn></msub></ci>";
      else result = "<ci>" + mCharValue + "</ci>";
      break;
    case Expression.BOOLEAN_NODE:
      result = (mIntValue == 0) ? "<false/>" : "<true/>";
      break;
    case Expression.SUBSET_NODE:
      if (mVariant == VARIANT_SUBSET_EMPTY)
        result = "<emptyset/>";
      else if (mVariant == VARIANT_SUBSET_SINGLETON)
        result = "<set>" + mOps.get(0).toMathMLContent() + "</set>";
      else {
        String closure = "closed";
        if (mVariant == VARIANT_SUBSET_CO_INTERVAL) closure = "closed-open";
        if (mVariant == VARIANT_SUBSET_OC_INTERVAL) closure = "open-closed";
        if (mVariant == VARIANT_SUBSET_OO_INTERVAL) closure = "open";
        result = "<interval closure=\"" + closure + "\">" + mOps.get(0).toMathMLContent()
            + mOps.get(1).toMathMLContent() + "</interval>";
      }
      break;
    case Expression.POWER_NODE:
      result = toMathMLContent("power", mOps);
      break;
    case Expression.ROOT_NODE:
      result = "<apply><root/><degree>" + mOps.get(1).toMathMLContent() + "</degree>"
          + mOps.get(0).toMathMLContent() + "</apply>";
      break;
    case Expression.NEGATE_NODE:
      result = "<apply><minus/>" + mOps.get(0).toMathMLContent() + "</apply>";
      break;
    case Expression.PRODUCT_NODE:
    case Expression.SUM_NODE:
      // Divided factors and subtracted terms are gathered apart; the first operand never is.
      ArrayList<Expression> plain = new ArrayList<Expression>();
      ArrayList<Expression> inverted = new ArrayList<Expression>();
      for (int i = 0; i < mOps.size(); i++)
        (i > 0 && mOps.get(i).mInverted ? inverted : plain).add(mOps.get(i));
      // Example: a - b - c gives plain [a] and inverted [b, c], so the result is minus applied to
      // a and to plus(b, c); a / b * c gives divide applied to times(a, c) and to b.
      String op = (mType == SUM_NODE) ? "plus" : "times";
      result = toMathMLContent(op, plain);
      if (!inverted.isEmpty()) {
        // Integer division (VARIANT_DIV_INT) maps to quotient; any other product's inverted
        // factors map to divide.
        String inverse = (mType == SUM_NODE) ? "minus" : (mVariant == VARIANT_DIV_INT ? "quotient" : "divide");
        result = "<apply><" + inverse + "/>" + result + toMathMLContent(op, inverted) + "</apply>";
      }
      break;
    case Expression.INTER_NODE:
      result = toMathMLContent("intersect", mOps);
      break;
    case Expression.UNION_NODE:
      result = toMathMLContent("union", mOps);
      break;
    case Expression.INSET_NODE:
      result = toMathMLContent("in", mOps);
      break;
    case Expression.CMP_NODE:
      // Indexed by mVariant; with six entries VARIANT_CMP_ANY is skipped and the result stays
      // null.
      String[] relations = {"eq", "neq", "lt", "gt", "leq", "geq"};
      if (mVariant < relations.length)
        result = toMathMLContent(relations[mVariant], mOps);
      break;
    case Expression.AND_NODE:
      result = toMathMLContent("and", mOps);
      break;
    case Expression.OR_NODE:
      result = toMathMLContent("or", mOps);
      break;
    case Expression.ARROW_NODE:
      // A leftward arrow swaps its operands so that it can be written as implies, e.g. "a &< b"
      // becomes b implies a.
      if (mVariant == VARIANT_ARROW_L)
        result = "<apply><implies/>" + mOps.get(1).toMathMLContent() + mOps.get(0).toMathMLContent() + "</apply>";
      else result = toMathMLContent(mVariant == VARIANT_ARROW_R ? "implies" : "equivalent", mOps);
      break;
    default:
      break;
    }

    return result;
  }

  /**
   * Content markup applying the operator to the operands, or the only operand itself.
   */
  private static String toMathMLContent(String op, ArrayList<Expression> ops) {
    // A single operand is returned unwrapped, so a one-element plain or inverted list adds no
    // apply element.
    if (ops.size() == 1)
      return ops.get(0).toMathMLContent();
    String result = "<apply><" + op + "/>";
    for (Expression e : ops)
      result += e.toMathMLContent();
    return result + "</apply>";
  }

  /**
   * Presentation markup of the operands in a row, each after the first preceded by mo, or by
   * invertedMo when it is inverted; the only operand stands alone.
   */
  private static String toMathMLPresentation(ArrayList<Expression> ops, String mo, String invertedMo) {
    // A single operand stands alone without an mrow wrapper, matching toMathMLContent.
    if (ops.size() == 1)
      return ops.get(0).toMathMLPresentation();
    String result = "<mrow>";
    for (int i = 0; i < ops.size(); i++) {
      if (i > 0)
        result += "<mo>" + (ops.get(i).mInverted ? invertedMo : mo) + "</mo>";
      result += ops.get(i).toMathMLPresentation();
    }
    return result + "</mrow>";
  }

  /**
   * MathML presentation markup, or null for an empty node or an unknown type. A NaN real has
   * neither a BigDecimal nor the infinity variant, so it prints its double as "NaN".
   */
  public String toMathMLPresentation() {
    Expression expr0;

    switch (mType) {
      case EMPTY_NODE:
        return null;

      // Integer
      case INTEGER_NODE:
        return "<mn>" + mIntValue + "</mn>";

      // Real
      case REAL_NODE:
        if (mVariant == VARIANT_REAL_INFINITY) {
          return "<mrow><mo>" + (mIntValue < 0 ? "-" : "+") + "</mo><infinity/></mrow>";
        }
        if (mBigDecimalValue != null) {
          return "<mn>" + mBigDecimalValue.toString() + "</mn>";
        } else {
          return "<mn>" + mRealValue + "</mn>";
        }

      // Variable
      case VARIABLE_NODE:
        if (mCharIndex >= 0)
          return "<msub><mi mathvariant='italic'>" + mCharValue + "</mi><mn>" + mCharIndex + "</mn></msub>";
        return "<mi mathvariant='italic'>" + mCharValue + "</mi>";

      // Boolean
      case BOOLEAN_NODE:
        return "<mtext>" + (mIntValue == 0 ? "False" : "True") + "</mtext>";

      // A ROOTOF prints only its first operand, in parentheses.
      case ROOTOF_NODE:
      case PAREN_NODE:
        expr0 = mOps.get(0);
        return "<mrow><mo>(</mo>" + expr0.toMathMLPresentation() + "<mo>)</mo></mrow>";

      // Empty set, singleton and intervals, with the brackets as the program draws them
      case SUBSET_NODE:
        if (mVariant == VARIANT_SUBSET_EMPTY)
          return "<mi>&#x2205;</mi>";
        if (mVariant == VARIANT_SUBSET_SINGLETON)
          return "<mrow><mo>{</mo>" + mOps.get(0).toMathMLPresentation() + "<mo>}</mo></mrow>";
        // Variants 2 and 3 (CC, CO) open with "[" and variants 4 and 5 (OC, OO) with "]"; CC and
        // OC close with "]", the others with "[".
        return "<mrow><mo>" + (mVariant <= 3 ? "[" : "]") + "</mo>" + toMathMLPresentation(mOps, ",", ",")
            + "<mo>" + (mVariant == VARIANT_SUBSET_CC_INTERVAL || mVariant == VARIANT_SUBSET_OC_INTERVAL ? "]" : "[") + "</mo></mrow>";

      // Power
      case POWER_NODE:
        return "<msup>" + mOps.get(0).toMathMLPresentation() + mOps.get(1).toMathMLPresentation() + "</msup>";

      // Root
      case ROOT_NODE:
        // A degree that is the integer node 2 uses msqrt; any other degree goes into mroot as the
        // index.
        if (mOps.get(1).isIntegerNode(2))
          return "<msqrt>" + mOps.get(0).toMathMLPresentation() + "</msqrt>";
        return "<mroot>" + mOps.get(0).toMathMLPresentation() + mOps.get(1).toMathMLPresentation() + "</mroot>";

      // Opposite
      case NEGATE_NODE:
        return "<mrow><mo>-</mo>" + mOps.get(0).toMathMLPresentation() + "</mrow>";

      // Product: divided factors go under a fraction bar, or after a division sign with VARIANT_DIV_INT
      case PRODUCT_NODE:
        // Inverted factors go below a fraction bar unless VARIANT_DIV_INT is set. Example: a / b *
        // c gives mfrac with a and c joined by the dot above and b below; a : b keeps both in one
        // row with the division sign before b.
        ArrayList<Expression> above = new ArrayList<Expression>();
        ArrayList<Expression> below = new ArrayList<Expression>();
        for (int i = 0; i < mOps.size(); i++)
          (i > 0 && mOps.get(i).mInverted && mVariant != VARIANT_DIV_INT ? below : above).add(mOps.get(i));
        if (below.isEmpty())
          return toMathMLPresentation(above, "&#x22C5;", "&#xF7;");
        return "<mfrac>" + toMathMLPresentation(above, "&#x22C5;", "&#x22C5;")
            + toMathMLPresentation(below, "&#x22C5;", "&#x22C5;") + "</mfrac>";

      // Sum
      case SUM_NODE:
        return toMathMLPresentation(mOps, "+", "-");

      // Intersection, union, membership, and, or
      case INTER_NODE:
        return toMathMLPresentation(mOps, "&#x2229;", "&#x2229;");
      case UNION_NODE:
        return toMathMLPresentation(mOps, "&#x222A;", "&#x222A;");
      case INSET_NODE:
        return toMathMLPresentation(mOps, "&#x2208;", "&#x2208;");
      case AND_NODE:
        return toMathMLPresentation(mOps, "&#x2227;", "&#x2227;");
      case OR_NODE:
        return toMathMLPresentation(mOps, "&#x2228;", "&#x2228;");

      // Comparison: =, !=, <, >, <=, >= and any comparison
      case CMP_NODE:
        // Indexed by mVariant, seven entries for the seven comparison variants.
        String[] relations = {"=", "&#x2260;", "&lt;", "&gt;", "&#x2264;", "&#x2265;", "&#x2276;"};
        return toMathMLPresentation(mOps, relations[mVariant], relations[mVariant]);

      // Arrow: both ways, left, right
      case ARROW_NODE:
        String[] arrows = {"&#x21D4;", "&#x21D0;", "&#x21D2;"};
        return toMathMLPresentation(mOps, arrows[mVariant], arrows[mVariant]);
    }
    return null;
  }

  /**
   * Evaluates bottom-up: every operand is updated first, then this node combines their cached
   * values. Three representations are kept in parallel: the double (NaN when unknown), the
   * Rational (null when not exact) and the BigDecimal (null when not exact); truth values go into
   * mIntValue. vals supplies variable values, and with null every variable stays without a value.
   */
  public void updateValues(VariableValues vals) {
    int i;
    Expression expr0;
    Expression expr1;
    long exp;

    if (mOps != null) {
      for (i = 0; i < mOps.size(); i++) {
        mOps.get(i).updateValues(vals);
      }
    }

    switch (mType) {
      // Product
      case PRODUCT_NODE:
        // Each representation starts at the neutral 1; the BigDecimal starts at scale 1, and
        // multiplying by an integer (scale 15) adds 15, which sets the precision of later
        // divisions.
        mRealValue = 1;
        mRationalValue = new Rational(1, 1);
        mBigDecimalValue = new BigDecimal(1).setScale(1);
        for (i = 0; i < mOps.size(); i++) {
          expr1 = mOps.get(i);
          // Once the double becomes NaN it stays NaN for the rest of the product.
          if (!Double.isNaN(mRealValue)) {
            if (Double.isNaN(expr1.mRealValue)) {
              mRealValue = Double.NaN;
            } else if (expr1.mInverted) {
              // A divisor below 1e-18 in magnitude counts as zero: the double becomes NaN and the
              // decimal is dropped.
              if (Math.abs(expr1.mRealValue) < 1e-18) {
                mRealValue = Double.NaN;
                mBigDecimalValue = null;
              } else {
                mRealValue /= expr1.mRealValue;
              }
            } else {
              mRealValue *= expr1.mRealValue;
            }
          }
          // This Rational was created fresh above, so multiplying or dividing it in place does not
          // alter any operand.
          if (mRationalValue != null) {
            if (expr1.mRationalValue == null) {
              mRationalValue = null;
            } else {
              if (expr1.mInverted) {
                mRationalValue.div(expr1.mRationalValue);
              } else {
                mRationalValue.mul(expr1.mRationalValue);
              }
            }
            // A zero divisor makes the Rational infinite; the double and decimal are then dropped,
            // but the infinite Rational is kept, which the CMP case checks for.
            if (mRationalValue != null && mRationalValue.isInfinite()) {
              mRealValue = Double.NaN;
              mBigDecimalValue = null;
            }
          }
          if (mBigDecimalValue != null) {
            if (expr1.mBigDecimalValue == null) {
              mBigDecimalValue = null;
            } else {
              if (expr1.mInverted) {
                try {
                  // divide(divisor, mode) keeps the dividend's scale. Example 2/3: 1.0 times
                  // 2.000000000000000 gives scale 16, and dividing by 3 gives 0.6666666666666667
                  // with HALF_DOWN. A zero divisor throws and the value becomes NaN.
                  mBigDecimalValue = mBigDecimalValue.divide(expr1.mBigDecimalValue, RoundingMode.HALF_DOWN);
                } catch (ArithmeticException err) {
                  mRealValue = Double.NaN;
                  mBigDecimalValue = null;
                }
              } else {
                mBigDecimalValue = mBigDecimalValue.multiply(expr1.mBigDecimalValue);
              }
            }
          }
        }
        // Trailing zeros from the accumulated scale are removed, so 1.0 times 2 ends as 2.
        if (mBigDecimalValue != null) {
          mBigDecimalValue = mBigDecimalValue.stripTrailingZeros();
        }
        break;

      // Integer
      case INTEGER_NODE:
        // Scale 15 gives later divisions in a product or sum at least 15 decimal places.
        mRealValue = (double) mIntValue;
        mRationalValue = new Rational(mIntValue, 1);
        mBigDecimalValue = new BigDecimal(mIntValue).setScale(15);
        break;
      // Real
      case REAL_NODE:
        // Infinity and NaN have no numeric value.
        if ((mVariant == VARIANT_REAL_INFINITY) || (mVariant == VARIANT_REAL_NAN)) {
          mRealValue = Double.NaN;
          mBigDecimalValue = null;
        }
        // The exact decimal overrides any double for a real, so setRealValue has no lasting effect
        // on a real that has a BigDecimal.
        if (mBigDecimalValue != null) {
          mRealValue = mBigDecimalValue.doubleValue();
        }
        // Reals are never rational here, even 0.5, so isRational and isMVRPolynomial reject them.
        mRationalValue = null;
        break;
      // A ROOTOF takes the value of its first operand, the approximate root.
      case ROOTOF_NODE:
        mRationalValue = mOps.get(0).mRationalValue;
        mRealValue = mOps.get(0).mRealValue;
        mBigDecimalValue = mOps.get(0).mBigDecimalValue;
        break;
      // Sum
      case SUM_NODE:
        // Same scheme as the product with neutral 0; the decimal starts at scale 15 and add and
        // subtract are exact.
        mRealValue = 0;
        mRationalValue = new Rational(0, 1);
        mBigDecimalValue = new BigDecimal(0).setScale(15);
        for (i = 0; i < mOps.size(); i++) {
          expr1 = mOps.get(i);
          if (!Double.isNaN(mRealValue)) {
            if (Double.isNaN(expr1.mRealValue)) {
              mRealValue = Double.NaN;
            } else if (expr1.mInverted) {
              mRealValue -= expr1.mRealValue;
            } else {
              mRealValue += expr1.mRealValue;
            }
          }
          // Adds in place into the fresh Rational; inverted terms are subtracted.
          if (mRationalValue != null) {
            if (expr1.mRationalValue == null) {
              mRationalValue = null;
            } else {
              if (expr1.mInverted) {
                mRationalValue.sub(expr1.mRationalValue);
              } else {
                mRationalValue.add(expr1.mRationalValue);
              }
            }
          }
          if (mBigDecimalValue != null) {
            if (expr1.mBigDecimalValue == null) {
              mBigDecimalValue = null;
            } else {
              if (expr1.mInverted) {
                mBigDecimalValue = mBigDecimalValue.subtract(expr1.mBigDecimalValue);
              } else {
                mBigDecimalValue = mBigDecimalValue.add(expr1.mBigDecimalValue);
              }
            }
          }
        }
        if (mBigDecimalValue != null) {
          mBigDecimalValue = mBigDecimalValue.stripTrailingZeros();
        }
        break;
      // Boolean
      case BOOLEAN_NODE:
        // mIntValue is left alone, so the boolean's truth survives evaluation.
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        break;
      // Variable
      case VARIABLE_NODE:
        // Values are looked up by letter alone, so a subscript does not select a different value.
        // The value expression is evaluated with the same vals before its results are copied, so a
        // value may itself refer to variables.
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        if (vals != null) {
          Expression val = vals.getValue(mCharValue);

          if (val != null) {
            val.updateValues(vals);
            mRealValue = val.mRealValue;
            mRationalValue = val.mRationalValue;
            mBigDecimalValue = val.mBigDecimalValue;
          }
        }
        break;

      // Root
      case ROOT_NODE:
        // Only a double result: base raised to 1/degree. Example: degree 3 on 8 gives about 2.0; a
        // negative base gives NaN from Math.pow.
        expr0 = mOps.get(0);
        expr1 = mOps.get(1);
        mRealValue = Math.pow(expr0.mRealValue, 1 / expr1.mRealValue);
        mRationalValue = null;
        mBigDecimalValue = null;
        break;
      // Power
      case POWER_NODE:
        expr0 = mOps.get(0);
        expr1 = mOps.get(1);
        mRealValue = expr0.mRealValue;
        double exp1 = expr1.mRealValue;
        // Both base and exponent within 1e-8 of zero count as 0^0 and have no value.
        boolean bothNearZero = (Math.abs(mRealValue) < 1e-8)
                && (Math.abs(exp1) < 1e-8);

        /* 0^0 is undefined. */
        if (bothNearZero) {
          mRealValue = Double.NaN;
          mRationalValue = null;
          mBigDecimalValue = null;
        } else {
          /* Results with too large an order of magnitude are not
           * computed. */
          boolean coef0Zero = Math.abs(mRealValue) <= 1e-8;
          boolean goodValue = true;
          // With a zero base the logarithm is skipped and magnitude stays tiny, so the size guard
          // passes and the exact branch below may run.
          double magnitude = Double.MIN_VALUE;

          if (!coef0Zero) {
            // Estimated order of magnitude of the result; above 100 nothing is computed. Example:
            // 10^150 gives 150 and becomes NaN, and 2^400 gives about 120.4 and becomes NaN.
            magnitude = exp1 * Math.log10(Math.abs(mRealValue));
            boolean tooLarge = magnitude > 100;

            if (tooLarge) {
              goodValue = false;
              mRealValue = Double.NaN;
              mRationalValue = null;
              mBigDecimalValue = null;
            }
          }

          if (goodValue) {
            mRealValue = Math.pow(mRealValue, exp1);
            mRationalValue = null;
            mBigDecimalValue = null;

            // Exact forms are built only for an integer exponent of at most 100 in magnitude whose
            // result stays below about 1e60. Example: (2/3)^-2 starts at 1 and divides by 2/3
            // twice, giving 9/4.
            if (expr1.isInteger() && (magnitude < 60)
                    && (Math.abs(expr1.getIntegerValue()) <= 100)) {
              /* We can retrieve a rational (decimal when that's not an option) value if the
               * exponent is an integer. */
              exp = expr1.getIntegerValue();

              if (expr0.mRationalValue != null) {
                mRationalValue = new Rational(1, 1);
                if (exp >= 0) {
                  for (i = 0; i < exp; i++) {
                    mRationalValue.mul(expr0.mRationalValue);
                  }
                } else {
                  for (i = 0; i < -exp; i++) {
                    mRationalValue.div(expr0.mRationalValue);
                  }
                }
              }
              // The decimal starts at scale 15; each multiplication adds the base's scale, and
              // stripTrailingZeros trims the result.
              if (expr0.mBigDecimalValue != null) {
                mBigDecimalValue = new BigDecimal(1).setScale(15);
                if (exp >= 0) {
                  for (i = 0; i < exp; i++) {
                    mBigDecimalValue =
                            mBigDecimalValue.multiply(expr0.mBigDecimalValue);
                  }
                } else {
                  // A zero base with a negative exponent reaches this point; divide then throws
                  // and the value becomes NaN.
                  try {
                    for (i = 0; i < -exp; i++) {
                      mBigDecimalValue =
                              mBigDecimalValue.divide(expr0.mBigDecimalValue, RoundingMode.HALF_DOWN);
                    }
                  } catch (ArithmeticException err) {
                    mRealValue = Double.NaN;
                    mBigDecimalValue = null;
                  }
                }
              }
            }
          }
        }
        if (mBigDecimalValue != null) {
          mBigDecimalValue = mBigDecimalValue.stripTrailingZeros();
        }
        break;
      // Opposite
      case NEGATE_NODE:
        expr0 = mOps.get(0);
        mRealValue = -expr0.mRealValue;
        mRationalValue = null;
        // A new Rational with the negated numerator, so the operand's object is not shared or
        // changed.
        if (expr0.mRationalValue != null) {
          mRationalValue = new Rational(-expr0.mRationalValue.numerator(),
                  expr0.mRationalValue.denominator());
        }
        mBigDecimalValue = null;
        if (expr0.mBigDecimalValue != null) {
          mBigDecimalValue = expr0.mBigDecimalValue.negate();
        }
        break;

      // Membership of a value in a set
      case INSET_NODE:
        // Truth goes into mIntValue: whether the first operand's double lies in the set, tested by
        // contains on bound values updated in the recursion above.
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        mIntValue = 0;
        if (mOps.get(1).contains(mOps.get(0).getRealValue())) {
          mIntValue = 1;
        }
        break;

      case PAREN_NODE:
        expr0 = mOps.get(0);
        // The parenthesis shares its operand's Rational object rather than copying it.
        mRealValue = expr0.mRealValue;
        mRationalValue = expr0.mRationalValue;
        mBigDecimalValue = expr0.mBigDecimalValue;
        break;

      // And
      case AND_NODE:
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        int andOpsSize = mOps.size();
        // Starts true and stops at the first operand whose mIntValue is 0, so an empty AND is
        // true; an operand's mIntValue is read as truth whatever its type.
        mIntValue = 1;
        for (i = 0; i < andOpsSize; i++) {
          if (mOps.get(i).mIntValue == 0) {
            mIntValue = 0;
            break;
          }
        }
        break;

      // Or
      case OR_NODE:
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        int orOpsSize = mOps.size();
        // Starts false and stops at the first nonzero operand, so an empty OR is false.
        mIntValue = 0;
        for (i = 0; i < orOpsSize; i++) {
          if (mOps.get(i).mIntValue != 0) {
            mIntValue = 1;
            break;
          }
        }
        break;

      // Comparison
      case CMP_NODE:
        int cmp;

        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        mIntValue = 0;

        expr0 = mOps.get(0);
        expr1 = mOps.get(1);

        // Exact rational comparison comes first; an infinite Rational from a division by zero
        // makes the comparison false whatever the variant.
        if ((expr0.mRationalValue != null) && (expr1.mRationalValue != null)) {
          if (expr0.mRationalValue.isInfinite() || expr1.mRationalValue.isInfinite()) {
            break;
          }
          cmp = Rational.cmp(expr0.mRationalValue, expr1.mRationalValue);
        } else {
          if ((expr0.mBigDecimalValue != null) && (expr1.mBigDecimalValue != null)) {
            // Decimals are compared through their difference rounded to 12 places, so differences
            // up to 5e-13 count as equal; the double difference is the last resort.
            cmp = expr0.mBigDecimalValue.subtract(expr1.mBigDecimalValue)
                    .setScale(12, RoundingMode.HALF_DOWN).signum();
          } else {
            cmp = Utils.sign(expr0.mRealValue - expr1.mRealValue);
          }
        }

        // Utils.getCmpValue turns the variant and the sign of the difference into truth.
        if (Utils.getCmpValue(mVariant, cmp)) {
          mIntValue = 1;
        }
        break;

      // Operands come in (value, condition) pairs; the first pair whose
      // condition holds gives the value.
      case CASE_NODE:
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        // An odd trailing operand is ignored. If no condition holds, the value stays empty and
        // mIntValue keeps its previous content.
        int pairCount = mOps.size() / 2;
        for (i = 0; i < pairCount; i++) {
          if (mOps.get(2 * i + 1).mIntValue != 0) {
            expr0 = mOps.get(2 * i);
            mRealValue = expr0.mRealValue;
            mRationalValue = expr0.mRationalValue;
            mBigDecimalValue = expr0.mBigDecimalValue;
            mIntValue = expr0.mIntValue;
            break;
          }
        }
        break;

      default:
        // Sets, unions, intersections, arrows and empty nodes carry no value.
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        break;
    }
  }

  public double getRealValue() {
    return mRealValue;
  }

  /**
   * Meaningful for an infinity only: any mIntValue that is not positive reads as -1.
   */
  public int getInfinitySign() {
    return mIntValue > 0 ? 1 : -1;
  }

  public BigDecimal getBigDecimalValue() {
    return mBigDecimalValue;
  }

  public Rational getRationalValue() {
    return mRationalValue;
  }

  /**
   * Returns the numerator when a Rational is present, so a value of 3/2 gives 3; otherwise
   * mIntValue, which for a variable is 0.
   */
  public long getIntegerValue() {
    return mRationalValue == null ? mIntValue : mRationalValue.numerator();
  }

  public char getVariable() {
    return mCharValue;
  }

  public boolean isIntegerNode() {
    return (mType == INTEGER_NODE);
  }

  /**
   * Only an INTEGER_NODE matches. A parsed "-1" is a NEGATE_NODE over 1, so isIntegerNode(-1) is
   * false for it.
   */
  public boolean isIntegerNode(long i) {
    if (mType != INTEGER_NODE) {
      return false;
    }
    return (mIntValue == i);
  }

  public boolean isBooleanNode() {
    return (mType == BOOLEAN_NODE);
  }

  public boolean isBooleanNode(boolean b) {
    if (mType != BOOLEAN_NODE) {
      return false;
    }
    return (mIntValue != 0) == b;
  }

  public boolean getBooleanValue() {
    return (mIntValue != 0);
  }

  /**
   * The operand of a NEGATE_NODE, or null for any other node.
   */
  public Expression isOpposite() {
    if (mType != NEGATE_NODE) {
      return null;
    }
    return mOps.get(0);
  }

  /**
   * Recognizes the 1/x shape built by inv and returns x, still flagged as inverted.
   */
  public Expression isInverse() {
    if (mType != PRODUCT_NODE) {
      return null;
    }
    if (mOps.size() != 2) {
      return null;
    }
    if (!mOps.get(0).isIntegerNode(1)) {
      return null;
    }
    if (!mOps.get(1).isInverted()) {
      return null;
    }
    return mOps.get(1);
  }


  /**
   * Membership for set nodes only; any other node contains nothing. Bounds are read through their
   * doubles, so updateValues must have run on them first.
   */
  public boolean contains(double x) {
    // Interval
    if (mType == SUBSET_NODE) {
      int val0, val1;

      switch (mVariant) {
        // Empty
        case VARIANT_SUBSET_EMPTY:
          return false;

        // Single point
        case VARIANT_SUBSET_SINGLETON:
          return (Utils.sign(x - mOps.get(0).getRealValue()) == 0);

        default:
          val0 = Utils.sign(x - mOps.get(0).getRealValue());
          // An infinite bound has a NaN double, so its comparison is forced: the lower bound
          // always passes, whatever the infinity's sign.
          if (mOps.get(0).isInfinite()) {
            val0 = 1;
          }
          // Forced to -1 so the upper bound always passes when it is an infinity.
          val1 = Utils.sign(x - mOps.get(1).getRealValue());
          if (mOps.get(1).isInfinite()) {
            val1 = -1;
          }

          switch (mVariant) {
            // Closed at both ends: [ X, Y ]
            case VARIANT_SUBSET_CC_INTERVAL:
              return (val0 >= 0) && (val1 <= 0);

            // Closed on lower bound, open on upper bound: [ X, Y )
            case VARIANT_SUBSET_CO_INTERVAL:
              return (val0 >= 0) && (val1 < 0);

            // Open on lower bound, closed on upper bound: ( X, Y ]
            case VARIANT_SUBSET_OC_INTERVAL:
              return (val0 > 0) && (val1 <= 0);

            // Open at both ends: ( X, Y )
            case VARIANT_SUBSET_OO_INTERVAL:
              return (val0 > 0) && (val1 < 0);

            default:
              return false;
          }
      }
    } else if (mType == UNION_NODE) {
      // Union
      int i;
      for (i = 0; i < mOps.size(); i++) {
        if (mOps.get(i).contains(x)) {
          return true;
        }
      }
      return false;
    } else if (mType == INTER_NODE) {
      // Intersection
      int i;
      // Every operand must contain x; an intersection with no operands contains everything.
      for (i = 0; i < mOps.size(); i++) {
        if (!mOps.get(i).contains(x)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Checks operands before the node itself, so the first failing subtree decides. pos is not read
   * by the checks below.
   */
  public boolean isValidUserInput(int pos) {
    // Recurse to valid check
    if (mOps != null)
      for (int i = 0; i < mOps.size(); i++)
        if (!mOps.get(i).isValidUserInput(pos))
          return false;

    // Variables must be lowercase letters
    if (mType == VARIABLE_NODE)
      if ((mCharValue < 'a') || (mCharValue > 'z'))
        return false;

    // Variables must not carry an index
    if (mType == VARIABLE_NODE)
      if (mCharIndex >= 0)
        return false;


    // No 0^0
    if (mType == POWER_NODE && (mOps.get(0).reducesToZero() && mOps.get(1).reducesToZero()))
      return false;

    // No division by zero
    if (mType == PRODUCT_NODE && (mOps.size() == 2 && (mOps.get(1).mInverted && (mOps.get(1).reducesToZero())))) {
      return false;
    }

    return true;
  }

  public boolean isRealNode() {
    return (mType == REAL_NODE);
  }

  public boolean isInfinite() {
    return ((mType == REAL_NODE) && (mVariant == VARIANT_REAL_INFINITY));
  }

  public boolean isNaN() {
    return ((mType == REAL_NODE) && (mVariant == VARIANT_REAL_NAN));
  }

  public boolean isVariableNode() {
    return (mType == VARIABLE_NODE);
  }

  /**
   * These three read the Rational from the last updateValues, so they give false for reals and for
   * nodes not yet evaluated.
   */
  public boolean isNatural() {
    if (mRationalValue == null) {
      return false;
    }
    return (mRationalValue.isNatural());
  }

  public boolean isInteger() {
    if (mRationalValue == null) {
      return false;
    }
    return (mRationalValue.isInteger());
  }

  public boolean isRational() {
    return (mRationalValue != null);
  }

  /**
   * Converts to a one-variable polynomial with integer coefficients, or null. A constant has no
   * variable and gives null, degrees above 10 are refused, and every coefficient from degree 0 up
   * must be an integer, e.g. (x+1)^2 gives 1, 2, 1.
   */
  public IntPolynomial isIntPolynomial() {
    int i;
    char var = this.getSingleVariable();

    if (var == 0) {
      return null;
    }

    MVRPolynomial mvr = this.isMVRPolynomial();
    if (mvr == null) {
      return null;
    }

    int degree = mvr.getDegree(var);
    if (degree > 10) {
      return null;
    }

    IntPolynomial poly = new IntPolynomial();
    for (i = 0; i <= degree; i++) {
      Rational rat = mvr.getCoef(new MVKey(var, i));
      if (!rat.isInteger()) {
        return null;
      }
      poly.setCoef(i, rat.numerator());
    }

    return poly;
  }

  /**
   * Fills the out-parameter poly and returns whether the subtree is a polynomial; on false, poly
   * may be partly written. Every variable maps to the same monomial, so letters are not told
   * apart.
   */
  public boolean isRealPolynomial(RealPolynomial poly) {
    int i;
    Expression expr0;
    Expression expr1;
    long pow;
    RealPolynomial tmpPoly;

    if (!this.hasType(NUMBER_TYPE_BIT)) {
      return false;
    }

    // A subtree without variables is evaluated and becomes a constant, preferring the exact
    // decimal; new BigDecimal(double) keeps the double's full binary expansion.
    if (this.getAllVariables() == 0) {
      this.updateValues(null);
      if (mBigDecimalValue != null) {
        poly.setToConstant(mBigDecimalValue);
      } else if (!Double.isFinite(mRealValue)) {
        return false;
      } else {
        poly.setToConstant(new BigDecimal(mRealValue));
      }
      return true;
    }

    switch (mType) {
      case VARIABLE_NODE:
        poly.setToMonomial(1, 1);
        return true;

      // Needs a nonnegative integer exponent and a product degree of at most 10. Example: (x+1)^3
      // gives degree 3, while (x^2)^6 would be 12 and is refused.
      case POWER_NODE:
        poly.setToConstant(1);
        tmpPoly = new RealPolynomial();
        if (!mOps.get(0).isRealPolynomial(tmpPoly)) {
          return false;
        }

        if (!mOps.get(1).isInteger()) {
          return false;
        }
        pow = mOps.get(1).getIntegerValue();

        if (pow < 0 || (tmpPoly.getDegree() * pow) > 10) {
          return false;
        }

        for (i = 0; i < pow; i++) {
          poly.mul(tmpPoly);
        }
        return true;

      case PRODUCT_NODE:
        poly.setToConstant(1);
        tmpPoly = new RealPolynomial();

        // tmpPoly is reused for every factor; each successful branch of isRealPolynomial sets its
        // out-parameter before use, so no earlier content leaks in.
        for (i = 0; i < mOps.size(); i++) {
          expr1 = mOps.get(i);
          if (expr1.mInverted) {
            // No inverses.
            return false;
          }

          if (!expr1.isRealPolynomial(tmpPoly)) {
            // Must be a polynomial.
            return false;
          }

          // The degree cap is checked before each multiplication, so a product whose degrees sum
          // above 10 is refused.
          if ((poly.getDegree() + tmpPoly.getDegree()) > 10) {
            // Degree too high.
            return false;
          }

          poly.mul(tmpPoly);
        }
        return true;

      case SUM_NODE:
        poly.setToConstant(0);
        tmpPoly = new RealPolynomial();

        for (i = 0; i < mOps.size(); i++) {
          expr1 = mOps.get(i);

          if (!expr1.isRealPolynomial(tmpPoly)) {
            return false;
          }

          if (expr1.mInverted) {
            tmpPoly.negate();
          }
          poly.add(tmpPoly);
        }
        return true;

      case NEGATE_NODE:
        expr0 = mOps.get(0);
        if (!expr0.isRealPolynomial(poly)) {
          return false;
        }
        poly.negate();
        return true;

      case PAREN_NODE:
        expr0 = mOps.get(0);
        return expr0.isRealPolynomial(poly);

    }
    return false;
  }




	/**
	 * MVRPolynomial related methods for fast computations of member expressions
	 */

	/**
	 * This method converts a sub-tree to a Rational multi-variate polynomial
	 * @return null if the expression cannot be converted to a Rational multi-variate polynomial.
	 */
	public MVRPolynomial isMVRPolynomial()
	{
		// Only nodes whose type includes NUMBER_TYPE_BIT can be polynomials.
		if (hasType(NUMBER_TYPE_BIT) == false) return null;
		// A subtree without variables is evaluated and accepted only if it is exact, so 0.5 (a
		// real, never rational) makes the whole expression non-polynomial.
		if (getAllVariables() ==0 )
		{
			this.updateValues(null);
			if (mRationalValue != null)
			{
				MVRPolynomial p = new MVRPolynomial();
				p.add(mRationalValue, new MVKey());
				return p;
			}
			else
			{
				return null;
			}
		}

		switch (mType)
		{
			// Starts from the constant 1. Inverted factors must be nonzero constants and multiply
			// as reciprocals, e.g. x/2 gives (1/2)x; dividing by a polynomial with a variable
			// gives null.
			case PRODUCT_NODE:
			{
				MVRPolynomial p = new MVRPolynomial();
				p.add(new Rational(1L), new MVKey());
				for (int i = 0; i < mOps.size(); i++) {
					Expression op = mOps.get(i);
					MVRPolynomial q = op.isMVRPolynomial();
					if (q == null) return null;

					if (op.mInverted) {
						if (q.getDegree() > 0)
						{
							return null;
						}
						// The coefficient is copied before invert, so the operand's polynomial is
						// not modified.
						Rational r = new Rational(q.getCoef(new MVKey()));
						if (r.isZero()) return null;
						r.invert();


						p.mul(r);
					} else {
						p = MVRPolynomial.product(p, q);
					}
				}
				return p;
			}
			case SUM_NODE:
			{
				MVRPolynomial p = new MVRPolynomial();
				for (int i = 0; i < mOps.size(); i++) {
					Expression op = mOps.get(i);
					MVRPolynomial q = op.isMVRPolynomial();
					if (q == null) return null;
					if (op.mInverted) {
						q.neg();
					}
					p.add(q);
				}
				return p;
			}
			case NEGATE_NODE:
			{
				Expression op = mOps.get(0);
				MVRPolynomial q = op.isMVRPolynomial();
				if (q == null) return null;
				q.neg();
				return q;
			}
			// Repeated multiplication by the base for a nonnegative integer exponent, with no
			// degree limit here.
			case POWER_NODE:
			{
				Expression op0 = mOps.get(0);
				MVRPolynomial q = op0.isMVRPolynomial();
				if (q == null) return null;
				Expression op1 = mOps.get(1);
				if(op1.isInteger() == false || op1.getIntegerValue() < 0)
				{
					return null;
				}

				long n = op1.getIntegerValue();
				MVRPolynomial p = new MVRPolynomial();
				p.add(new Rational(1L), new MVKey());
				for (int i = 0; i < n; i++)
				{
					p = MVRPolynomial.product(p, q);
				}
				return p;
			}
			case VARIABLE_NODE:
			{
				MVRPolynomial p = new MVRPolynomial();
				p.add(new Rational(1L), new MVKey(this.mCharValue, 1));
				return p;
			}
			case PAREN_NODE:
			{
				return mOps.get(0).isMVRPolynomial();
			}
			default:
				return null;
		}
	}

	/**
	 *  Expressions of specific types can be efficiently converted to rational expressions
	 */
	public RationalSRSum isRationalSRSum()
	{
		// Converts a constant expression made of integers, sums, products and integer or half
		// powers into a RationalSRSum; any variable or unsupported node gives null.
		int n = 0;
		if(mOps != null)
		{
			n = mOps.size();
		}

		switch (mType)
		{
			case INTEGER_NODE:
				return new RationalSRSum(mIntValue);
			case VARIABLE_NODE:
				return null;
			case PAREN_NODE:
				return mOps.get(0).isRationalSRSum();

			case SUM_NODE:
				RationalSRSum q = new RationalSRSum();
				for (int i = 0; i < n; i++) {
					Expression op = mOps.get(i);
					RationalSRSum p = op.isRationalSRSum();
					if (p == null) return null;
					if (op.isInverted()) q.sub(p);
					else q.add(p);
				}
				return q;
			case NEGATE_NODE:
				RationalSRSum p = mOps.get(0).isRationalSRSum();
				if (p == null) return null;
				p.neg();
				return p;
			case PRODUCT_NODE:
				RationalSRSum r = new RationalSRSum(1L);
				for (int i = 0; i < n; i++) {
					Expression op = mOps.get(i);
					RationalSRSum p0 = op.isRationalSRSum();
					if (p0 == null) return null;
					if (op.isInverted()) r = RationalSRSum.div(r,p0);
					else r = RationalSRSum.mul(r, p0);
				}
				return r;
			// The exponent comes from the second operand's exact value, and a root uses its
			// reciprocal, so a square root has exponent 1/2.
			case POWER_NODE:
			case ROOT_NODE:
			{
				RationalSRSum p0 = mOps.get(0).isRationalSRSum();
				if (p0 == null) return null;

				mOps.get(1).updateValues(null);
				Rational s = mOps.get(1).getRationalValue();
				if (s == null) return null;
				// A root uses the reciprocal of its second operand as the exponent.
				if (mType == ROOT_NODE) {
					s = new Rational(s);
					s.invert();
				}
				// A fractional exponent needs a rational base, and its denominator may be at most
				// 2, so only square roots survive, e.g. 4^(3/2) but not 8^(1/3).
				if (s.denominator() >= 2L && p0.isRational() == false)
				{
					return null;
				}
				else if (s.denominator() > 2L) {
					return null;
				}
				int numerator = (int) s.numerator();
				int exponent = (numerator > 0) ? numerator : -numerator;
				// An integer exponent is applied by repeated multiplication, followed by the
				// reciprocal for a negative exponent.
				if (s.isInteger()) {
					RationalSRSum result = new RationalSRSum(1L);
					for (int ii = 0; ii < exponent; ii++) {
						result = RationalSRSum.mul(result, p0);
					}
					if (numerator < 0) result = RationalSRSum.div(new RationalSRSum(1L), result);
					return result;
				}

				Rational a = p0.getRationalValue();
				if (a == null) return null;

				long div_numerator;
				long div_denominator;

				// The base is raised to the numerator's magnitude, with numerator and denominator
				// swapped for a negative exponent; e.g. 4^(3/2) gives 64/1 under the square root.
				if (numerator > 0) {
					div_numerator = Utils.pow(a.numerator(), exponent);
					div_denominator = Utils.pow(a.denominator(), exponent);
				} else {
					div_numerator = Utils.pow(a.denominator(), exponent);
					div_denominator = Utils.pow(a.numerator(), exponent);
				}

				/**
				 * Remove all factors of square numbers for
				 * the numerator and denominator of the base of the radix
				 */
				long baseSquareNum = Utils.sqp(div_numerator);
				// Writing n = k^2 * f with k from Utils.sqp, the root of n/d' equals
				// kN*√(freeNum*freeDen)/(kD*freeDen), which moves the leftover root out of the
				// denominator; √(8/3), with k values 2 and 1, becomes (2/3)*√6.
				long freeNum = div_numerator/(baseSquareNum*baseSquareNum);

				long baseSquareDen = Utils.sqp(div_denominator);
				long freeDen = div_denominator/(baseSquareDen*baseSquareDen);

				return new RationalSRSum(new Rational(baseSquareNum, baseSquareDen*freeDen) ,freeNum*freeDen);
			}
			default:

				break;
		}
		return null;
	}


	/**
	 * Determines if an expression consists of a sum of expanded monomials.
	 */
	public boolean isExpandedMVRPolynomial()
	{
		// A sum is expanded when each term is a monomial; a term's inverted flag does not matter
		// here.
		if(mType == SUM_NODE) {
			int ops = mOps.size();
			for (int i = 0; i < ops; i++) {
				if (mOps.get(i).isExpandedMVRMonomial() == false) {
					return false;
				}
			}
			return true;
		}
		else
		{
			return isExpandedMVRMonomial();
		}
	}

	/**
	 *  Determines if an expression is an expanded monomial: an integer, a variable, a variable raised to
	 *  an integer or a product of such factors
	 */
	public boolean isExpandedMVRMonomial()
	{
		if(this.mType == VARIABLE_NODE)
			return true;

		if(this.mType == INTEGER_NODE)
			return true;

		// A power counts only as a variable raised to an integer node.
		if(this.mType == POWER_NODE)
		{
			if(mOps.get(0).isVariableNode() && mOps.get(1).isIntegerNode())
				return true;
			else
				return false;
		}
		else if(this.mType == PRODUCT_NODE)
		{
			int ops = mOps.size();
			for (int i = 0; i < ops; i++)
			{
				Expression op = mOps.get(i);
				// Integers are checked before the inverted flag, so an inverted integer such as
				// the 2 in x/2 is accepted, while x/y is refused.
				if(op.isIntegerNode())
					continue;
				else if(op.isInverted() == true)
				{
					return false;
				}
				else if(op.isVariableNode())
					continue;
				else if (op.mType == NEGATE_NODE && op.mOps.get(0).isIntegerNode())
					continue;
				else if(op.mType == POWER_NODE && op.mOps.get(0).isVariableNode() && op.mOps.get(1).isIntegerNode())
					continue;
				else
					return false;
			}
			return true; //Only numbers and variables allowed
		}
		else
			return false;
	}

	/**
	 * A method for determining if an expression is zero or not
	 *
	 * @return True if an expression is surely zero, false otherwise
	 */
	public boolean reducesToZero()
	{
		// False means only "not known to be zero". Polynomials are tested exactly, and a power
		// counts as zero when its base does.
		MVRPolynomial p = this.isMVRPolynomial();
		if (p != null)
		{
			return p.isZero();
		} else {
			if (mType == POWER_NODE)
			{
				return mOps.get(0).reducesToZero();
			}
		}

		return false;
	}

	/*
	 *  A number of static functions for determining whether two formulas are equal/equivalent
	 */

	public static boolean areEquivalent(Expression e1, Expression e2)
	{
		// Tries structural equality first. Two polynomials are equivalent when p1, combined with
		// p2 scaled by -1, is zero, so x*(x+1) and x^2+x agree. Two booleans are equivalent when
		// both a∧¬b and b∧¬a simplify to false.
		if (areEqual(e1, e2)){
			return true;
		}

		MVRPolynomial p1 = e1.isMVRPolynomial();
		MVRPolynomial p2 = e2.isMVRPolynomial();
		if (p1 != null && p2 != null) {
			p1.kadd(new Rational(-1L), p2);
			return p1.isZero();
		} else if (e1.getType() == BOOLEAN_TYPE_BIT && e2.getType() == BOOLEAN_TYPE_BIT){
			Expression f1 = and (e1, not(e2));
			if(f1 != null)
			{
				f1.simplifyBoolean();
			}
			Expression f2 = and(e2,not(e1));
			if(f2 != null)
			{
				f2.simplifyBoolean();
			}
			if(f1.isBooleanNode(false) && f2.isBooleanNode(false))
			{
				return true;
			}
		}
		return false;
	}
	/*
	 *  A number of functions that are useful for free search
	 */

	public boolean isInDomain(int domain, VariableValues variables)
	{
		// Domains are ordered, so an expression fits in every domain at or above its minimal one.
		int r = getMinimalDomain(variables);
		return r <= domain;
	}

	/**
	 * Returns the minimal required domain where this expression can be sound.
	 * Domains: 0 natural, 1 integer, 2 rational, 3 real.
	 *
	 * @param variables the values of the variables, or null
	 * @return minimal required domain
	 */
	public int getMinimalDomain(VariableValues variables)
	{
		// A numeric subtree is evaluated when it has no variables or when values are supplied, and
		// its domain comes from the result; a variable without a value leaves a NaN and no
		// Rational, giving FULL_DOMAIN.
		if (hasType(NUMBER_TYPE_BIT) == true && (getAllVariables() == 0 || variables != null)) {
			this.updateValues(variables);


			if(this.isNatural() == true)
			{
				return NATURAL_INT_DOMAIN;
			}
			else if(this.isInteger() == true)
			{
				return RELATIVE_INT_DOMAIN;
			}
			else if(this.isRational() == true)
			{
				return RATIONAL_DOMAIN;
			}
			else {
				return FULL_DOMAIN;
			}
		}
		switch (mType) {
			case POWER_NODE:
				// Example: x^-1 with x unvalued gives NATURAL for x and RELATIVE_INT for the
				// evaluated -1, hence max(natural, rational) = RATIONAL.
				int domain0 = mOps.get(0).getMinimalDomain(variables);
				int domain1 = mOps.get(1).getMinimalDomain(variables);
					/**
					 * A natural exponent keeps the domain of the base
					 */
				if(domain1 == NATURAL_INT_DOMAIN)
				{
					return domain0;
				}

				else if(domain1 == RELATIVE_INT_DOMAIN)
				{
					/**
					 * An integer exponent may give a rational
					 */

					return Math.max(domain0, RATIONAL_DOMAIN);
				}
				else
				{
					return FULL_DOMAIN;
				}

			case ROOT_NODE:
				// A root is always taken as real.
				return FULL_DOMAIN;
			// Without values a variable is assumed to lie in the smallest domain.
			case VARIABLE_NODE:
				return NATURAL_INT_DOMAIN;
			case ROOTOF_NODE:
				return mOps.get(0).getMinimalDomain(variables);
			case PRODUCT_NODE:
				int domain = NATURAL_INT_DOMAIN;
				int n = mOps.size();
				for (int i = 0; i < n; i++) {
					Expression op = mOps.get(i);
					int opDomain = op.getMinimalDomain(variables);
					// An inverted factor needs at least rationals, since dividing integers may
					// leave them.
					if(opDomain < RATIONAL_DOMAIN && op.isInverted())
					{
						opDomain = RATIONAL_DOMAIN;
					}
					domain =  Math.max(domain, opDomain);
				}
				return domain;

			default:
				// Leaves of other types, such as booleans, add no requirement.
				if(mOps == null)
				{
					return NATURAL_INT_DOMAIN;
				}
				domain = NATURAL_INT_DOMAIN;
				int ops = mOps.size();
				for (int i = 0; i < ops; i++) {
					domain = Math.max(domain, mOps.get(i).getMinimalDomain(variables));
				}
				return domain;
		}
	}

	/**
	 *
	 * @param var the variable to be tested
	 * @return  true if the expression uses a certain variable
	 */
	public boolean usesVariable(char var)
	{
		// The letter 0 never matches. ROOTOF nodes are not searched, so variables inside one do
		// not count here, unlike getAllVariables.
		if(var == 0)
		{
			return false;
		}
		if (mType == VARIABLE_NODE) {
			return (mCharValue == var);
		}

		switch (mType) {
			case INTEGER_NODE:
			case REAL_NODE:
			case ROOTOF_NODE:
			{
				return false;
			}

			default:
			{
				if(mOps != null)
				{
					for (int i = 0; i < mOps.size(); i++)
					{
						if (mOps.get(i).usesVariable(var))
						{
							return true;
						}
					}
				}
				break;
			}
		}
		return false;
	}


	/**
	 * Finds all variables used by the node and its successor nodes
	 *
	 * @return bit encoding of all variables this node depends on, one bit per variable index
	 */


	public int getAllVariables()
	{
		// One bit per VariableValues index, OR-ed over the whole subtree; letters with a negative
		// index add nothing. getSingleVariable reads bit k as the letter 'a'+k.
		if(mType == VARIABLE_NODE)
		{
			int index = VariableValues.getIndex(mCharValue);
			if(index >= 0)
			{
				return 1 << index;
			}
			else
			{
				return 0;
			}
		}
		int variables = 0;
		if(mOps != null) {
			for (int i = 0; i < mOps.size(); i++) {
				variables |= mOps.get(i).getAllVariables();
			}
		}

		return variables;
	}

	/**
	 * Determines if a subtree of the expression depends on a single variable or not
	 *
	 * @return the single variable the expression depends on or 0 if no variable or multiple variables
	 * are used
	 */
	public char getSingleVariable()
	{
		// Shifts until the lowest set bit reaches bit 0: a lone bit at position k gives the letter
		// 'a'+k, e.g. 0b100 gives 'c', while 0b110 gives 0 after one shift. Indices beyond 'z'
		// also give 0.
		long variables = getAllVariables();
		if(variables == 0)
		{
			return 0;
		}


		char var = 'a';
		while(variables > 0 && var <= 'z')
		{
			if(variables == 1)
			{
				return var;
			}
			else if((variables & 1) != 0)
			{
				return 0;
			}
			else
			{
				var++;
				variables = variables >> 1;
			}
		}
		return 0;
	}

	/*
	 *  A number of functions for displaying the expression
	 */
	public int getGraphVariables()
	{
		return mGraphVariables;
	}

	/**
	 * XOR flips one bit, so toggling the same index twice restores the mask.
	 */
	public void toggleGraphVariable(int index)
	{
		mGraphVariables= (1 << index) ^ mGraphVariables;
	}

	public void clearGraphVariables() { mGraphVariables = 0;}

	public void setGraphColor(int color) {
		mGraphColor = color;
	}

	public int getGraphColor() {
		return mGraphColor;
	}

	/*
	 *  functions for typecasting
	 */
	public void setRealValue(double value)
	{
		// Only REAL_NODEs take a real value.
		if(mType != REAL_NODE)
		{
			return;
		}
		mRealValue = value;
	}

	/**
	 * Works on any node type and keeps the double in step with the decimal; null is ignored rather
	 * than clearing the value.
	 */
	public void setBigDecimalValue(BigDecimal value)
	{
		if(value==null)
		{
			return;
		}
		mBigDecimalValue = value;
		mRealValue = mBigDecimalValue.doubleValue();
	}

	/**
	 * Determines if two nodes are equal
	 *
	 * @param a the first node
	 * @param b the second node
	 * @return true if both nodes are equal or both nodes are null.
	 */
	public static boolean areEqual(Expression a, Expression b)
	{
		// Structural equality. Type, variant and operand count must match, and operands are
		// compared pairwise together with their inverted flags, but the two roots' own flags are
		// not compared. Operands are compared only when both nodes have them.
		if(a == null  && b == null)
		{
			return true;
		}
		else if (a ==null || b == null)
		{
			return false;
		}

		if(a.mType != b.mType) return false;
		if(a.mVariant != b.mVariant) return false;

		if(a.mOps != null && b.mOps != null)
		{
			int n = a.mOps.size();
			if(b.mOps.size() != n) return false;

			for(int i = 0; i < n; i++)
			{
				Expression c = a.mOps.get(i);
				Expression d = b.mOps.get(i);
				/**
				 * the second operand is compared as polynomials: equal if one divides the other
				 */
				if(a.mType == ROOTOF_NODE && i == 1)
				{
					// The second operand of a ROOTOF compares as a polynomial that divides the
					// other; e.g. x^2-2 matches x^4-4, since x^4-4 = (x^2-2)(x^2+2) leaves no
					// remainder. Constant polynomials are refused.
					IntPolynomial p = c.isIntPolynomial();
					if(p == null) return false;
					IntPolynomial q = d.isIntPolynomial();
					if(q == null) return false;
					IntPolynomial pq = null;
					if(p.getDegree() > q.getDegree())
					{
						pq = IntPolynomial.rem(p,q);
					}
					else
					{
						pq = IntPolynomial.rem(q,p);
					}

					if(pq.isZero())
						continue;
					else
						return false;
				}

				if(areEqual(c,d) == false)
				{
					return false;
				}
				if(c.mInverted != d.mInverted)
				{
					return false;
				}
			}
		}

		switch(a.mType)
		{
			case INTEGER_NODE:
			case BOOLEAN_NODE:
				{
					if (a.mIntValue != b.mIntValue) {
						return false;
					}
					break;
				}
			case REAL_NODE:
			{
				// Reals are compared through their doubles within 1e-13; exact decimals are not
				// consulted.
				if (Math.abs(a.mRealValue - b.mRealValue) > 1e-13) {
					return false;
				}
				break;
			}
			case VARIABLE_NODE:
			{
				// Variables compare by letter only; subscripts are not compared.
				if (a.mCharValue != b.mCharValue) {
					return false;
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Determines if 2 nodes match (For doing term substitutions); a two-operand node
	 * of CASE_NODE is compared by its first operand.
	 *
	 * @param n the node to compare to
	 * @param map any map that matches a symbol to a node tree
	 */
	public boolean matchesEx(Expression n, HashMap<Integer, Expression> map)
	{
		// Unwraps a two-operand CASE_NODE on either side to its value and then matches those.
		if (n == null ){
			return false;
		}
		Expression lhs = this;
		// A two-operand CASE_NODE is compared by its first operand, on either side.
		if (mType == CASE_NODE) {
			if (mOps.size()==2){
				lhs = mOps.get(0);
			}
		}
		Expression target = n;
		if (n.mType == CASE_NODE) {
			if (n.mOps.size()==2){
				target = n.mOps.get(0);
			}
		}

		return lhs.matches(target, map);
	}


	/**
	 * Determines if 2 nodes match (For doing term substitutions)
	 *
	 * @param n the node to compare to
	 * @param map any map that matches a symbol to a node tree
	 */
	public boolean matches(Expression n, HashMap<Integer, Expression> map)
	{
		// Pattern matching with this as the pattern: each pattern variable binds to a clone of the
		// target subtree on first sight, and later occurrences must be areEqual to that binding,
		// so a+a matches x+x but not x+y. Bindings made before a failure stay in the map.
		if (n == null )
		{
			return false;
		}

		// Inverted flags must match at every level, so a-b does not match a+b.
		if (mInverted != n.mInverted) {
			return false;
		}

		if(mType == VARIABLE_NODE)
		{
			Integer c = new Integer((int) mCharValue);
			/**
			 * has this variable already been instanciated?
			 * if so, check if the target expression is equal to this instance
			 * otherwise instantiate the symbol with this expression
			 */
			if(map.containsKey(c) == true)
			{
				Expression e = map.get(c);
				if(areEqual(e, n))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				map.put(c, n.clone());
				return true;
			}
		}

		// Type, variant and operand count must all match, and operands match in order with no
		// reordering.
		if(mType != n.mType || mVariant != n.mVariant)
		{
			return false;
		}

		boolean match = true;
		int np = getNOps();
		int nn = n.getNOps();
		if (np != nn) {
			return false;
		}

		if(mOps != null)
		{
			for(int i = 0; i < np; i++)
			{
				if(mOps.get(i).matches(n.mOps.get(i), map) == false)
				{
					return false;
				}
			}
		}

		switch (mType)
		{
			//Non-symbolic nodes
			case INTEGER_NODE:
			case BOOLEAN_NODE:
				match = (mIntValue == n.mIntValue);
				break;
			case REAL_NODE:
				// Reals match within 1e-11, looser than the 1e-13 of areEqual.
				match = (Math.abs(mRealValue - n.mRealValue) < 1e-11);
				break;
			default:
				break;
		}
		if(match == false)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns a copy of the tree where all symbols found in the map are replaced by their expressions
	 */
	public Expression instanciate(HashMap<Integer, Expression> map)
	{
		// Returns a copy where each bound pattern variable is replaced by a clone of its binding,
		// taking the variable's own inverted flag. The result is not canonicalized, so a
		// substituted sum inside a sum stays nested.
		if(mType == VARIABLE_NODE)
		{
			Integer c = new Integer((int) mCharValue);
			if(map.containsKey(c) == true)
			{
				Expression e = map.get(c).clone();
				e.mInverted = this.mInverted;
				return e;
			}
		}

		try
		{
			// The shallow clone plus setToNoOps copies this node's scalars; operands are then
			// rebuilt through instanciate instead of clone.
			Expression instanceTree = (Expression)	super.clone();
			instanceTree.mBits = 0;
			instanceTree.mTimestamp = 0;
			instanceTree.setToNoOps(this);

			if(mOps != null)
			{
				instanceTree.mOps = new ArrayList<Expression>();
				instanceTree.mOps.ensureCapacity(mOps.size());
				for(Expression op: mOps)
				{
					instanceTree.mOps.add(op.instanciate(map));
				}

			}
			return instanceTree;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError();
		}
	}
	/**
	 *  Returns an expression tree for the conditions where the expression tree is defined
	 */
	public Expression getExistenceConditions()
	{
		// Collects conditions bottom-up, so an operand's conditions come before its parent's;
		// several conditions are combined under one AND_NODE.
		ArrayList<Expression> exists = new ArrayList<Expression>();
		appendExistenceConditions(exists);

		int n = exists.size();

		// Returns null when there are no conditions, a single condition directly, and otherwise
		// all of them under one AND_NODE.
		if( n == 0)
		{
			return null;
		}
		else if (n == 1)
		{
			return exists.get(0);
		}
		else
		{
			return new Expression(AND_NODE,  exists);
		}
	}


	private void appendExistenceConditions(ArrayList<Expression> list)
	{
		// Leaves have no conditions.
		if(mOps == null || mOps.size() == 0)
		{
			return;
		}
		int n = mOps.size();

		switch(mType) {
			case POWER_NODE:
			case ROOT_NODE:
				/**
				 * Only the base is checked
				 */

				mOps.get(0).appendExistenceConditions(list);
				break;
			default:
				/**
				 * Check all operands
				 */
				for (int i = 0; i < n; i++) {
					mOps.get(i).appendExistenceConditions(list);
				}

				break;
		}

		// Example: 1/x^(1/2) yields x>=0 from the power and then x^(1/2)!=0 from the product, in
		// that order.
		if (mType == POWER_NODE) {

			Expression op1 = mOps.get(1);
			// The exponent is evaluated without variables, so an exponent with variables has no
			// Rational and a NaN double.
			op1.updateValues(null);
			/**
			 * A negative integer exponent needs a nonzero base, a non-integer exponent
			 * a nonnegative base, or a positive one if the exponent is negative or has no value
			 */
			Rational r = op1.getRationalValue();
			if (r != null && r.isInteger()) {
				if (r.getSign() < 0) {

					list.add(ne0(mOps.get(0)));
				}
				/**
				 * A nonnegative integer power is defined for all values of the base
				 */
			} else {

				// The fallback reads the Rational's sign or the double; a NaN double fails >= 0,
				// so x^y needs x>0.
				if ((r != null ? r.getSign() : op1.getRealValue()) >= 0) {
					list.add(ge0(mOps.get(0)));
				} else {
					list.add(gt0(mOps.get(0)));
				}
			}
		} else if (mType == ROOT_NODE) {
			// Every root needs a nonnegative base whatever its degree, cube roots included.
			list.add(ge0(mOps.get(0)));
		} else if (mType == PRODUCT_NODE) {
			// One condition per divisor; ne0 clones the operand and binary clears its inverted
			// flag, so the condition reads b != 0 and not 1/b != 0.
			for (Expression op : mOps)
				if (op.isInverted())
					list.add(ne0(op));
		}

		return;
	}

	/**
	 *  gets the operators
	 */
	public ArrayList<Expression> getOps()
	{
		// The live operand list: changes through it bypass canonicalization and cached-layout
		// clearing.
		return mOps;
	}

	public int getNOps()
	{
		if(mOps == null)
		{
			return 0;
		}

		return mOps.size();
	}
	/**
	 * Out-of-range indices and leaves give null rather than throwing.
	 */
	public Expression getOp(int i)
	{
		if(mOps == null)
		{
			return null;
		}
		if(i < 0 || i >= mOps.size())
		{
			return null;
		}
		return mOps.get(i);
	}

	/**
	 * Returns this for any node that is not a parenthesis.
	 */
	public Expression deref()
	{
		if (mType != PAREN_NODE) {
			return this;
		} else {
			// Chains of PAREN_NODEs are followed to the first node of another type.
			assert (mOps != null && mOps.get(0) != null);
			return mOps.get(0).deref();
		}
	}

	public boolean hasNOps(int n)
	{
		if(mOps == null)
		{
			return false;
		}
		return mOps.size() == n;
	}

	/**
	 * The index must be valid; the tree is not canonicalized afterwards, so a sum may be left with
	 * one operand.
	 */
	public void removeOp(int i)
	{
		if(mOps == null)
		{
			return;
		}
		mOps.remove(i);
	}

	/**
	 *
	 * @param e the operand to be added
	 */
	public void appendOp(Expression e)
	{
		// Appends a clone; a leaf has no list and ignores the call.
		if(mOps == null)
		{
			return;
		}
		mOps.add(e.clone());
	}


	/**
	 * Gets the node's type
	 *
	 * @return an integer that describes  the node's type
	 */
	public int getNodeType()
	{
		return mType;
	}

	/**
	 * Gets the node variant
	 *
	 * @return an integer that describes  the node's variant
	 */
	public int getNodeVariant()
	{
		return mVariant;
	}


	public boolean hasNodeType(int type)
	{
		return mType == type;
	}

	public boolean hasNodeVariant(int variant)
	{
		return mVariant == variant;
	}

	/**
	 * The cached bitmap is not cleared; call clearBitmap if the node is displayed.
	 */
	public void setNodeVariant(int variant)
	{
		mVariant= variant;
	}

	
	/**
	 * gets/sets the negation information
	 *
	 * @return true iff the Node represents a negated expression
	 */
	public boolean isInverted()
	{
		return mInverted;
	}

	/**
	 * The flag takes effect only for an operand of a sum or product, and a few other places copy
	 * it across.
	 */
	public void setInverted( boolean invert)
	{
		mInverted = invert;
	}

	public void setPickingDistance(double pickingDistance)
	{
		// Stores the distance from the given coordinate to this node's value; a node without a
		// value gets NaN.
		mPickingDistance = Math.abs(pickingDistance - mRealValue);

	}

	public double getPickingDistance()
	{
		return mPickingDistance;
	}

	/**
	 * @return true iff the expression is a set
	 */
	public boolean isSet()
	{
		// True only when getType is exactly the set bit.
		return getType() == SET_TYPE_BIT;
	}


	public boolean isNumerical()
	{
		// Requires a number type and a double value, so it depends on a prior updateValues.
		return getType() == NUMBER_TYPE_BIT && Double.isNaN(mRealValue) == false;
	}

	/**
	 * This method checks which types are allowed for the operands of the node
	 */

	public void updateAllowedTypes(int allowed)
	{
		// Top-down: stores the mask the parent allows, then passes each operand the mask its type
		// needs, or the same mask for nodes such as PAREN, CASE and ARROW that impose nothing.
		// Editing entry points call it from the root with ALL_TYPE_BITS first.
		mAllowedTypes = allowed;
		if(mOps == null)
		{
			return;
		}
		int ops = allowed; //By default pass on the same type, if there is no fixed typing constraint

		// Bounds of intervals, operands of arithmetic and comparisons, and roots all force
		// numbers.
		switch(mType) {
			case REAL_NODE:
			case ROOTOF_NODE:
			case SUBSET_NODE:
			case POWER_NODE:
			case ROOT_NODE:
			case NEGATE_NODE:
			case PRODUCT_NODE:
			case SUM_NODE:
			case CMP_NODE:
				// These node types force numeric operands.
				ops = NUMBER_TYPE_BIT;
				break;
			case PAREN_NODE:
				ops = allowed;
				break;
			case INTER_NODE:
			case UNION_NODE:
				// Intersections and unions take set operands, and AND and OR take boolean
				// operands.
				ops = SET_TYPE_BIT;
				break;
			case INSET_NODE:
				// A membership mixes operand types: the first is numeric and the second a set.
				// Both are set directly, so the loop is skipped.
				mOps.get(0).updateAllowedTypes(NUMBER_TYPE_BIT);
				mOps.get(1).updateAllowedTypes(SET_TYPE_BIT);
				return; //There is not need to continue
			case AND_NODE:
			case OR_NODE:
				ops = BOOLEAN_TYPE_BIT;
				break;
		}
		Iterator<Expression> iter = mOps.iterator();
		while(iter.hasNext())
		{
			Expression op = iter.next();
			op.updateAllowedTypes(ops);
		}

	}

	/**
	 * This methods return the set of permissible types for the result of the node
	 *
	 * @return the set of permissible types for the node.
	 */
	public int getType()
	{
		// The result type of this node as a single bit. A CASE_NODE counts as a number, while
		// ARROW and EMPTY nodes give 0, so hasType is false for them with any mask.
		switch(mType)
		{
			//Numerical types

			case INTEGER_NODE:
			case REAL_NODE:
			case ROOTOF_NODE:
			case VARIABLE_NODE:
			case POWER_NODE:
			case ROOT_NODE:
			case NEGATE_NODE:
			case PRODUCT_NODE:
			case SUM_NODE:
			case CASE_NODE:
				return NUMBER_TYPE_BIT;
			case BOOLEAN_NODE:
			case INSET_NODE:
			case CMP_NODE:
			case AND_NODE:
			case OR_NODE:
				return BOOLEAN_TYPE_BIT;
			case PAREN_NODE:
				// A parenthesis has the type of its operand.
				Expression t = mOps.get(0);
				return t.getType();
			case SUBSET_NODE:
			case INTER_NODE:
			case UNION_NODE:
				return SET_TYPE_BIT;
			default:
				return 0;
		}
	}

	/**
	 * True when any bit of r is in the node's type; with r = 0 it is always false.
	 */
	public boolean hasType(int r)
	{
		int type = getType();
		if( (type & r) != 0) return true;
		else return false;
	}


    /** @return True if the expression and all its operands are semantically meaningful. */
    public boolean checkSemantics() {
        // Bottom-up: every operand must pass first. Leaves always pass. A variable operand passes
        // any type requirement, since a '?' slot or a letter may stand for anything. Example:
        // "&T+1" fails because a sum needs numbers.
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

        if (n_ops == 0)
            return true;

        // A CASE_NODE checks its operands in pairs: those at even indexes need a number and those
        // at odd indexes a boolean. It assumes an even operand count, because with an odd count the
        // last mOps.get(n + 1) throws IndexOutOfBoundsException.
        if (mType == CASE_NODE)
        {
            /* Operands come in pairs. */
            for (n = 0; n < n_ops; n += 2)
            {
                Expression op1 = mOps.get(n);
                Expression op2 = mOps.get(n + 1);

                if (!op1.hasType(NUMBER_TYPE_BIT))
                    return false;

                if (!op2.hasType(BOOLEAN_TYPE_BIT))
                    return false;
            }

            return true;
        }

        /* Type that every operand must have, unless it is a variable. */
        int required = 0;

        // The required codes 1, 4 and 2 are NUMBER_TYPE_BIT, SET_TYPE_BIT and BOOLEAN_TYPE_BIT.
        switch (mType)
        {
            case EMPTY_NODE:
            case INTEGER_NODE:
            case REAL_NODE:
            case VARIABLE_NODE:
            case BOOLEAN_NODE:
            case PAREN_NODE:
            case ARROW_NODE:
                return true;

            case ROOTOF_NODE:
            case SUBSET_NODE:
            case POWER_NODE:
            case ROOT_NODE:
            case NEGATE_NODE:
            case PRODUCT_NODE:
            case SUM_NODE:
            case CMP_NODE:
                required = 1;
                break;

            case INTER_NODE:
            case UNION_NODE:
                required = 4;
                break;

            // A membership reads operands 0 and 1 directly, so it needs at least two. The second
            // operand passes as a set or as a variable. Any operands after the second are not
            // checked here.
            case INSET_NODE:
                if (!mOps.get(0).hasType(NUMBER_TYPE_BIT))
                    return false;
                if (!mOps.get(1).hasType(SET_TYPE_BIT) && !mOps.get(1).isVariableNode())
                    return false;
                return true;

            case AND_NODE:
            case OR_NODE:
                required = 2;
                break;

            default:
                break;
        }

        // A required value of 0, for unlisted types, matches no type, so only variable operands
        // pass.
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
        // Lays out and draws on first use; later calls return the same image until setTo,
        // setToNoOps or clearBitmap drop it.
        if (mBitmap == null)
            updateBitmap(ctx);
        return mBitmap;
    }

    /** Draw the bitmap at the display offset with the given index, optionally clearing
      * its area first and drawing a border of the given thickness. */
    public void drawBitmap(Graphics2D gfx, int nid, boolean fill, int border)
    {
        // Draws nothing until the bitmap exists and the offset for nid is defined.
        if (mBitmap == null)
            return;
        if (mOffsets == null)
            return;

        if (!mOffsets[nid].defined)
            return; /* The caller hasn't set this display offset. */

        int x = (int) mOffsets[nid].x;
        int y = (int) mOffsets[nid].y;
        int bitmapWidth = mBitmap.getWidth();
        int bitmapHeight = mBitmap.getHeight();

        if (fill == true)
        gfx.clearRect(x, y, bitmapWidth, bitmapHeight);
        gfx.drawImage(mBitmap, x, y, null);
        // Each border pass is inset one more pixel; border 2 on a 50x20 image draws rectangles
        // 49x19 at (x, y) and 47x17 at (x+1, y+1).
        if (border > 0)
for(int m = 0; m < border; m++)
          gfx.drawRect(x + m, y + m, bitmapWidth - 1 - 2 * m, bitmapHeight - 1 - 2 * m);
    }

    public void clearBitmap()
    {
        /* Call it when the rendered expression has changed. */
        mBitmap = null;
    }

    /**
     * Allocates all slots on first use, marked undefined; ctx must be below 7. Copies made with
     * clone or setTo drop the offsets.
     */
    public void setDisplayOffsets(int ctx, double x, double y)
    {
        int n;

        if (mOffsets == null)
        {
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

    /**
     * A new point each call, or null when the slot is undefined.
     */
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
     * Needs the layout box from updateBox; before that mBox is null.
     */
    public void setBoxOffsets(double x, double y)
    {
        mBox.xOffset = x;
        mBox.yOffset = y;
    }

    /** Check whether bit n of mBits is set. */
    public boolean checkBit(int n)
    {
        // Bit n of the public mBits mask, which clone and instanciate reset to 0.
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
        // Ranges are half-open: a point at by + bh is outside. With cols_only only the vertical
        // range is tested.
        if (mBitmap == null)
            return false;
        if (!isDisplayOffsetDefined(ctx))
            return false;

        int bx = (int) mOffsets[ctx].x;
        int by = (int) mOffsets[ctx].y;
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();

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
        // Converts a screen point into this node's layout frame: minus the display offset, the box
        // offset and the 6-pixel margin, and minus the ascent because render draws the baseline at
        // ascent + 6.
        if (!isDisplayOffsetDefined(ctx))
            return null;
        if (mBox == null)
            return null;

        ExpressionSubset pick = pickOp(x - mOffsets[ctx].x - mBox.xOffset - 6.0,
                                       y - mOffsets[ctx].y - mBox.yOffset - 6.0 - mBox.ascent);
        // Only the top of the path carries the root expression.
        if (pick != null)
            pick.root = this;

        return pick;
    }

    /**
     * Walks every cursor position from the beginning with RIGHT moves and keeps the one whose
     * zero-width box is nearest to the point; nothing within 10 pixels gives null. Each step
     * recomputes the box along the whole path.
     */
    public ExpressionCursor pickCursor(ExpressionRenderContext ctx, int c, int x, int y)
    {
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

        cursor = getCursorAt(ExpressionCursor.BEGINNING_CURSOR_POS);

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
        } while ((cursor = moveCursor(cursor, ExpressionCursor.RIGHT_CURSOR_DIR)) != null);

        return cursor_best;
    }

    /** Clear or draw the rectangle of a render box, widened by the given border. */
    public void clearBox(Graphics2D gfx, int ctx, ExpressionRenderBox box, int b_)
    {
        // Same rectangle as getRectangle with its corners truncated to whole pixels; the display
        // offset for ctx must be defined.
        int x0, y0, x1, y1; /* pixel coordinates for the corners */
        Rectangle2D rect = getRectangle(ctx, box, b_);

        x0 = (int) rect.getMinX();
        y0 = (int) rect.getMinY();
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

        // Maps a box in this node's layout frame to screen space: 6-pixel margin, root box offset,
        // box offset and display offset, with the top at the baseline minus the box's ascent. b_
        // widens every side, so a 10-wide box with b_ 2 becomes 14 wide.
        return new Rectangle2D.Double(6.0 + mBox.xOffset + box.xOffset + mOffsets[ctx].x - b_,
                                      6.0 + mBox.yOffset + box.yOffset + mBox.ascent - box.ascent + mOffsets[ctx].y - b_,
                                      box.width + 2 * b_, box.ascent + box.descent + 2 * b_);
    }

    /** Get a box in pixel space of a subset path. */
    public ExpressionRenderBox getSubsetBox(ExpressionSubset r_subset)
    {
        // Follows the subset path down, adding each parent's box offset on the way back up, so the
        // result is in the frame of the node the call started on.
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
            // For a run of operands, the hull spans their leftmost and rightmost edges; the ascent
            // is measured above this node's baseline, e.g. an operand at yOffset -5 with ascent 8
            // reaches 13. Operands without a layout box are skipped.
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
                    u = Math.max(u, -op.mBox.yOffset + op.mBox.ascent);
                    d = Math.max(d, op.mBox.yOffset + op.mBox.descent);
                }
            }

            ExpressionRenderBox box = new ExpressionRenderBox();

            box.width = r - l;
            box.ascent = u;
            box.descent = d;
            box.xOffset = l + mBox.xOffset;
            box.yOffset = mBox.yOffset;

            return box;
        }
        else
        {
            // A path with no index covers this node's whole box.
            ExpressionRenderBox box = mBox.clone();

            box.xOffset = mBox.xOffset;
            box.yOffset = mBox.yOffset;

            return box;
        }
    }

    /** Returns a clone of the part of this expression that the subset describes. */
    public Expression getSubsetExpression(ExpressionSubset subset)
    {
        // A clone of the node reduced to operands index .. index+size-1, so (a, b, c, d) with
        // index 1 and size 2 gives the same node type over (b, c). The result is not
        // canonicalized.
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
        // Works on copies, so this tree is not changed. Through a child path, the replaced operand
        // keeps the inverted flag of the operand it replaces, and each level on the way back up is
        // canonicalized.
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

        // Each removal shifts the next operand down to subset.index, so size removals at one index
        // delete the whole run.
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
        // x and y are relative to this node's origin on its baseline. The first operand whose box
        // contains the point wins, depth-first, so the deepest node under the point is found;
        // index -1 with size 0 marks this node itself. Every operand must have a layout box.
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
                ExpressionSubset subset = op.pickOp(x - op.mBox.xOffset,
                                                    y - op.mBox.yOffset);

                if (subset != null)
                {
                    r_subset.set(subset, idx, 1);
                    return r_subset;
                }
            }
        }

        r_subset.set(null, - 1, 0);
        return r_subset;
    }

    /** A normalized cursor drops child positions that don't point to an operand and
      * maps equivalent positions to a single form. */
    private ExpressionCursor normalizeCursor(ExpressionCursor cursor)
    {
        // A path whose index leaves the operand list is cut there. Positions that mean the same
        // spot are folded into one form, so moveCursor can detect a move that changed nothing.
        int idx;
        ExpressionCursor cursor2;

        if (cursor == null)
            return null;

        idx = cursor.getIndex();
        cursor2 = cursor.getChild();

        if (cursor2 == null || mOps == null || idx < 0 || idx >= mOps.size())
        {
            return new ExpressionCursor(null, idx);
        }

        cursor2 = mOps.get(idx).normalizeCursor(cursor2);

        if (cursor2 != null)
        {
            /* The end of the first operand is the same position as index 1. */
            if (mType == NEGATE_NODE && cursor2.equals(mOps.get(0).getCursorAt(ExpressionCursor.END_CURSOR_POS)))
                return new ExpressionCursor(null, 1);
            return new ExpressionCursor(cursor2, idx);
        }

        return null;
    }

    /** The number of cursor positions inside this node, or -1 if the cursor only moves
      * through the operands. */
    public int getCursorRange()
    {
        // Counts positions inside a node: for numbers, the display text length (12.5 gives 4,
        // positions 0..4); for variables, booleans and bracketing nodes, 1 (before or after); and
        // a two-operand product with an inverted second operand is treated as one unit. Any other
        // product falls through to -1.
        switch (mType)
        {
            case INTEGER_NODE:
                    return toDisplayString(false).length();
            case REAL_NODE:
                if (mVariant == VARIANT_REAL_INFINITY || mVariant == VARIANT_REAL_NAN)
                    return 1;
                return toDisplayString(false).length();
            case VARIABLE_NODE:
            case BOOLEAN_NODE:
            case PAREN_NODE:
            case SUBSET_NODE:
            case NEGATE_NODE:
                /* Cursor between positions 0 and 1. */
                return 1;
            case PRODUCT_NODE:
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

        // The path continues into an operand: that operand's box is offset by this node's box
        // offset.
        if (cursor2 != null && mOps != null)
        {
            idx = cursor.getIndex();

            // Once nested is set, it stays set for every descendant. It is set for the operands
            // after the first one of a POWER_NODE, and it moves the digit glyphs to base 10.
            ExpressionRenderBox box = mOps.get(idx).getCursorBox(ctx,
                                                                 cursor.getChild(),
                                                                 nested || (idx > 0 && mType == POWER_NODE));

            if (box == null)
                return null;

            box.xOffset += mBox.xOffset;
            box.yOffset += mBox.yOffset;

            return box;
        }

        // A zero-width box at the position: for numbers, the x offset adds the glyph widths of the
        // first idx characters, e.g. "12.5" at 3 adds '1', '2' and '.'.
        ExpressionRenderBox box = mBox.clone();

        /* The cursor is only a point, so the width is zero. */
        box.xOffset = mBox.xOffset;
        box.yOffset = mBox.yOffset;
        box.width = 0;

        idx = cursor.getIndex();

        switch (mType)
        {
            case INTEGER_NODE:
            case REAL_NODE:
                if (mType == REAL_NODE && (mVariant == VARIANT_REAL_INFINITY || mVariant == VARIANT_REAL_NAN))
                {
                    if (idx > 0)
                        box.xOffset += mBox.width;
                }
                else
                {
                    double xOffset = 0;
                    // Uses the same digit glyphs that updateBox chose for this node's size, so the
                    // cursor lines up with the drawn digits.
                    int base = nested ? ExpressionRenderContext.FIRST_SMALL_DIGIT_GLYPH : ExpressionRenderContext.FIRST_DIGIT_GLYPH;
                    String value = toDisplayString(false);

                    for (int n = 0; n < value.length() && n != idx; n++)
                    {
                        char ch = value.charAt(n);
                        int glyph;

                        if (ch >= '0' && ch <= '9')
                            glyph = base + (ch - '0');
                        else if (ch == '.')
                            glyph = ExpressionRenderContext.DECIMAL_POINT_GLYPH;
                        else
                            glyph = ExpressionRenderContext.MINUS_GLYPH;

                        xOffset += ctx.getGlyphBox(glyph).width;
                    }

                    box.xOffset += xOffset;
                }
                break;
            // Position 0 is the left edge, and any later position is the right edge.
            case VARIABLE_NODE:
            case BOOLEAN_NODE:
            case PAREN_NODE:
            case SUBSET_NODE:
            case PRODUCT_NODE:
                if (idx > 0)
                    box.xOffset += mBox.width;
                break;
            case NEGATE_NODE:
                if (idx == 1)
                    box.xOffset += mBox.width;
                break;
            default:
                break;
        }

        return box;
    }

    /**
     * Return a cursor that points to the leftmost (BEGINNING_CURSOR_POS) or rightmost
     * (END_CURSOR_POS) position.
     */
    public ExpressionCursor getCursorAt(int which)
    {
        // Builds the extreme path and folds it into the normalized form.
        return normalizeCursor(getCursorAt_rec(which));
    }

    private ExpressionCursor getCursorAt_rec(int which)
    {
        ExpressionCursor cursor;
        ExpressionCursor cursor2;

        int range = getCursorRange();
        int idx;

// Only a node without its own cursor range descends, into its first operand for
// BEGINNING_CURSOR_POS or its last for END_CURSOR_POS. A value of which other than END_CURSOR_POS gives position 0.
if (range < 0 && mOps != null && mOps.size() > 0)
  {
    idx = which == ExpressionCursor.BEGINNING_CURSOR_POS ? 0 : mOps.size() - 1;
        cursor2 = mOps.get(idx).getCursorAt_rec(which);

    cursor = new ExpressionCursor(cursor2, idx);
    return cursor;
}

    idx = which == ExpressionCursor.END_CURSOR_POS ? range : 0;

    return new ExpressionCursor(null, idx);
}

    /** This method can return null in order to indicate that the cursor doesn't or can't
      * move. The intention is to return a normalized cursor, so the caller needn't
      * normalize more than once. */
    public ExpressionCursor moveCursor(ExpressionCursor cursor, int direction)
    {
        // Returns the normalized cursor one step away, or null when it cannot move. If the step
        // lands on an equivalent spot, such as the end of a negated operand and position 1 of the
        // negation, it steps once more so that each call changes the position.
        ExpressionCursor cursor2;

        if (cursor == null)
            return null;

        cursor2 = normalizeCursor(moveCursor_rec(cursor, direction));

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

        // Moves innermost first, then moves to a neighbouring operand, then to this node's own
        // positions; null tells the parent that this node could not take the move.
        range = getCursorRange();
        cursor2 = cursor.getChild();

        int idx = cursor.getIndex();

        if (mOps != null && cursor2 != null)
        {
            ExpressionCursor cursor3;

            /* Try going deeper. */
            cursor3 = mOps.get(idx).moveCursor_rec(cursor2, direction);

            // The operand moved inside itself, so only the path prefix is rebuilt.
            if (cursor3 != null)
                return new ExpressionCursor(cursor3, idx);
        // The child couldn't move any further, so the cursor steps into the neighbouring operand
        // and enters it at the far end. LEFT and BEGINNING go to the previous operand's right end,
        // and RIGHT and END go to the next operand's left end.
        if ((direction == ExpressionCursor.LEFT_CURSOR_DIR || direction == ExpressionCursor.BEGINNING_CURSOR_DIR)
            && idx - 1 >= 0)
            return new ExpressionCursor(mOps.get(--idx).getCursorAt(ExpressionCursor.END_CURSOR_POS), idx);
        if ((direction == ExpressionCursor.RIGHT_CURSOR_DIR || direction == ExpressionCursor.END_CURSOR_DIR)
            && idx + 1 < mOps.size())
            return new ExpressionCursor(mOps.get(++idx).getCursorAt(ExpressionCursor.BEGINNING_CURSOR_POS), idx);

        // No neighbour to enter: a node with its own positions takes its first or last one, and a
        // node without them returns null so that its parent handles the move.
        if (range >= 0)
        {
            if (direction == ExpressionCursor.LEFT_CURSOR_DIR || direction == ExpressionCursor.BEGINNING_CURSOR_DIR)
                return new ExpressionCursor(null, 0);
            else
                return new ExpressionCursor(null, range);
        }

        return null;
            }

            // Crossing between the node's own positions and its operands happens only for
            // LEFT and RIGHT. From position 0, RIGHT enters the first operand, and from position
            // range, LEFT enters the last one.
            if (range >= 0 && mOps != null && !mOps.isEmpty())
            {
                if (idx == 0 && direction == ExpressionCursor.RIGHT_CURSOR_DIR)
            return new ExpressionCursor(mOps.get(0).getCursorAt(ExpressionCursor.BEGINNING_CURSOR_POS), 0);

                if (idx == range && direction == ExpressionCursor.LEFT_CURSOR_DIR)
            return new ExpressionCursor(mOps.get(mOps.size() - 1).getCursorAt(ExpressionCursor.END_CURSOR_POS),
                mOps.size() - 1);
}

            // LEFT and RIGHT step one position and stop at 0 and range. BEGINNING and END jump
            // straight to those ends.
            if (range >= 0)
            {
                if (direction == ExpressionCursor.LEFT_CURSOR_DIR && idx - 1 >= 0)
            return new ExpressionCursor(null, idx - 1);
    if (direction == ExpressionCursor.RIGHT_CURSOR_DIR && idx + 1 <= range)
        return new ExpressionCursor(null, idx + 1);

    if (direction == ExpressionCursor.BEGINNING_CURSOR_DIR)
        return new ExpressionCursor(null, 0);
    if (direction == ExpressionCursor.END_CURSOR_DIR)
        return new ExpressionCursor(null, range);
}

return null;
    }

    /** @return Cursor after the inserted character
      * @return null if the insertion isn't possible */
    public ExpressionCursor insertChar(ExpressionCursor cursor, char ch)
    {
        // Sets allowed types from the root, then types ch at the cursor. Only number nodes and '?'
        // slots take characters; a named variable refuses. Example: "12" with the cursor at 1 and
        // '5' typed becomes "152", cursor 2.
        updateAllowedTypes(ALL_TYPE_BITS);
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

        // is_new_slot marks typing into an empty '?', which needs no round-trip check below.
        String text = "";

        int is_new_slot = 0;

        switch (mType)
        {
            case INTEGER_NODE:
            case REAL_NODE:
                // The character goes into the display text at idx, and the cursor advances past
                // it.
                String text_orig = toDisplayString(false);
            if (idx <= 0)
            text = ch + text_orig;
            else if (idx >= text_orig.length())
            text = text_orig + ch;
            else
            text = text_orig.substring(0, idx) + ch + text_orig.substring(idx);
            idx++;
            break;
            case VARIABLE_NODE:
            // Only position 0 of a '?' placeholder accepts a character; any other variable
            // position leaves text empty and the insertion fails.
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

// A new slot is filled only if the allowed types include a number or a boolean.
if (is_new_slot != 0 && (mAllowedTypes & (NUMBER_TYPE_BIT | BOOLEAN_TYPE_BIT)) == 0)
	return null;

if (text == null || text.length() == 0)
	return null;

// The edited text is reparsed rather than edited as a value, so only text that forms a valid token
// can be typed.
Expression expr = parse(new StringReader(text));

String text2;

if (expr != null)
	{
		text2 = expr.toDisplayString(false);
		// The text must print back unchanged: "1x2" parses as 1 with "x2" unread and is refused,
		// and "-5" parses to a NEGATE_NODE whose display string is null.
		if (is_new_slot != 0 || text.equals(text2))
	{
		int type2 = expr.getNodeType();

		// Set before setTo so that the copy carries this node's subtraction or division flag.
		expr.setInverted(mInverted);
		// Only an integer, real or variable parsed replaces this node. The old inverted flag carries
		// over.
		if (type2 == INTEGER_NODE || type2 == REAL_NODE || type2 == VARIABLE_NODE)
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
		// Fills a '?' placeholder at the cursor with a copy of sub; any other spot, or a type not
		// allowed by the parent, gives null.
		updateAllowedTypes(ALL_TYPE_BITS);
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
			// The root has set the allowed types of the whole tree and normalizes the whole cursor,
			// so the child keeps the types that its parent allows.
			cursor3 = mOps.get(idx).insertExpression_rec(cursor2, sub);

			if (cursor3 == null)
				return null;

			return new ExpressionCursor(cursor3, idx);
		}

		if (mType != VARIABLE_NODE)
			return null;
		if (mCharValue != '?')
			return null;

		/* Only an expression of an allowed type can fill the empty slot. */

		int sub_type = sub.getType();

		// Example: a set cannot fill a slot inside a sum, whose operands allow only numbers.
		if ((sub_type & mAllowedTypes) == 0)
			return null;

		// setTo copies sub deeply, so the caller may reuse it.
		setTo(sub);

		return new ExpressionCursor(null, 1);
	}

	/** Inserts an operator at the cursor, canonicalizes the expression and returns the
	  * restored cursor, or null if the insertion isn't possible. */
	public ExpressionCursor insertOperator(ExpressionCursor cursor, int type, int variant,
	                                       boolean inverted)
	{
		// The recursive step edits nodes in place and marks the new cursor spot in one node's
		// mCursorIndex; canonicalize may then move or merge nodes, and restoreCursor_rec finds the
		// marked node to rebuild the path. Storing the mark in a node is what lets the cursor
		// survive restructuring.
		updateAllowedTypes(ALL_TYPE_BITS);
		if (!insertOperator_rec(cursor, type, variant, inverted))
			return null;
		canonicalize();
		return normalizeCursor(restoreCursor_rec());
	}



	private boolean insertOperator_rec(
		ExpressionCursor i_cursor, int i_operator, int i_variant, boolean i_inverted) {
		if (i_cursor == null) {
			return false;
		}
		// Whether the cursor sits at the very start or end of this node, as seen through
		// getCursorPos.
		int cursorPos = getCursorPos(i_cursor);
		boolean canInsertAtBeginning = (cursorPos == ExpressionCursor.BEGINNING_CURSOR_POS);
		boolean canInsertAtEnd = (cursorPos == ExpressionCursor.END_CURSOR_POS);
		// Only these n-ary operators may extend an existing node of the same type.
		boolean canInsertAnywhere = false;
		switch (i_operator) {
			case PRODUCT_NODE:
			case SUM_NODE:
			case INTER_NODE:
			case UNION_NODE:
			case AND_NODE:
			case OR_NODE:
			case CASE_NODE:
				canInsertAnywhere = true;
				break;
			default:
				break;
		}
		// The cursor lies inside an operand; options are tried from the outer node inward.
		if ((mOps != null) && (i_cursor.getChild() != null)) {
			Expression child = mOps.get(i_cursor.getIndex());
			int nbOfOps = mOps.size();

			// Same n-ary operator at the end appends a placeholder: a+b followed by '+' becomes
			// a+b+?.
			if (canInsertAtEnd && (mType == i_operator) && canInsertAnywhere) {
				Expression item = variable('?');
				item.mInverted = i_inverted;
				item.mVariant = i_variant;
				item.mCursorIndex = 0;
				// An inverted operand is not appended for a PRODUCT_NODE. The last operand is replaced by
				// div(last, placeholder), so the inversion applies only to the new placeholder and
				// not to the whole product.
				if ((i_inverted) && (i_operator == PRODUCT_NODE)) {
					Expression finalAdd =
						div(mOps.get(nbOfOps - 1), item);
					mOps.get(nbOfOps - 1).setTo(finalAdd);
				} else {
					mOps.add(item);
				}
				return true;
			} else if (canInsertAtEnd && (mType < i_operator)) {
				// At the end of a node with a lower type code, the whole node is wrapped: a*b
				// followed by '+' becomes (a*b)+?, while a+b followed by '*' falls through to the
				// operand b and gives a+b*?.
				Expression item = variable('?');
				item.mInverted = i_inverted;
				item.mCursorIndex = 0;
				ArrayList<Expression> newOps = new ArrayList<Expression>();
				// The wrapped copy is stored without the inverted flag, which moves to the new
				// outer node.
				boolean itemInverted = mInverted;
				mInverted = false;
				newOps.add(this);
				newOps.add(item);
				Expression newExpr = new Expression(i_operator, newOps);
				newExpr.mVariant = i_variant;
				setTo(newExpr);
				mInverted = itemInverted;
				return true;
			} else if (child.insertOperator_rec(i_cursor.getChild(), i_operator, i_variant, i_inverted)) {
				return true;
			} else {
				// Neither the node nor the operand took the operator; these cases reuse existing
				// structure instead of adding nodes.
				int childCursorPos = child.getCursorPos(i_cursor.getChild());
				if (i_cursor.getIndex() == (nbOfOps - 1)) {
					if ((childCursorPos == ExpressionCursor.END_CURSOR_POS)) {
						// Typing the same bracket operator again at the end of the last operand
						// does not nest a new node. It toggles the variant between CC↔CO or OC↔OO and
						// parks the cursor at the end.
						if ((mType == SUBSET_NODE) && (i_operator == SUBSET_NODE)) {
							// Update the interval variant according to the inserted bound
							switch (mVariant) {
								case VARIANT_SUBSET_CC_INTERVAL:
									if (i_variant == VARIANT_SUBSET_CC_INTERVAL || i_variant == VARIANT_SUBSET_OC_INTERVAL) {
										mVariant = VARIANT_SUBSET_CO_INTERVAL;
									}
									break;
								case VARIANT_SUBSET_CO_INTERVAL:
									if (i_variant == VARIANT_SUBSET_CO_INTERVAL || i_variant == VARIANT_SUBSET_OO_INTERVAL) {
										mVariant = VARIANT_SUBSET_CC_INTERVAL;
									}
									break;
								case VARIANT_SUBSET_OC_INTERVAL:
									if (i_variant == VARIANT_SUBSET_CC_INTERVAL || i_variant == VARIANT_SUBSET_OC_INTERVAL) {
										mVariant = VARIANT_SUBSET_OO_INTERVAL;
									}
									break;
								case VARIANT_SUBSET_OO_INTERVAL:
									if (i_variant == VARIANT_SUBSET_CO_INTERVAL || i_variant == VARIANT_SUBSET_OO_INTERVAL) {
										mVariant = VARIANT_SUBSET_OC_INTERVAL;
									}
									break;
								default:
									break;
							}
							mCursorIndex = 1;
							return true;
						} else if ((mType == PAREN_NODE) && (i_operator == PAREN_NODE)) {
							mCursorIndex = 1;
							return true;
						}
					}
				}
				// At the end of the first operand, a bracket moves to the second bound of an
				// interval, and a comparison operator replaces the relation, e.g. typing '<' at
				// the end of x in x=? makes x<?.
				if ((i_cursor.getIndex() == 0)) {
					if ((childCursorPos == ExpressionCursor.END_CURSOR_POS)) {
						if ((i_operator == SUBSET_NODE) && (mType == SUBSET_NODE)) {
							Expression op1 = mOps.get(1);
							op1.mCursorIndex = 0;
							return true;
						} else if ((i_operator == CMP_NODE) && (mType == CMP_NODE)) {
							mVariant = i_variant;
							Expression op1 = mOps.get(1);
							op1.mCursorIndex = 0;
							return true;
						}
					}
				}

				// A cursor at the start of the second operand with variant 0 maps CC to OC
				// and CO to OO. The cursor then moves to that operand's start.
				if ((i_cursor.getIndex() == 1) && (childCursorPos == ExpressionCursor.BEGINNING_CURSOR_POS) && (i_variant == 0)) {
					switch (mVariant) {
					case VARIANT_SUBSET_CC_INTERVAL:
						mVariant = VARIANT_SUBSET_OC_INTERVAL;
						break;
					case VARIANT_SUBSET_CO_INTERVAL:
						mVariant = VARIANT_SUBSET_OO_INTERVAL;
						break;
					default:
						break;
					}
					child.mCursorIndex = 0;
					return true;
				}

				// Repeating a SUM_NODE operator at the end of a middle operand reuses the next
				// operand and sets its inverted flag, instead of inserting a new operand.
				if ((i_cursor.getIndex() < (nbOfOps - 1)) && (childCursorPos == ExpressionCursor.END_CURSOR_POS)
					&& (mType == SUM_NODE) && (i_operator == SUM_NODE)) {
					Expression nextChild = mOps.get(i_cursor.getIndex() + 1);
					nextChild.mInverted = i_inverted;
					nextChild.mCursorIndex = 0;
					return true;
				}
				return false;
			}
		} else if (canInsertAtEnd
					&& ((i_operator == SUM_NODE) || (i_operator == PRODUCT_NODE) || (i_operator == POWER_NODE))
					&& (mType <= i_operator)
					&& hasType(NUMBER_TYPE_BIT)) {
			// At the end of a leaf or other node whose type code is not above the operator, a
			// numeric node is wrapped with a placeholder that takes the cursor; an inverted flag
			// makes it a subtraction or division.
			Expression newExpr = null;
			if (i_operator == SUM_NODE) {
				newExpr = add(this, variable('?'));
			}
			if (i_operator == PRODUCT_NODE) {
				newExpr = mul(this, variable('?'));
			}
			if (i_operator == POWER_NODE) {
				newExpr = pow(this, variable('?'));
			}
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			newExpr.mOps.get(1).setInverted(i_inverted);
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			newExpr.mInverted = mInverted;
			setTo(newExpr);
			return true;
		} else if (canInsertAtBeginning && (i_operator == SUM_NODE) && i_inverted) {
			// A minus typed at the start toggles negation: 5 becomes -5 and -5 becomes 5, with the
			// cursor at the start of the number.
			Expression newExpr = null;
			Expression oldConstant;
			if (mType == NEGATE_NODE) {
				oldConstant = getOp(0).clone();
				oldConstant.mCursorIndex = 0;
			} else {
				oldConstant = neg(this);
				oldConstant.mInverted = mInverted;
				oldConstant.getOp(0).mCursorIndex = 0;
			}
			newExpr = oldConstant;
			setTo(newExpr);
			return true;
		} else if (canInsertAtEnd && ((i_operator == UNION_NODE) || (i_operator == INTER_NODE))
					&& (mType < i_operator) && hasType(SET_TYPE_BIT)) {
			// Set operators wrap a set-typed node the same way arithmetic does.
			Expression newExpr = null;
			if (i_operator == UNION_NODE) {
				newExpr = union(this, variable('?'));
			}
			if (i_operator == INTER_NODE) {
				newExpr = inter(this, variable('?'));
			}
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			newExpr.mOps.get(1).setInverted(i_inverted);
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			newExpr.mInverted = mInverted;
			setTo(newExpr);
			return true;
		} else if (canInsertAtEnd && ((i_operator == AND_NODE) || (i_operator == OR_NODE)) && (mType < i_operator)
				   && hasType(BOOLEAN_TYPE_BIT)) {
			Expression newExpr = null;
			if (i_operator == AND_NODE) {
				newExpr = and(this, variable('?'));
			}
			if (i_operator == OR_NODE) {
				newExpr = or(this, variable('?'));
			}
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			newExpr.mOps.get(1).setInverted(i_inverted);
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			newExpr.mInverted = mInverted;
			setTo(newExpr);
			return true;
		} else if (canInsertAtEnd && (i_operator == CMP_NODE) && (mType < i_operator)
				   && hasType(NUMBER_TYPE_BIT) && ((mAllowedTypes & BOOLEAN_TYPE_BIT) != 0)) {
			// A comparison is inserted only where the parent accepts a boolean, so it is refused
			// inside a sum.
			Expression newExpr = cmp(i_variant, this, variable('?'));
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			setTo(newExpr);
			return true;
		} else if (canInsertAtEnd && (i_operator == INSET_NODE) && (mType < i_operator)
				   && hasType(NUMBER_TYPE_BIT) && ((mAllowedTypes & BOOLEAN_TYPE_BIT) != 0)) {
			Expression newExpr = inSet(this, variable('?'));
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			setTo(newExpr);
			return true;
		} else if (canInsertAtBeginning && (mType == VARIABLE_NODE) && (mCharValue == '?')) {
			// At the start of an empty slot, a parenthesis or set bracket creates an empty
			// bracketed node with the cursor inside; a set also needs the slot to allow sets.
			if (i_operator == PAREN_NODE) {
				Expression newExpr = par(variable('?'));
				Expression subExpr = newExpr.mOps.get(0);
				subExpr.mCursorIndex = 0;
				newExpr.mInverted = mInverted;
				setTo(newExpr);
				return true;
			} else if ((i_operator == SUBSET_NODE) && ((mAllowedTypes & SET_TYPE_BIT) != 0)) {
				Expression newExpr;
				if (i_variant == VARIANT_SUBSET_SINGLETON) {
					newExpr = singleton(variable('?'));
				} else {
					newExpr = interval(i_variant, variable('?'), variable('?'));
				}
				Expression subExpr = newExpr.mOps.get(0);
				subExpr.mCursorIndex = 0;

				setTo(newExpr);
				return true;
			}
		} else if (mType == PAREN_NODE && i_operator == PAREN_NODE && canInsertAtBeginning) {
			// Typing an opening parenthesis at the start of a parenthesis does not nest; the
			// cursor moves into it.
			Expression child = mOps.get(0);
			child.mCursorIndex = 0;
			return true;
		} else if ((mType == SUBSET_NODE) && (i_operator == SUBSET_NODE)
				   && canInsertAtBeginning) {
			// Update the interval variant according to the inserted bound
			switch (mVariant) {
				// An opening bracket at the start sets only the lower end: ']' variants open it
				// and '[' variants close it, e.g. CC with an OC bracket becomes OC.
				case VARIANT_SUBSET_CC_INTERVAL:
					if (i_variant == VARIANT_SUBSET_OC_INTERVAL || i_variant == VARIANT_SUBSET_OO_INTERVAL) {
						mVariant = VARIANT_SUBSET_OC_INTERVAL;
					}
					break;
				case VARIANT_SUBSET_CO_INTERVAL:
					if (i_variant == VARIANT_SUBSET_OC_INTERVAL || i_variant == VARIANT_SUBSET_OO_INTERVAL) {
						mVariant = VARIANT_SUBSET_OO_INTERVAL;
					}
					break;
				case VARIANT_SUBSET_OC_INTERVAL:
					if (i_variant == VARIANT_SUBSET_CC_INTERVAL || i_variant == VARIANT_SUBSET_CO_INTERVAL) {
						mVariant = VARIANT_SUBSET_CC_INTERVAL;
					}
					break;
				case VARIANT_SUBSET_OO_INTERVAL:
					if (i_variant == VARIANT_SUBSET_CC_INTERVAL || i_variant == VARIANT_SUBSET_CO_INTERVAL) {
						mVariant = VARIANT_SUBSET_CO_INTERVAL;
					}
					break;
				default:
					break;
			}
			Expression op0 = mOps.get(0);
			op0.mCursorIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Erases one character beside the cursor and returns the normalized cursor, or null when
	 * nothing could be erased.
	 */
	public ExpressionCursor eraseChar(ExpressionCursor i_cursor, int i_direction) {
		return normalizeCursor(eraseChar_rec(i_cursor, i_direction));
	}

	/**
	 * The node's text is edited as a string and reparsed. The edit is kept only if the reparsed
	 * node prints back the same text and is an integer, real or variable; otherwise null is returned and
	 * the node is left unchanged.
	 */
	private ExpressionCursor eraseChar_rec(ExpressionCursor i_cursor, int i_direction) {
		if (i_cursor == null) {
			return null;
		}
		if (i_direction == ExpressionCursor.NO_CURSOR_DIR) {
			return null;
		}

		ExpressionCursor child = i_cursor.getChild();
		int index = i_cursor.getIndex();

		// Only the node where the path ends edits its text; parents just rebuild the path prefix.
		if ((mOps != null) && (child != null)) {
			Expression item = mOps.get(index);
			ExpressionCursor ec = item.eraseChar_rec(child, i_direction);
			if (ec == null) {
				return null;
			} else {
				return new ExpressionCursor(ec, index);
			}
		} else {
			String expressionStr = null;
			boolean isLeaf = true;
			// Only integers, reals and variables have editable text. A '?' placeholder is marked as a
			// leaf, so erasing its only character fails instead of producing another '?'.
			switch (mType) {
				case INTEGER_NODE:
				case REAL_NODE:
					expressionStr = toDisplayString(false);
					isLeaf = false;
					break;
				case VARIABLE_NODE:
					expressionStr = Character.toString(mCharValue);
					if (mCharValue == '?') {
						isLeaf = true;
					} else {
						isLeaf = false;
					}
					break;
				default:
					expressionStr = null;
					break;
			}
			if ((expressionStr == null) || (expressionStr.length() == 0)) {
				return null;
			}
			int exprStrLength = expressionStr.length();

			String newExpressionStr = null;
			// Erase the character before the cursor
			if (i_direction == ExpressionCursor.LEFT_CURSOR_DIR) {
				// For example, text "123" with the cursor at index 2 and direction LEFT gives "13"
				// with the cursor at 1. RIGHT at index 1 also gives "13" at 1.
				if (index == 0) {
					return null;
				} else {
					newExpressionStr = expressionStr.substring(0, index - 1);
					if (index < exprStrLength) {
						newExpressionStr +=
							expressionStr.substring(index);
					}
					index = index - 1;
				}
			}
			// Erase the character after the cursor
			if (i_direction == ExpressionCursor.RIGHT_CURSOR_DIR) {
				if (index == exprStrLength) {
					return null;
				} else {
					newExpressionStr = expressionStr.substring(0, index);
					if (index + 1 < exprStrLength) {
						newExpressionStr += expressionStr.substring(index + 1);
					}
				}
			}
			// Erasing the last character of a number or named variable leaves a '?' placeholder
			// with the cursor at 0.
			boolean defaultToQuestionMark = false;
			if ((newExpressionStr == null) || (newExpressionStr.length() == 0)) {
				if (isLeaf) {
					return null;
				}
				newExpressionStr = "?";
				defaultToQuestionMark = true;
				index = 0;
			}
			Expression newExpr = parse(new StringReader(newExpressionStr));
			if (newExpr == null) {
				return null;
			}
			String newExpectedExpressionStr = newExpr.toDisplayString(false);
			// Example: erasing the 1 of "105" leaves "05", which parses as 5 and prints as "5", so
			// the erase is refused.
			if (defaultToQuestionMark ||
				(newExpressionStr.equals(newExpectedExpressionStr))) {
				int newExprType = newExpr.getNodeType();
				newExpr.setInverted(mInverted);
				// The codes 1, 2 and 4 are INTEGER_NODE, REAL_NODE and VARIABLE_NODE.
				if ((newExprType == 1) ||
					(newExprType == 2) ||
					(newExprType == 4)) {
					setTo(newExpr);
					return new ExpressionCursor(null, index);
				}
			}
			return null;
		}
	}
	public ExpressionCursor eraseOperand(ExpressionCursor i_cursor, int i_direction) {
		// Changes the tree in place, then canonicalizes structure only (CASE simplification is not
		// run) and rebuilds the cursor from the node that was marked.
		if (eraseOperand_rec(i_cursor, i_direction) == false) {
			return null;
		}
		canonicalize_rec();
		return normalizeCursor(restoreCursor_rec());
	}

	private boolean eraseOperand_rec(ExpressionCursor i_cursor, int i_direction) {
		if (i_cursor == null) {
			return false;
		}
		if (i_direction == ExpressionCursor.NO_CURSOR_DIR) {
			return false;
		}
		// Two-stage erase: an operand that is not empty is first turned into '?'; erasing again at
		// that '?' removes the operand from its parent.
		int index = i_cursor.getIndex();

		if ((mOps != null) && (i_cursor.getChild() != null)) {
			if (mOps.get(index).eraseOperand_rec(i_cursor.getChild(), i_direction)) {
				return true;
			} else {
				// Operands are removed only for a cursor that ends directly in one, not deeper
				// inside it.
				if (i_cursor.getChild().getChild() != null) {
					return false;
				}
				int nbOfOps = mOps.size();
				// A single-operand node refuses, leaving collapse to canonicalize_rec.
				if (nbOfOps == 1) {
					return false;
				}
				switch (mType) {
					case SUBSET_NODE:
					case POWER_NODE:
					case INSET_NODE:
					case CMP_NODE:
						// For subsets, powers, memberships and comparisons, only the second operand can be erased. The
						// node collapses to its first operand with the cursor at that operand's
						// end.
						if (index == 1) {
							// The node becomes a copy of its first operand, and the cursor is
							// saved at its end.
							setTo(mOps.get(0));
							saveCursor(getCursorAt(ExpressionCursor.END_CURSOR_POS));
							return true;
						} else {
							return false;
						}
					default:
						if (index == 0) {
							// Removing operand 0 would make the inverted operand first, and no
							// sign is drawn before the first term of a sum.
							if (mOps.get(1).mInverted) {
								return false;
							}
						}
						Expression opToCursorize = null;
						int targetedSide = ExpressionCursor.NO_CURSOR_POS;
						// LEFT puts the cursor at the end of the previous operand, or at the start
						// of the next one when erasing operand 0. RIGHT prefers the start of the
						// next operand.
						if (i_direction == ExpressionCursor.LEFT_CURSOR_DIR) {
							if (index == 0) {
								opToCursorize = mOps.get(index + 1);
								targetedSide = ExpressionCursor.BEGINNING_CURSOR_POS;
							} else {
								opToCursorize = mOps.get(index - 1);
								targetedSide = ExpressionCursor.END_CURSOR_POS;
							}
						}
						if (i_direction == ExpressionCursor.RIGHT_CURSOR_DIR) {
							if (index + 1 < mOps.size()) {
								opToCursorize = mOps.get(index + 1);
								targetedSide = ExpressionCursor.BEGINNING_CURSOR_POS;
							} else {
								opToCursorize = mOps.get(index - 1);
								targetedSide = ExpressionCursor.END_CURSOR_POS;
							}
						}
						if (opToCursorize == null) {
							return false;
						} else {
							// The cursor is saved in the neighbour before the removal, so the mark
							// survives.
							opToCursorize.saveCursor(opToCursorize.getCursorAt(targetedSide));
							mOps.remove(index);
							return true;
						}
				}
			}
		} else {
			// The placeholder keeps the old inverted flag, so a-b becomes a-?.
			if ((mType == VARIABLE_NODE) && (mCharValue == '?')) {
				return false;
			} else {
				boolean inverted = mInverted;
				setTo(variable('?'));
				mInverted = inverted;
				mCursorIndex = 0;
				return true;
			}
		}
	}

	/**
	 * Walks the path and stores the final index in the node where it ends, for restoreCursor to
	 * find later.
	 */
	public void saveCursor(ExpressionCursor i_cursor) {
		if (i_cursor == null) {
			return;
		}
		if ((mOps != null) && (i_cursor.getChild() != null)) {
			mOps.get(i_cursor.getIndex()).saveCursor(i_cursor.getChild());
		} else {
			mCursorIndex = i_cursor.getIndex();
		}
	}

	/**
	 * Finds the marked node depth-first, consumes its mark and returns the normalized path to it.
	 */
	public ExpressionCursor restoreCursor() {
		return normalizeCursor(restoreCursor_rec());
	}

	private ExpressionCursor restoreCursor_rec() {
		// Operands are searched in order before this node, so if several nodes are marked, the
		// first one found wins.
		if (mOps != null) {
			for (int i = 0; i < mOps.size(); i++) {
				Expression item = mOps.get(i);
				ExpressionCursor cursor = item.restoreCursor_rec();
				if (cursor != null) {
					return new ExpressionCursor(cursor, i);
				}
			}
		}
		if (mCursorIndex < 0) {
			return null;
		}
		ExpressionCursor cursor = new ExpressionCursor(null, mCursorIndex);
		// Cleared so that the same mark is not restored twice.
		mCursorIndex = -1;
		return cursor;
	}

	public int getCursorPos(ExpressionCursor i_cursor) {
		if (i_cursor == null) {
			return ExpressionCursor.NO_CURSOR_POS;
		}

		int cursorRange = getCursorRange();

		// Example: in a+b, a cursor at the end of b reports END for the sum, but one at the end of
		// a reports NO_CURSOR_POS.
		if ((mOps != null) && (i_cursor.getChild() != null)) {
			// When getCursorRange is non-negative, a cursor that reaches into children counts as
			// inside the node (NO_CURSOR_POS). Otherwise the child's start or end position is only reported if
			// that child is the first or last operand.
			if (cursorRange >= 0) {
				return ExpressionCursor.NO_CURSOR_POS;
			} else {
				int cursorIndex = i_cursor.getIndex();
				Expression item = mOps.get(cursorIndex);
				int cp = item.getCursorPos(i_cursor.getChild());
				if ((cp == ExpressionCursor.BEGINNING_CURSOR_POS) && (cursorIndex > 0)) {
					cp = ExpressionCursor.NO_CURSOR_POS;
				}
				if ((cp == ExpressionCursor.END_CURSOR_POS) && (cursorIndex < (mOps.size() - 1))) {
					cp = ExpressionCursor.NO_CURSOR_POS;
				}
				return cp;
			}
		} else {
			// A cursor ending in this node is at BEGINNING at index 0 and at END at the node's
			// full range.
			int cursorIndex = i_cursor.getIndex();
			if (cursorIndex == 0) {
				return ExpressionCursor.BEGINNING_CURSOR_POS;
			} else if (cursorIndex == cursorRange) {
				return ExpressionCursor.END_CURSOR_POS;
			}
			return ExpressionCursor.NO_CURSOR_POS;
		}
	}

	private static String iReaderContents(Reader i_reader) throws IOException {
		// Peeks up to 200 characters and resets, so the reader's position is unchanged; the reader
		// must support mark, and "<EOF>" stands for no input.
		char[] buffer = new char[200];
		i_reader.mark(200);
		int nbOfChars = i_reader.read(buffer, 0, 200);
		i_reader.reset();
		if (nbOfChars < 0) {
			return new String("<EOF>");
		} else {
			return new String(buffer, 0, nbOfChars);
		}
	}

	/**
	 * Structure first, then CASE simplification, which relies on canonical operands.
	 */
	public void canonicalize() {
		canonicalize_rec();
		simplifyCase_rec();
	}

	public void removeParentheses() {
		removeParentheses_rec();
		canonicalize_rec();
	}

	public void simplifyBoolean() {
		simplifyBoolean_rec();
		canonicalize_rec();
	}

	/**
	 * Bottom-up: operands are canonical before this node's rules run, and several rules end the
	 * method after replacing the node.
	 */
	private void canonicalize_rec() {
		if (mOps != null) {
			for (Expression item : mOps) {
				item.canonicalize_rec();
			}
		}

		if (hasNodeType(INTEGER_NODE)) {
			// A negative integer becomes a NEGATE_NODE around its absolute value; for example, -5
			// becomes NEGATE_NODE over 5.
			if (mIntValue < 0) {
				mType = NEGATE_NODE;
				mOps = new ArrayList<Expression>();
				Expression value = integer(-mIntValue);
				mOps.add(value);
				return;
			}
		}
		// Parentheses around another parenthesis, AND, OR or comparison are dropped, keeping the
		// outer inverted flag and cursor mark, e.g. ((x)) becomes (x).
		if (hasNodeType(PAREN_NODE)) {
			Expression sub = getOp(0);
			if (sub.hasNodeType(PAREN_NODE) || sub.hasNodeType(AND_NODE) || sub.hasNodeType(OR_NODE) || sub.hasNodeType(CMP_NODE)) {
				boolean savedInverted = mInverted;
				int savedCursorIndex = mCursorIndex;
				setTo(sub);
				mCursorIndex = savedCursorIndex;
				mInverted = savedInverted;
				return;
			}
		}

		// A one-operand sum or product becomes its operand but keeps the outer inverted flag.
		if ((hasNodeType(SUM_NODE) || hasNodeType(PRODUCT_NODE)) && hasNOps(1)) {
			Expression only = getOp(0);
			boolean savedInverted = mInverted;
			setTo(only);
			mInverted = savedInverted;
			return;
		}
		// A two-operand PRODUCT_NODE with an inverted second operand is the shape built by the div
		// branch of insertOperator_rec. It is left as is and not flattened.
		if (hasNodeType(PRODUCT_NODE) && hasNOps(2) && getOp(1).isInverted()) {
			return;
		}

		// Negation puts parentheses around a sum or product operand, e.g. -(a+b), and stops.
		if (hasNodeType(NEGATE_NODE)) {
			Expression content = mOps.get(0);
			if (content.hasNodeType(SUM_NODE) || content.hasNodeType(PRODUCT_NODE)) {
				Expression newExpr = par(content);

				mOps.set(0, newExpr);
			}
			return;
		}

		if (hasNodeType(SUM_NODE)) {
			// Nested SUM_NODEs are spliced into this one, so [a, (b, c), d] becomes [a, b, c,
			// d]. The index skips past the spliced operands. An inverted nested node is
			// parenthesized instead, with the inversion moved onto the parentheses.
			for (int i = 0; i < mOps.size(); ) {
				Expression item = mOps.get(i);
				if (item.hasNodeType(SUM_NODE)) {
					if (item.mInverted) {
						item.mInverted = false;
						Expression newItem = par(item);
						newItem.mInverted = true;
						mOps.set(i, newItem);
						i++;
					} else {
						mOps.remove(i);
						mOps.addAll(i, item.mOps);
						i += item.mOps.size();
					}
				} else {
					i++;
				}
			}
		}

		// Sum factors are parenthesized, and nested products are spliced in, except the a/b shape.
		if (hasNodeType(PRODUCT_NODE)) {
			for (int i = 0; i < mOps.size(); ) {
				Expression item = mOps.get(i);
				if (item.hasNodeType(SUM_NODE)) {
					Expression newItem = par(item);
					mOps.set(i, newItem);
					i++;
				} else if (item.hasNodeType(PRODUCT_NODE)) {
					if (item.hasNOps(2) && item.getOp(1).isInverted()) {
						i++;
					} else {
						mOps.remove(i);
						mOps.addAll(i, item.mOps);
						i += item.mOps.size();
					}
				} else {
					i++;
				}
			}
		}

		// A single-operand AND, OR, union or intersection becomes its operand with the cursor mark
		// kept; otherwise nested nodes of the same type are spliced in.
		if (hasNodeType(AND_NODE) || hasNodeType(OR_NODE) || hasNodeType(UNION_NODE) || hasNodeType(INTER_NODE)) {
			if (mOps.size() == 1) {
				Expression only = getOp(0);
				int savedCursorIndex = mCursorIndex;
				setTo(only);
				mCursorIndex = savedCursorIndex;
				return;
			} else {
				for (int i = 0; i < mOps.size();) {
					Expression item = mOps.get(i);
					if (!item.hasNodeType(mType)) {
						i++;
					} else {
						mOps.remove(i);
						mOps.addAll(i, item.mOps);
						i += item.mOps.size();
					}
				}
			}
		}

		if (hasNodeType(AND_NODE)) {
			// Distributes over the first OR_NODE operand. For example, a, (b or c), d becomes (a,
			// b, d) or (a, c, d). Clones keep the alternatives from sharing nodes.
			int alternativeOpIndex = -1;
			for (int i = 0, l = mOps.size(); i < l; i++) {
				Expression child = getOp(i);
				if (child.hasNodeType(OR_NODE)) {
					alternativeOpIndex = i;
					break;
				}
			}
			// Only the first OR operand is distributed in this call; copies that still hold
			// another OR are left as they are.
			if (alternativeOpIndex >= 0) {
				Expression alternativeOp = getOp(alternativeOpIndex);
				int nbOfAlternatives = alternativeOp.getNOps();
				ArrayList<Expression> newOr = new ArrayList<Expression>();
				for (int i = 0; i < nbOfAlternatives; i++) {
					Expression copy = clone();
					Expression alternative = alternativeOp.getOp(i).clone();
					copy.mOps.set(alternativeOpIndex, alternative);
					newOr.add(copy);
				}
				setTo(new Expression(OR_NODE, newOr));
			}
		}

		if (hasNodeType(POWER_NODE)) {
			Expression content = getOp(0);
			int type = content.getNodeType();
			// The first operand of a POWER_NODE is parenthesized unless it is an integer, a real,
			// a variable or a parenthesis.
			if ((type != INTEGER_NODE) && (type != REAL_NODE) && (type != VARIABLE_NODE) && (type != PAREN_NODE)) {
				content = par(content);
				mOps.set(0, content);
			}
			return;
		}

	}

	/**
	 * Expressions with CASE nodes are rewritten case by case: each combined condition not already
	 * covered by earlier ones gets a copy with its CASE nodes resolved, and equivalent copies
	 * share one entry whose condition is the OR of theirs. Example: 1 + (2 &C x>0 &C 3 &C x<=0)
	 * becomes a CASE_NODE with value 1+2 under x>0 and 1+3 under x<=0.
	 */
	private void simplifyCase_rec() {
		// Arrows are simplified side by side, so each side keeps its own case split.
		if (mType == ARROW_NODE) {
			for (Expression item : mOps) {
				item.simplifyCase_rec();
			}
			return;
		} else if (!containsCase()) {
			return;
		}

		// The conditions come from getCasesConditions, which combines every CASE under its
		// parent's operands.
		ArrayList<Expression> cases = getCasesConditions();
		ArrayList<Expression> newCasesExpr = new ArrayList<Expression>();
		Expression newCaseExprAlreadyMet = bool(false);
		ArrayList<Expression> casesBasicCasesConditionProj = new ArrayList<Expression>();

		// A condition entirely covered by earlier ones adds nothing and is skipped.
		for (Expression item : cases) {
			Expression item2Meet = and(item, not(newCaseExprAlreadyMet));
			item2Meet.simplifyBoolean();
			if (item2Meet.isBooleanNode(false)) {
				continue;
			}

			newCaseExprAlreadyMet = or(newCaseExprAlreadyMet, item);
			newCaseExprAlreadyMet.simplifyBoolean();

			// The copy takes the value of each CASE whose condition follows from this one.
			Expression newCaseExpr = clone();
			newCaseExpr.instanciateCases(item);
			boolean foundExisting = false;
			// The list holds value, condition pairs, so the index steps by 2 and i+1 is the
			// condition.
			for (int i = 0; i < newCasesExpr.size();) {
				if (areEquivalent(newCasesExpr.get(i), newCaseExpr)) {
					foundExisting = true;
					newCasesExpr.get(i + 1).setTo(or(newCasesExpr.get(i + 1), item));
					newCasesExpr.get(i + 1).simplifyBoolean();
					break;
				}
				i = i + 2;
			}
			if (!foundExisting) {
				newCasesExpr.add(newCaseExpr);
				newCasesExpr.add(item);
				// If any distinct case expression is not a boolean, the projection is dropped and
				// a CASE_NODE is built from the pairs instead.
				if (!newCaseExpr.hasType(BOOLEAN_TYPE_BIT)) {
					casesBasicCasesConditionProj = null;
				}
				if (casesBasicCasesConditionProj != null) {
					casesBasicCasesConditionProj.add(and(newCaseExpr, item));
				}
			}
		}

		// If every result is a boolean, the expression becomes OR of (result AND condition), with
		// no CASE_NODE.
		if (casesBasicCasesConditionProj != null) {
			if (casesBasicCasesConditionProj.size() == 1) {
				setTo(casesBasicCasesConditionProj.get(0));
			} else {
				setTo(new Expression(OR_NODE, casesBasicCasesConditionProj));
			}
			return;
		}

		// When the first condition is simply true, one case covers everything and its value
		// replaces the node.
		if ((newCasesExpr.size() < 2) || !newCasesExpr.get(1).isBooleanNode(true)) {
			setTo(new Expression(CASE_NODE, newCasesExpr));
		} else {
			setTo(newCasesExpr.get(0));
		}
	}

	/**
	 * Removes every parenthesis bottom-up while keeping each node's inverted flag.
	 */
	private void removeParentheses_rec() {
		if (mOps != null) {
			for (Expression item : mOps) {
				item.removeParentheses_rec();
			}
		}
		boolean inverted = mInverted;
		if (hasNodeType(PAREN_NODE)) {
			setTo(getOp(0));
		}
		mInverted = inverted;
	}

	public ArrayList<Expression> getCasesConditions() {
		return getCasesConditions_rec();
	}

	/**
	 * With no operands the result is [true]. CASE_NODE operands are read as (expression, condition)
	 * pairs, and an odd trailing operand is ignored.
	 */
	private ArrayList<Expression> getCasesConditions_rec() {
		// Starts from [true], so a subtree without CASE nodes contributes one unconditional case.
		ArrayList<Expression> conditions = new ArrayList<Expression>();
		conditions.add(bool(true));
		if (mOps == null) {
			return conditions;
		}

		// Each pair contributes its value's own conditions, each ANDed with the pair's condition.
		// Earlier pairs are not excluded here; simplifyCase_rec does that with its running
		// coverage.
		if (mType == CASE_NODE) {
			int casesCount = mOps.size() / 2;
			conditions.clear();
			for (int j = 0; j < casesCount; j++) {
				ArrayList<Expression> subConditions = mOps.get(2 * j).getCasesConditions_rec();
				Expression result = mOps.get(2 * j + 1);

				for (Expression item2 : subConditions) {
					Expression item2Result = and(item2, result);
					item2Result.simplifyBoolean();
					if (item2Result.isBooleanNode(false)) {
						continue;
					}
					conditions.add(item2Result);
				}
			}
		} else {
			// Combine the case conditions of every operand
			for (Expression item : mOps) {
				ArrayList<Expression> subConditions = item.getCasesConditions_rec();
				ArrayList<Expression> oldConditions = conditions;
				conditions = new ArrayList<Expression>();

				// Cross product of the conditions collected so far and the operand's: two operands
				// with two cases each give up to four conjunctions, and those that simplify to
				// false are dropped.
				for (Expression item2 : oldConditions) {
					for (Expression item3 : subConditions) {
						Expression itemProduct =
							and(item2, item3);
						itemProduct.simplifyBoolean();
						if (itemProduct.isBooleanNode(false)) {
							continue;
						}
						conditions.add(itemProduct);
					}
				}
			}
		}

		return conditions;
	}


	/**
	 * Resolves CASE nodes under the assumption smp, then restores canonical structure.
	 */
	public void instanciateCases(Expression smp) {
		instanciateCases_rec(smp);

		canonicalize_rec();
	}

	public boolean containsCase() {
		if (mType == CASE_NODE)
			return true;

		if (mOps != null) {
			for (Expression item : mOps) {
				if (item.containsCase())
					return true;
			}
		}

		return false;
	}

	/**
	 * A CASE resolves to the first value whose condition follows from smp, tested by checking that
	 * NOT condition AND smp simplifies to false; otherwise it stays. Example: with smp x>0 and
	 * condition x>=0, if the negation is x<0, the merge in simplifyBoolean_rec turns x<0 AND x>0
	 * into false.
	 */
	private void instanciateCases_rec(Expression smp) {
		if (mOps == null)
			return;

		if (mType == CASE_NODE) {
			Expression resultItem;

			resultItem = null;

			// operands come in pairs: value, condition
			for (int i = 0; i < mOps.size()/2; i++) {
				Expression item = mOps.get(2*i);
				
				item.instanciateCases_rec(smp);

				Expression conditionItem = mOps.get(2*i+1);

				Expression instanciated = Expression.and(Expression.not(conditionItem), smp);
				instanciated.simplifyBoolean_rec();
				instanciated.canonicalize_rec();

				if (instanciated.isBooleanNode(false)) {
					resultItem = item;
					break;
				}
			}

			if (resultItem != null)
				setTo(resultItem);
		} else {
			for (Expression item : mOps) {
				item.instanciateCases_rec(smp);
			}
		}
	}

	private void simplifyBoolean_rec() {
		// A comparison without variables is evaluated and becomes true or false.
		if (mType == CMP_NODE && getAllVariables() == 0) {
			updateValues(null);
			setTo(Expression.bool(mIntValue != 0L));
			return;
		}

		// Recursion goes only through AND and OR, so comparisons nested under other nodes are not
		// simplified.
		if (mType == AND_NODE || mType == OR_NODE) {
			for (Expression item : mOps) {
				item.simplifyBoolean_rec();
			}
		}

		// Each pair of operands is merged into at most one replacement: equal operands, or
		// comparisons with the same left side.
		if (mType == AND_NODE || mType == OR_NODE) {
			int size = mOps.size();
			for (int i = 0; i < size; i++) {
				Expression iItem = mOps.get(i);
				for (int j = i+1; j < size; j++) {
					Expression replacement = null;
					Expression jItem = mOps.get(j);
					if (areEqual(iItem, jItem))
						replacement = iItem;
					else if (iItem.mType == CMP_NODE && jItem.mType == CMP_NODE) {
						Expression iLhsItem = iItem.mOps.get(0);
						Expression iRhsItem = iItem.mOps.get(1);
						Expression jLhsItem = jItem.mOps.get(0);
						Expression jRhsItem = jItem.mOps.get(1);

						// The right sides count as the same when they are structurally equal or
						// are constants with equal exact values.
						if (areEqual(iLhsItem, jLhsItem)) {
							boolean isEqualItem = false;

							if (areEqual(iRhsItem, jRhsItem))
								isEqualItem = true;

							if (iRhsItem.getAllVariables() == 0 && jRhsItem.getAllVariables() == 0) {
								iRhsItem.updateValues(null);
								jRhsItem.updateValues(null);

								if (iRhsItem.isRational() && jRhsItem.isRational()) {
									Rational iRational = iRhsItem.getRationalValue();
									Rational jRational = jRhsItem.getRationalValue();

									if (Rational.cmp(iRational, jRational) == 0)
										isEqualItem = true;
								}
							}

							if (isEqualItem) {
								// flags[k]: whether the comparison holds when lhs is below, equal to, above rhs
								boolean[] flags = new boolean[3];

								int iVariant = iItem.getNodeVariant();
								for (int i2 = 0; i2 < 3; i2++)
									flags[i2] = Utils.getCmpValue(iVariant, i2-1);

								int jVariant = jItem.getNodeVariant();
								if (mType == AND_NODE) {
									for (int j2 = 0; j2 < 3; j2++)
										flags[j2] &= Utils.getCmpValue(jVariant, j2-1);
								} else {
									for (int j2 = 0; j2 < 3; j2++)
										flags[j2] |= Utils.getCmpValue(jVariant, j2-1);
								}

								// Example: x<=3 AND x>=3 gives flags F,T,F, only "equal" holds,
								// and the result is x=3; x<3 OR x>3 gives T,F,T, hence x!=3.
								if (flags[0] && flags[1] && flags[2])
									replacement = Expression.bool(true);
								else if (flags[0] && flags[1])
									replacement = Expression.cmp(VARIANT_CMP_LE, iLhsItem, iRhsItem);
								else if (flags[1] && flags[2])
									replacement = Expression.cmp(VARIANT_CMP_GE, iLhsItem, iRhsItem);
								else if (flags[0] && flags[2])
									replacement = Expression.cmp(VARIANT_CMP_NE, iLhsItem, iRhsItem);
								else if (flags[0])
									replacement = Expression.cmp(VARIANT_CMP_LT, iLhsItem, iRhsItem);
								else if (flags[2])
									replacement = Expression.cmp(VARIANT_CMP_GT, iLhsItem, iRhsItem);
								else if (flags[1])
									replacement = Expression.cmp(VARIANT_CMP_EQ, iLhsItem, iRhsItem);
								else
									replacement = Expression.bool(false);
							} else if (iRhsItem.getAllVariables() == 0 && jRhsItem.getAllVariables() == 0) {
								double iValue;
								double jValue;

								iValue = iRhsItem.getRealValue();
								jValue = jRhsItem.getRealValue();

								// Right sides that differ by more than 1e-8 are merged by sampling
								// five spots in order: below the smaller value, at it, between the
								// two, at the larger, and above. Taking getCmpValue as a sign test
								// on its second argument, x>1 AND x>3 gives F,F,F,F,T.
								if (Math.abs(iValue-jValue) > 1e-8) {
									int iDirection;
									int jDirection;

									if (iValue < jValue) {
										iDirection = 1;
										jDirection = 3;
									} else {
										iDirection = 3;
										jDirection = 1;
									}

									boolean[] flags = new boolean[5];

									int iVariant = iItem.getNodeVariant();
									for (int i2 = 0; i2 < 5; i2++)
										flags[i2] = Utils.getCmpValue(iVariant, i2-iDirection);

									int jVariant = jItem.getNodeVariant();
									if (mType == AND_NODE) {
										for (int j2 = 0; j2 < 5; j2++)
											flags[j2] &= Utils.getCmpValue(jVariant, j2-jDirection);
									} else {
										for (int j2 = 0; j2 < 5; j2++)
											flags[j2] |= Utils.getCmpValue(jVariant, j2-jDirection);
									}

									// Searches for a single relation against the first right side
									// that has exactly these flags, then against the second; in
									// the example only x>3 matches.
									for (int direction = 0; direction < 6 && replacement == null; direction++ ) {
										int count = 0;
										for (int i2 = 0; i2 < 5; i2++) {
											if (flags[i2] == Utils.getCmpValue(direction, i2-iDirection))
												count++;
										}
										if (count == 5)
											replacement = Expression.cmp(direction, iLhsItem, iRhsItem);
									}

									for (int direction = 0; direction < 6 && replacement == null; direction++ ) {
										int count = 0;
										for (int j2 = 0; j2 < 5; j2++) {
											if (flags[j2] == Utils.getCmpValue(direction, j2-jDirection))
												count++;
										}
										if (count == 5)
											replacement = Expression.cmp(direction, jLhsItem, jRhsItem);
									}

									// Without a single relation, all-false gives false and
									// all-true gives true; any other pattern leaves both operands.
									if (replacement == null) {
										int count = 0;
										for (int k = 0; k < 5; k++) {
											if (flags[k])
												count++;
										}

										if (count == 0)
											replacement = Expression.bool(false);
										else if (count == 5)
											replacement = Expression.bool(true);
									}
								}
							}
						}
					}

					// The merged result replaces operand i in place, so later pairs compare
					// against it.
					if (replacement != null) {
						mOps.remove(j);
						size--;

						if (replacement != iItem)
							iItem.setTo(replacement);

						// rescan from the item right after iItem (the loop increment adds one)
						j = i;
					}
				}
			}
		}

		// True operands are dropped, and a false one makes the whole AND false; an AND left with
		// one operand is unwrapped later by canonicalize_rec.
		if (mType == AND_NODE) {
			int size = mOps.size();
			int i = 0;
			while (i < size) {
				Expression item = mOps.get(i);

				if (item.isBooleanNode(true)) {
					mOps.remove(i);
					size--;
				} else if (item.isBooleanNode(false)) {
					setTo(Expression.bool(false));
					return;
				} else {
					i++;
				}
			}

			if (size == 0)
				setTo(Expression.bool(true));
		}
		// The mirror rule for OR: false operands are dropped, and a true one makes the whole OR
		// true.
		if (mType == OR_NODE) {
			int size = mOps.size();
			int i = 0;
			while (i < size) {
				Expression item = mOps.get(i);

				if (item.isBooleanNode(false)) {
					mOps.remove(i);
					size--;
				} else if (item.isBooleanNode(true)) {
					setTo(Expression.bool(true));
					return;
				} else {
					i++;
				}
			}

			if (size == 0)
				setTo(Expression.bool(false));
		}
	}

	/**
	 * Reads one token with a state machine. Utils.skipSpaces runs before every character read, so
	 * spaces between characters are skipped even inside a number, and mark(2) lets each state push
	 * back one or two characters. A failed token returns null.
	 */
	private static Expression iParseToken(Reader r) throws IOException {
		final int state_entry = 0;

		final int state_integer = 1;
		final int state_number = 2;
		final int state_parentheses = 3;
		final int state_brackets = 4;
		final int state_singleton = 5;
		final int state_setPair = 6;
		final int state_setPairClosing = 7;
		final int state_percent = 10;
		final int state_rootof_base = 12;
		final int state_rootof_close = 14;
		final int state_variable = 20;
		final int state_variableIndex = 21;

		final int state_done = 1000;
		final int state_error = -1;

		int state = state_entry;
		long value1 = 0;
		boolean sign = false;

		Expression targetExpression = null;

		int variableChar = 0;
		int c1 = 0;

		Expression lowerBound = null;
		Expression upperBound = null;
		Expression rootofBase = null;
		Expression rootofN = null;

		BigDecimal value2d = new BigDecimal(0);
		BigDecimal magnitude = new BigDecimal(1);

		while (state >= 0 && state < state_done) {
			Utils.skipSpaces(r);
			r.mark(2);

			int c = r.read();

			switch (state) {
			case state_entry:
				// Letters and the markers '?', '!' and '$' start a variable.
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '?' || c == '!' || c == '$') {
					state = state_variable;
					variableChar = c;
				} else if (c >= '0' && c <= '9') {
					state = state_integer;
					value1 = c-'0';
				} else if (c == '.') {
					state = state_number;

					value2d = new BigDecimal(0);
					magnitude = new BigDecimal(1);
				} else if (c == '(') {
					// "(" reads a full case-level expression that must be closed by ')'.
					targetExpression = iParseCase(r);

					if (targetExpression == null)
						state = state_error;
					else
						state = state_parentheses;
				} else if (c == '[') {
					// "[" groups like a parenthesis but adds no node, which is how toString's
					// brackets parse back.
					targetExpression = iParseCase(r);

					if (targetExpression == null)
						state = state_error;
					else
						state = state_brackets;
				} else if (c == '&') {
					// "&" codes read one more character: 0 empty set, - and + infinities, U NaN, T
					// and F booleans, and {, [ or ] a set.
					c1 = r.read();

					if (c1 == '0') {
						targetExpression = Expression.emptySet();

						state = state_done;
					} else if (c1 == '-') {
						targetExpression = Expression.infinity(-1);

						state = state_done;
					} else if (c1 == '+') {
						targetExpression = Expression.infinity(1);

						state = state_done;
					} else if (c1 == 'U') {
						targetExpression = Expression.nan();

						state = state_done;
					} else if (c1 == 'T') {
						targetExpression = Expression.bool(true);

						state = state_done;
					} else if (c1 == 'F') {
						targetExpression = Expression.bool(false);

						state = state_done;
					} else if (c1 == '{' || c1 == ']' || c1 == '[') {
						// Set bounds are read at sum level, so they cannot hold comparisons or
						// unions.
						lowerBound = iParseSum(r);

						if (lowerBound == null)
							state = state_error;
						else if (c1 == '{')
							state = state_singleton;
						else
							state = state_setPair;
					} else {
						r.reset();
						state = state_error;
					}
				} else if (c == '-' && !sign) {
					sign = true;
				} else if (c == '%') {
					state = state_percent;
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_integer:
				if (c >= '0' && c <= '9') {
					value1 = value1*10 + (c-'0');
				} else if (c == '.') {
					// A dot switches to the decimal state, with the integer part kept exactly.
					value2d = new BigDecimal(value1);
					magnitude = new BigDecimal(1);
					state = state_number;
				} else {
					r.reset();

					if (sign) {
						value1 = -value1;
						sign = false;
					}

					// Negative integers become a NEGATE_NODE over the absolute value, e.g. "-7".
					if (value1 < 0L)
						targetExpression = Expression.neg(Expression.integer(-value1));
					else
						targetExpression = Expression.integer(value1);

					state = state_done;
				}

				break;
			case state_number:
				if (c >= '0' && c <= '9') {
					// Each fractional digit divides the magnitude by 10 and adds the digit at that
					// place: "2.35" builds 2.3 and then 2.35.
					magnitude = magnitude.divide(new BigDecimal(10));
					value2d = value2d.add(magnitude.multiply(new BigDecimal(c-'0')));
				} else {
					r.reset();

					if (sign) {
						value2d = value2d.negate();
						sign = false;
					}

					targetExpression = Expression.real(value2d, false);

					// A magnitude still at 1 means no digit followed the dot, so "4." keeps its
					// trailing dot and "." alone reads as 0 with a dot.
					if (magnitude.doubleValue() > 0.9)
						targetExpression.mVariant = VARIANT_REAL_FINALDOT;

					state = state_done;
				}

				break;
			case state_parentheses:
				if (c == ')') {
					targetExpression = Expression.par(targetExpression);

					state = state_done;
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_brackets:
				if (c == ']') {
					state = state_done;
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_singleton:
				if (c != '&') {
					r.reset();
					state = state_error;
				} else if (r.read() != '}') {
					r.reset();
					state = state_error;
				} else {
					targetExpression = Expression.singleton(lowerBound);

					state = state_done;
				}

				break;
			case state_setPair:
				if (c == ',') {
					upperBound = iParseSum(r);

					if (upperBound == null)
						state = state_error;
					else
						state = state_setPairClosing;
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_setPairClosing:
				if (c != '&') {
					r.reset();
					state = state_error;
				} else {
					int c2 = r.read();

					if (c2 != ']' && c2 != '[') {
						r.reset();
						state = state_error;
					} else {
						// 2 to 5 are the CC, CO, OC and OO interval variants: "&[" opens a closed
						// lower end, and "&]" closes a closed upper end; e.g. "&]1,2&]" gives OC.
						int type;
						if (c1 == '[') {
							if (c2 == ']')
								type = 2;
							else
								type = 3;
						} else {
							if (c2 == ']')
								type = 4;
							else
								type = 5;
						}

						targetExpression = Expression.interval(type, lowerBound, upperBound);

						state = state_done;
					}
				}

				break;
			case state_percent:
				if (c == '(') {
					targetExpression = iParseSum(r);

					if (targetExpression == null) {
						state = state_error;
					} else {
						rootofBase = targetExpression;

						// A real root base is marked approximate so that it displays shortened.
						if (rootofBase.hasNodeType(REAL_NODE))
							rootofBase.mVariant = VARIANT_REAL_APPROX;

						state = state_rootof_base;
					}
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_rootof_base:
				if (c == ',') {
					targetExpression = iParseSum(r);

					if (targetExpression == null) {
						state = state_error;
					} else {
						rootofN = targetExpression;

						state = state_rootof_close;
					}
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_rootof_close:
				if (c == ')') {
					state = state_done;

					if (rootofBase.mType == REAL_NODE)
						rootofBase.mVariant = VARIANT_REAL_APPROX;

					targetExpression = Expression.rootof(rootofBase, rootofN);
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_variable:
				if (c == '_') {
					// -1 means no digit has followed the '_' yet; "x_" without digits is an error.
					value1 = -1;
					state = state_variableIndex;
				} else {
					r.reset();
					targetExpression = Expression.variable((char)variableChar);
					state = state_done;
				}

				break;
			case state_variableIndex:
				if (c >= '0' && c <= '9') {
					if (value1 < 0L)
						value1 = 0;

					value1 = value1*10 + (c-'0');
					state = state_variableIndex;
				} else {
					r.reset();

					if (value1 < 0L) {
						state = state_error;
					} else {
						targetExpression = Expression.variable((char)variableChar, (int)value1);
						state = state_done;
					}
				}

				break;
			default:
				state = state_error;

				break;
			}
		}

		if (state < 0)
			targetExpression = null;

		// A leading minus not yet used, before a variable, bracket or & code, wraps the token in a
		// NEGATE_NODE, e.g. "-x".
		if (targetExpression != null && sign) {
			targetExpression = Expression.neg(targetExpression);
			sign = false;
		}

		return targetExpression;
	}

	/**
	 * Top level: at most two cases joined by &=, &< or &>, which form an ARROW_NODE with
	 * VARIANT_ARROW_LR, VARIANT_ARROW_L or VARIANT_ARROW_R.
	 */
	private static Expression iParseArrow(Reader r) throws IOException {
		// An "&" followed by anything other than '=', '<' or '>' fails the whole parse, since
		// every lower level has already given it back. A third operand is never read.
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;
		int direction = -1;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				switch (c) {
				case '=':
					direction = VARIANT_ARROW_LR;
					break;
				case '<':
					direction = VARIANT_ARROW_L;
					break;
				case '>':
					direction = VARIANT_ARROW_R;
					break;
				default:
					r.reset();
					state = -1;
					break;
				}

				if (state < 0)
					break;
			}

			targetExpression = iParseCase(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);

				if (children.size() == 2) {
					state = 1000;
					break;
				}
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(ARROW_NODE, children);
				targetExpression.mVariant = direction;
			}
		}

		return targetExpression;
	}

	/**
	 * Every level from here down reads operands of the next level joined by a two-character "&X"
	 * separator. If the separator is absent, the reader is reset before it and the level ends. One
	 * operand is returned unwrapped, two or more become a node of this level's type, and a failed
	 * operand fails the level. Here "&C" builds a CASE_NODE.
	 */
	private static Expression iParseCase(Reader r) throws IOException
	{
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != 'C') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseBoolSum(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(CASE_NODE, children);
			}
		}

		return targetExpression;
	}

	/**
	 * Operands joined by "&O" build an OR_NODE.
	 */
	private static Expression iParseBoolSum(Reader r) throws IOException
	{
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != 'O') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseBoolProduct(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(OR_NODE, children);
			}
		}

		return targetExpression;
	}

	/**
	 * Operands joined by "&A" build an AND_NODE.
	 */
	private static Expression iParseBoolProduct(Reader r) throws IOException
	{
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != 'A') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseInSet(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(AND_NODE, children);
			}
		}

		return targetExpression;
	}

	/**
	 * Takes at most two operands joined by "&I" into an INSET_NODE. A third "&I" is left for the caller.
	 */
	private static Expression iParseInSet(Reader r) throws IOException
	{
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != 'I') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseCmp(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);

				if (children.size() == 2) {
					state = 1000;
				}
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(INSET_NODE, children);
			}
		}

		return targetExpression;
	}

	private static Expression iParseCmp(Reader r) throws IOException {
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;
		int direction = -1;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c1 = r.read();
				int c2 = r.read();

				direction = -1;

				// single-character operators give back the second character read
				if (c1 == '=') {
					// A one-character operator resets and rereads one character, so the second
					// character stays in the stream.
					direction = 0;

					r.reset();
					c1 = r.read();
				}

				if (c1 == '!' && c2 == '=') {
					direction = 1;
				}

				if (c1 == '?' && c2 == '=') {
					direction = 6;
				}

				if (c1 == '<') {
					if (c2 == '=') {
						direction = 4;
					} else {
						direction = 2;

						r.reset();
						c1 = r.read();
					}
				}

				if (c1 == '>') {
					if (c2 == '=') {
						direction = 5;
					} else {
						direction = 3;

						r.reset();
						c1 = r.read();
					}
				}

				if (direction < 0) {
					r.reset();
					state = 1000;
					break;
				}
			}

			// Operands are set sums, and at most two are read, so "a<b<c" stops before the second
			// '<'.
			targetExpression = iParseSetSum(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);

				if (children.size() == 2) {
					state = 1000;
					break;
				}
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(CMP_NODE, children);
				targetExpression.mVariant = direction;
			}
		}

		return targetExpression;
	}

	/**
	 * Set products joined by "&|" build a UNION_NODE.
	 */
	private static Expression iParseSetSum(Reader r) throws IOException {
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != '|') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseSetProduct(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(UNION_NODE, children);
			}
		}

		return targetExpression;
	}


    /**
     * Parses sums separated by a double ampersand. More than one sum is
     * combined into one INTER_NODE.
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
            expression = iParseSum(reader);
            if (expression == null) {
                state = -1;
            } else {
                list.add(expression);
            }
        }

        // A single sum is returned as it is, not wrapped in an INTER_NODE.
        if (state >= 0 && list.isEmpty() == false) {
            if (list.size() == 1) {
                expression = list.get(0);
                list.clear();
            } else {
                expression = new Expression(INTER_NODE, list);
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
        // Terms are products. The first term is never inverted, since a leading minus belongs to
        // the token, e.g. "a-b+c" gives terms a, b (inverted) and c.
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
            inverted = false;

            if (list.size() > 0) {
                Utils.skipSpaces(reader);

                // Only one character is pushed back, enough for a single-character separator.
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
                expression.mInverted = inverted;
                list.add(expression);
            }
        }

        if (state >= 0 && list.isEmpty() == false) {
            if (list.size() == 1) {
                expression = list.get(0);
                list.clear();
            } else {
                expression = new Expression(SUM_NODE, list);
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
     * are marked as inverted; a colon anywhere sets VARIANT_DIV_INT.
     *
     * @param reader The reader to parse.
     *
     * @return The parsed expression, or null on a parse error.
     */
    private static Expression iParseProduct(Reader reader) throws IOException {
        // Example: "a/b:c" gives factors a, b and c with b and c inverted, and VARIANT_DIV_INT for
        // the whole product.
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
            variant = VARIANT_DIV_FRACTION;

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
                // VARIANT_DIV_INT applies to the whole product once any colon appears, even when other
                // separators are slashes.
                if (c == ':') {
                    variant = VARIANT_DIV_INT;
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
                expression = new Expression(PRODUCT_NODE, list);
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
        // The base and the exponent are single tokens, so "x^2+1" is (x^2)+1, and a second caret
        // in "x^2^3" is left unread.
        base = iParseToken(reader);

        if (base == null) {
            return null;
        }
        Utils.skipSpaces(reader);

        reader.mark(1);
        c = reader.read();
        if (c == '^') {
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
            // The index token is reduced to a long through getIntegerValue, so "x@3" is the cube
            // root, while a variable index gives 0.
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
        // Lays out the tree, allocates a bitmap of the box size plus a 6-pixel margin on every
        // side, and draws with the baseline at ascent + 6.
        int
            width,
            height;

        Graphics2D
            graphics;

        updateBox(context, false);

        width = (int)mBox.width;
        height = (int)(mBox.ascent + mBox.descent);

        width += 12;
        height += 12;

        mBitmap = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = (Graphics2D)mBitmap.getGraphics();

        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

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

        if (this.mBox == null) {
            this.mBox = new ExpressionRenderBox();
        }

        // Operands are laid out first because this node's size comes from theirs; exponents, and
        // everything below them, use the smaller size.
        if (mOps != null) {
            for (int i = 0, sz = mOps.size(); i < sz; ++i) {
                mOps.get(i).updateBox(context, smaller || (i > 0 && mType == POWER_NODE));
            }
        }

        this.mBox.smaller = smaller;
        // Numbers passed to getGlyphBox are indices into the context's glyph table.
        switch (mType) {
            case INTEGER_NODE:
            case REAL_NODE:
                // ADD_GLYPH is used when mIntValue is positive and SUB_GLYPH otherwise, the same
                // pair that separates the terms of a sum, followed by INFINITY_GLYPH.
                if (mType == REAL_NODE && mVariant == VARIANT_REAL_INFINITY) {
                    this.mBox.descent = this.mBox.ascent = this.mBox.width = 0;
                    charCode = mIntValue > 0 ? ExpressionRenderContext.ADD_GLYPH : ExpressionRenderContext.SUB_GLYPH;
                    this.mBox.width += context.getGlyphBox(charCode).width;
                    this.mBox.ascent = Math.max(this.mBox.ascent, context.getGlyphBox(charCode).ascent);
                    this.mBox.descent = Math.max(this.mBox.descent, context.getGlyphBox(charCode).descent);
                    charCode = ExpressionRenderContext.INFINITY_GLYPH;
                    this.mBox.width += context.getGlyphBox(charCode).width;
                    this.mBox.ascent = Math.max(this.mBox.ascent, context.getGlyphBox(charCode).ascent);
                    this.mBox.descent = Math.max(this.mBox.descent, context.getGlyphBox(charCode).descent);
                } else if (mType == REAL_NODE && mVariant == VARIANT_REAL_NAN) {
                    this.mBox.descent = this.mBox.ascent = this.mBox.width = 0;
                    text = "NaN";
                    for (int i = 0; i < 3; ++i) {
                        charCode = getGlyph(text.charAt(i));
                        this.mBox.width += context.getGlyphBox(charCode).width;
                        this.mBox.ascent = Math.max(this.mBox.ascent, context.getGlyphBox(charCode).ascent);
                        this.mBox.descent = Math.max(this.mBox.descent, context.getGlyphBox(charCode).descent);
                    }
                } else {
                    // Digit glyphs start at 0, or at 10 for the smaller size.
                    int digitBase = smaller ? ExpressionRenderContext.FIRST_SMALL_DIGIT_GLYPH : ExpressionRenderContext.FIRST_DIGIT_GLYPH;
                    double width2 = 0.0;
                    // Ascent and descent come from the 0 digit glyph alone; the width adds every
                    // character's glyph.
                    box = context.getGlyphBox(digitBase);

                    text = toDisplayString(mVariant == VARIANT_REAL_APPROX);
                    for (int i = 0; i < text.length(); ++i) {
                        char c = text.charAt(i);
                        if (c >= '0' && c <= '9') {
                            charCode = digitBase + (c - '0');
                        } else if (c == '.') {
                            // '.' uses DECIMAL_POINT_GLYPH. Every other character that is not a
                            // digit uses MINUS_GLYPH.
                            charCode = ExpressionRenderContext.DECIMAL_POINT_GLYPH;
                        } else {
                            charCode = ExpressionRenderContext.MINUS_GLYPH;
                        }
                        width2 += context.getGlyphBox(charCode).width;
                    }
                    this.mBox.width = width2;
                    this.mBox.ascent = box.ascent;
                    this.mBox.descent = box.descent;
                }
                break;

            // A ROOTOF has the size of its first operand placed at its origin; only that operand
            // is drawn.
            case ROOTOF_NODE:
                expression = mOps.get(0);
                this.mBox.width = expression.mBox.width;
                this.mBox.ascent = expression.mBox.ascent;
                this.mBox.descent = expression.mBox.descent;
                expression.mBox.xOffset = expression.mBox.yOffset = 0.0;
                break;

            case VARIABLE_NODE: {
                charCode = getGlyph(this.mCharValue);
                this.mBox.width = context.getGlyphBox(charCode).width;
                this.mBox.ascent = context.getGlyphBox(charCode).ascent;
                this.mBox.descent = context.getGlyphBox(charCode).descent;
                // A subscript adds the width of its small digits, drawn 3 pixels lower, which is
                // why ascent shrinks and descent grows by 3.
                if (this.mCharIndex >= 0) {
                    text = toDisplayString(false);
                    double textwidth = 0;
                    for (int i = 0; i < text.length(); ++i) {
                        char c = text.charAt(i);
                        if (c >= '0' && c <= '9') {
                            charCode = ExpressionRenderContext.FIRST_SMALL_DIGIT_GLYPH + (c - '0');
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

            case BOOLEAN_NODE:
                text = "True";
                if (mIntValue == 0) {
                    text = "False";
                }

                // The width is the sum of the letter glyphs of "True" or "False", with the tallest
                // letter setting ascent and descent.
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

            case PAREN_NODE: {
                double openWidth = context.getGlyphBox(ExpressionRenderContext.PAREN_LEFT_GLYPH).width;
                double closeWidth = context.getGlyphBox(ExpressionRenderContext.PAREN_RIGHT_GLYPH).width;
                expression = mOps.get(0);
                this.mBox.width = expression.mBox.width + openWidth + closeWidth;
                this.mBox.ascent = expression.mBox.ascent;
                this.mBox.descent = expression.mBox.descent;
                // The child starts right after PAREN_LEFT_GLYPH, and PAREN_RIGHT_GLYPH closes it.
                expression.mBox.xOffset = openWidth;
                expression.mBox.yOffset = 0.0;
                break;
            }

            case SUBSET_NODE:
                // The empty set draws EMPTY_GLYPH alone and ignores any sub-expressions.
                if (mVariant == VARIANT_SUBSET_EMPTY) {
                    charCode = ExpressionRenderContext.EMPTY_GLYPH;
                    this.mBox.ascent = context.getGlyphBox(charCode).ascent;
                    this.mBox.descent = context.getGlyphBox(charCode).descent;
                    this.mBox.width = context.getGlyphBox(charCode).width;
                } else {
                    // Intervals combine SQUARE_LEFT_GLYPH and SQUARE_RIGHT_GLYPH as the opening and
                    // closing glyphs in four ways. Other variants use CURLY_LEFT_GLYPH and
                    // CURLY_RIGHT_GLYPH. Items are separated by the width of COMMA_GLYPH plus 2.
                    switch (mVariant) {
                        case VARIANT_SUBSET_CC_INTERVAL:
                        case VARIANT_SUBSET_CO_INTERVAL:
                            charCode = ExpressionRenderContext.SQUARE_LEFT_GLYPH;
                            break;

                        case VARIANT_SUBSET_OC_INTERVAL:
                        case VARIANT_SUBSET_OO_INTERVAL:
                            charCode = ExpressionRenderContext.SQUARE_RIGHT_GLYPH;
                            break;

                        default:
                            charCode = ExpressionRenderContext.CURLY_LEFT_GLYPH;
                            break;
                    }

                    this.mBox.ascent = context.getGlyphBox(charCode).ascent;
                    this.mBox.descent = context.getGlyphBox(charCode).descent;
                    width = context.getGlyphBox(charCode).width;
                    boolean first = true;
                    for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                        expression = i.next();
                        if (!first) {
                            width += context.getGlyphBox(ExpressionRenderContext.COMMA_GLYPH).width + 2.0;
                        } else {
                            first = false;
                        }
                        // Example: [a,b] places a after the opening glyph and b after a's width
                        // plus the comma width plus 2.
                        expression.mBox.xOffset = width;
                        expression.mBox.yOffset = 0;
                        this.mBox.ascent = Math.max(this.mBox.ascent, expression.mBox.ascent);
                        this.mBox.descent = Math.max(this.mBox.descent, expression.mBox.descent);
                        width += expression.mBox.width;
                    }
                    switch (mVariant) {
                        case VARIANT_SUBSET_CC_INTERVAL:
                        case VARIANT_SUBSET_OC_INTERVAL:
                            charCode = ExpressionRenderContext.SQUARE_RIGHT_GLYPH;
                            break;

                        case VARIANT_SUBSET_CO_INTERVAL:
                        case VARIANT_SUBSET_OO_INTERVAL:
                            charCode = ExpressionRenderContext.SQUARE_LEFT_GLYPH;
                            break;

                        default:
                            charCode = ExpressionRenderContext.CURLY_RIGHT_GLYPH;
                            break;
                    }
                    width += context.getGlyphBox(charCode).width;
                    this.mBox.width = width;
                }
                break;

            case POWER_NODE:
                expression = mOps.get(0);
                other = mOps.get(1);

                // The exponent starts right after the base and is raised by half the base's
                // ascent; with base ascent 10 it sits at -5, and the box ascent becomes max(10,
                // exponent ascent + 5).
                other.mBox.xOffset = expression.mBox.width;
                other.mBox.yOffset = -(expression.mBox.ascent * 0.5);
                this.mBox.width = (expression.mBox.width + other.mBox.width);
                this.mBox.ascent = Math.max(expression.mBox.ascent, other.mBox.ascent - other.mBox.yOffset);
                this.mBox.descent = Math.max(expression.mBox.descent, other.mBox.descent + other.mBox.yOffset);
                break;

            case ROOT_NODE:
                expression =  mOps.get(0);
                // The radical's left part is 6 plus a quarter of the operand's truncated height,
                // e.g. 6 + 17/4 = 10 for height 17.5; 4 more pixels above leave room for the bar.
                int squareWithTable = 6 + ((int)(expression.mBox.ascent + expression.mBox.descent) / 4);
                expression.mBox.xOffset = squareWithTable;
                this.mBox.width = expression.mBox.width + squareWithTable;
                this.mBox.ascent = expression.mBox.ascent + 4;
                this.mBox.descent = expression.mBox.descent;
                break;

            case NEGATE_NODE:
                // Minus glyph plus a 2-pixel gap before the operand.
                width = 2 + context.getGlyphBox(ExpressionRenderContext.MINUS_GLYPH).width;
                expression = mOps.get(0);
                this.mBox.width = width + expression.mBox.width;
                this.mBox.ascent = expression.mBox.ascent;
                this.mBox.descent = expression.mBox.descent;
                expression.mBox.xOffset = width;
                expression.mBox.yOffset = 0.0;
                break;

            case PRODUCT_NODE:
                width = 0.0;
                double width2 = 0.0;
                double ascent = 0.0;
                double descent = 0.0;
                double ascent2 = 0.0;
                double descent2 = 0.0;
                int count = 0;
                int count2 = 0;
                // Terms in the same row are separated by the width of DOT_GLYPH plus 4.
                double separatorX = 4 + context.getGlyphBox(ExpressionRenderContext.DOT_GLYPH).width;
                double divisionX = 4 + context.getGlyphBox(ExpressionRenderContext.DIV_GLYPH).width;
                for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                    expression = i.next();
                    expression.mBox.yOffset = 0;

                    // With VARIANT_DIV_INT, set by a colon, inverted terms stay in the same row as
                    // the others and are preceded by the width of DIV_GLYPH plus 4 instead. Any other
                    // product splits into an upper row of plain terms and a lower row of inverted
                    // ones.
                    if (expression.mInverted && mVariant != VARIANT_DIV_INT) {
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
                            width += (expression.mInverted ? divisionX : separatorX);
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
                    // Rows keep a 4-pixel gap from the bar, or none in the smaller size;
                    // barOfBrackets is the bar's height above the baseline.
                    double olimpysBar = (smaller ? 0 : 4);
                    this.mBox.width = Math.max(width, width2) + 4.0;
                    this.mBox.ascent = olimpysBar + ascent + descent + barOfBrackets;
                    this.mBox.descent = olimpysBar + ascent2 + descent2 - barOfBrackets;

                    // From here on, separatorX and divisionX hold the horizontal shifts that
                    // centre the upper and lower rows. With a 34-wide box and a 20-wide upper row,
                    // the upper terms move right by 7.
                    separatorX = (this.mBox.width - width) * 0.5;
                    divisionX = (this.mBox.width - width2) * 0.5;
                    // New baselines: the upper row's descent ends the gap above the bar, and the
                    // lower row's ascent starts the gap below it.
                    ascent = -descent - olimpysBar - barOfBrackets;
                    ascent2 = ascent2 + olimpysBar - barOfBrackets;
                    for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                        expression = i.next();
                        if (!expression.mInverted) {
                            expression.mBox.xOffset += separatorX;
                            expression.mBox.yOffset += ascent;
                        } else {
                            expression.mBox.xOffset += divisionX;
                            expression.mBox.yOffset += ascent2;
                        }
                    }
                }
                break;

            case SUM_NODE:
                width = 0.0;
                boolean first = true;
                this.mBox.ascent = this.mBox.descent = 0.0;
                for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                    expression = i.next();
                    if (!first) {
                        // No sign is drawn before the first term. Later terms get the width of
                        // SUB_GLYPH if inverted, otherwise ADD_GLYPH, plus 4.
                        width += 4 + context.getGlyphBox(expression.mInverted ? ExpressionRenderContext.SUB_GLYPH : ExpressionRenderContext.ADD_GLYPH).width;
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

            case AND_NODE:
                // Sub-expressions are stacked vertically, 2 pixels apart.
                first = true;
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
                    // Rows stack 2 pixels apart, indented 4 for the bracket. Example: two rows of
                    // ascent 10 and descent 3 get baselines 10 and 25, shifted to 0 and 15, giving
                    // ascent 10 and descent 18.
                    double baseline = width + expression.mBox.ascent;
                    expression.mBox.xOffset = 4.0;
                    expression.mBox.yOffset = baseline;
                    width = baseline + expression.mBox.descent;
                    maxWidth = Math.max(maxWidth, expression.mBox.width);
                }
                this.mBox.ascent = firstAscent;
                this.mBox.descent = width - firstAscent;
                double shift = this.mBox.ascent;
                for (Iterator<Expression> i = mOps.iterator(); i.hasNext(); ) {
                    expression = i.next();
                    expression.mBox.yOffset -= shift;
                }
                this.mBox.width = maxWidth + 4.0;
                break;

            case CASE_NODE:
                // Sub-expressions come in pairs, one pair per row.
                width = 0.0;
                double rightWidth = 0.0;
                this.mBox.ascent = this.mBox.descent = 0.0;
                // One row per value, condition pair; the first row's ascent forms the box ascent,
                // and each further row adds its ascent plus 2 and its descent.
                int rows = mOps.size() / 2;
                for (int row = 0; row < rows; ++row) {
                    expression = mOps.get(2 * row);
                    other = mOps.get(2 * row + 1);
                    double rowAscent = Math.max(expression.ascent(), other.ascent());
                    if (row == 0) {
                        this.mBox.ascent += rowAscent;
                    } else {
                        this.mBox.descent += rowAscent + 2.0;
                    }
                    expression.mBox.yOffset = other.mBox.yOffset = this.mBox.descent;
                    this.mBox.descent += Math.max(expression.descent(), other.descent());
                    width = Math.max(width, expression.width());
                    rightWidth = Math.max(rightWidth, other.width());
                }
                // Space for the word "if" with one 'm' width on each side; render draws only "i"
                // and "f" right before each condition.
                double labelWidth = 2.0 * context.getGlyphBox(getGlyph('m')).width
                        + context.getGlyphBox(getGlyph('i')).width + context.getGlyphBox(getGlyph('f')).width;
                // 6 pixels on the left leave room for the brace that render draws.
                this.mBox.width = 6.0 + width + labelWidth + rightWidth;
                for (int row = 0; row < rows; ++row) {
                    mOps.get(2 * row).mBox.xOffset = 6.0;
                    mOps.get(2 * row + 1).mBox.xOffset = 6.0 + labelWidth + width;
                }
                break;

            case INTER_NODE:
            case UNION_NODE:
            case INSET_NODE:
            case CMP_NODE:
            case OR_NODE:
            case ARROW_NODE:
                charCode = getGlyph();
                width = 0.0;
                first = true;
                // This padding goes on each side of the glyph from getGlyph(): 2, or 4 for a
                // CMP_NODE, or 6 for an ARROW_NODE. With padding 4 and a glyph 10 wide, adjacent
                // operands are 18 apart.
                double padding = 2.0;
                if (mType == CMP_NODE) {
                    padding = 4.0;
                }
                if (mType == ARROW_NODE) {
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
                break;
        }
    }


  public static class ExpressionCmp implements Comparator<Expression> {
    /**
     * Orders by real value, with values within 1e-8 equal; nodes without a numeric value sort
     * first and equal to each other, so updateValues must have run.
     */
    public int compare(Expression e1, Expression e2) {
      double v1 = e1.getRealValue();
      double v2 = e2.getRealValue();
      if (!e1.isNumerical()) {
        return e2.isNumerical() ? -1 : 0;
      }
      if (!e2.isNumerical()) {
        return 1;
      }
      // Values within 1e-8 of each other compare as equal. Non-numerical expressions sort first
      // and equal to each other.
      if (v1 < v2 - 0.00000001) {
        return -1;
      }
      if (v2 < v1 - 0.00000001) {
        return 1;
      }
      return 0;
    }
  }


  // Draws this node at (x, y); operands are drawn afterwards at their box offsets.
  private void render(Graphics2D g, ExpressionRenderContext erc, double x, double y) {
    // Draws this node's own glyphs and lines at (x, y) on the baseline using the offsets from
    // updateBox, then each operand at its box offset. ROOTOF and ROOT return early after drawing
    // their first operand, so a root's degree is drawn as one glyph, not as a subtree.
    double ol, ou, od, ch, cw, cw2;
    g.setColor(Color.black);
    if (mType == INTEGER_NODE || mType == REAL_NODE) {

      ch = 0.0;

      int glyph = 0;
      if (mType == REAL_NODE && mVariant == VARIANT_REAL_INFINITY) {
        if (mIntValue > 0) {
          glyph = ExpressionRenderContext.ADD_GLYPH;
        }
        else {
          glyph = ExpressionRenderContext.SUB_GLYPH;
        }
        erc.drawGlyph(g, glyph, x + ch, y);
        ch += erc.getGlyphBox(glyph).width;
        glyph = ExpressionRenderContext.INFINITY_GLYPH;
        erc.drawGlyph(g, glyph, x + ch, y);
        ch += erc.getGlyphBox(glyph).width;
      }
      else if (mType == REAL_NODE && mVariant == VARIANT_REAL_NAN) {
        String s = "NaN";
        for (int i = 0; i < 3; i ++) {
          int ch0 = getGlyph(s.charAt(i));
          erc.drawGlyph(g, ch0, x + ch, y);
          ch += erc.getGlyphBox(ch0).width;
        }
      }
      else {
        // FIRST_SMALL_DIGIT_GLYPH switches to the smaller digit glyphs. Any character other than a
        // digit or '.', including '-', falls back to MINUS_GLYPH.
        glyph = mBox.smaller ? ExpressionRenderContext.FIRST_SMALL_DIGIT_GLYPH : ExpressionRenderContext.FIRST_DIGIT_GLYPH;
        // Shortened text for approximate reals, e.g. "3.14159...".
        String s = toDisplayString(mVariant == VARIANT_REAL_APPROX);
        for (int i = 0; i < s.length(); i ++) {
          int ch0 = ExpressionRenderContext.MINUS_GLYPH;
          char c = s.charAt(i);
          if (c >= '0' && c <= '9') ch0 = glyph + (c - '0');
          else if (c == '.') ch0 = ExpressionRenderContext.DECIMAL_POINT_GLYPH;
          erc.drawGlyph(g, ch0, x + ch, y);
          ch += erc.getGlyphBox(ch0).width;
        }
      }

    } else if (mType == VARIABLE_NODE) {

      int ch0 = getGlyph(mCharValue);
      erc.drawGlyph(g, ch0, x, y);
      ExpressionRenderBox eb2 = erc.getGlyphBox(ch0);

      // horizontal offsets are truncated to whole units
      ol = (int) eb2.width;

      // Only non-negative indices are drawn, so every character is a digit and uses the small
      // digit set one line lower.
      if (mCharIndex >= 0) {
        String s = toDisplayString(false);
        for (int i = 0; i < s.length(); i ++) {
          char c = s.charAt(i);
          if (c >= '0' && c <= '9') ch0 = ExpressionRenderContext.FIRST_SMALL_DIGIT_GLYPH + (c - '0');
          erc.drawGlyph(g, ch0, x + ol, y + 3);
          ol = (int) (ol + erc.getGlyphBox(ch0).width);
        }
      }

    } else if (mType == BOOLEAN_NODE) {

      String bValue = "True";
      if (mIntValue == 0) {
        bValue = "False";
      }
      ch = 0.0;
      for (int i = 0; i < bValue.length(); i ++) {
        int ch0 = getGlyph(bValue.charAt(i));
        ExpressionRenderBox eb2 = erc.getGlyphBox(ch0);
        erc.drawGlyph(g, ch0, x + ch, y);
        ch += eb2.width;
      }

    } else if (mType == PAREN_NODE) {

      // The closing parenthesis is placed by subtracting its width from the box width.
      erc.drawGlyph(g, ExpressionRenderContext.PAREN_LEFT_GLYPH, x, y);
      erc.drawGlyph(g, ExpressionRenderContext.PAREN_RIGHT_GLYPH, x + mBox.width - erc.getGlyphBox(ExpressionRenderContext.PAREN_RIGHT_GLYPH).width, y);

    } else if (mType == SUBSET_NODE) {

      // Glyph positions repeat the widths that updateBox used, so brackets and commas fall between
      // the operands drawn later.
      cw = 0.0;
      if (mVariant == VARIANT_SUBSET_EMPTY) {
        erc.drawGlyph(g, ExpressionRenderContext.EMPTY_GLYPH, x + 0.0, y);
      }
      else {
        switch (mVariant) {
          case VARIANT_SUBSET_OO_INTERVAL:
          case VARIANT_SUBSET_OC_INTERVAL: ch = ExpressionRenderContext.SQUARE_RIGHT_GLYPH; break;
          case VARIANT_SUBSET_CO_INTERVAL:
          case VARIANT_SUBSET_CC_INTERVAL: ch = ExpressionRenderContext.SQUARE_LEFT_GLYPH; break;
          default: ch = ExpressionRenderContext.CURLY_LEFT_GLYPH;
        }
        erc.drawGlyph(g, (int)ch, x + cw, y);
        cw += erc.getGlyphBox((int)ch).width;
        boolean pfs = true;
        for (Expression oc2 : mOps) {
          if (!pfs) {
            ch = ExpressionRenderContext.COMMA_GLYPH;
            erc.drawGlyph(g, (int)ch, x + cw, y);
            cw += 2.0 + erc.getGlyphBox((int)ch).width;
          }
          else pfs = false;
          cw += oc2.mBox.width;
        }
        switch (mVariant) {
          case VARIANT_SUBSET_CO_INTERVAL:
          case VARIANT_SUBSET_OO_INTERVAL: ch = ExpressionRenderContext.SQUARE_LEFT_GLYPH; break;
          case VARIANT_SUBSET_CC_INTERVAL:
          case VARIANT_SUBSET_OC_INTERVAL: ch = ExpressionRenderContext.SQUARE_RIGHT_GLYPH; break;
          default: ch = ExpressionRenderContext.CURLY_RIGHT_GLYPH;
        }
        erc.drawGlyph(g, (int)ch, x + cw, y);
        cw += erc.getGlyphBox((int)ch).width;
      }

    } else if (mType == ROOTOF_NODE) {

      Expression oc2 = mOps.get(0);
      oc2.render(g, erc, x + oc2.mBox.xOffset, y + oc2.mBox.yOffset);
      return;

    } else if (mType == ROOT_NODE) {

      Expression oc2 = mOps.get(0);
      oc2.render(g, erc, x + oc2.mBox.xOffset, y + oc2.mBox.yOffset);
      ol = x + oc2.mBox.xOffset;
      ou = y - mBox.ascent;
      od = y + mBox.descent;
      // The radical's lines: a bar over the operand, a stroke down to (mx, baseline + descent), a
      // short tick, and a 4-pixel serif to the left.
      double mx = ol - (oc2.mBox.ascent + oc2.mBox.descent) / 4.0;
      double px = mx - 1.0;
      double py = od - 4.0;

      g.draw(new Line2D.Double(ol, ou, ol + oc2.mBox.width, ou));
      g.draw(new Line2D.Double(ol, ou, mx, od));
      g.draw(new Line2D.Double(px, py, mx, od));
      g.draw(new Line2D.Double(px, py, px - 4.0, py));

      oc2 = mOps.get(1);
      int order = (int)oc2.getIntegerValue();
      // A degree above 2 is drawn as one small digit glyph to the left; degree 2 shows no index.
      if (order > 2) {
        int ch0 = ExpressionRenderContext.FIRST_SMALL_DIGIT_GLYPH + order;
        ExpressionRenderBox eb2 = erc.getGlyphBox(ch0);
        erc.drawGlyph(g, ch0, x, py - 1.0 - eb2.descent);
      }

      return;

    } else if (mType == NEGATE_NODE) {

      erc.drawGlyph(g, ExpressionRenderContext.MINUS_GLYPH, x, y);

    } else if (mType == PRODUCT_NODE) {

      int lbc = 0, lbc2 = 0;
      double wbu = 2.0 + erc.getGlyphBox(ExpressionRenderContext.DOT_GLYPH).width;
      double wb = 2.0 + erc.getGlyphBox(ExpressionRenderContext.DIV_GLYPH).width;

      for (Expression oc2 : mOps) {
        boolean lb = false, lb2 = false;
        // Inverted operands (unless VARIANT_DIV_INT) and the rest are counted separately. The first of
        // each group gets no leading glyph.
        if (oc2.mInverted && mVariant != VARIANT_DIV_INT) {
          lb = lbc2 > 0;
          lbc2 ++;
        }
        else {
          lb2 = (lbc > 0);
          lb = lb2 && !oc2.mInverted;
          lb2 = lb2 && oc2.mInverted;
          lbc ++;
        }
        if (lb) {
          erc.drawGlyph(g, ExpressionRenderContext.DOT_GLYPH, x + oc2.mBox.xOffset - wbu, y + oc2.mBox.yOffset);
        }
        if (lb2) {
          erc.drawGlyph(g, ExpressionRenderContext.DIV_GLYPH, x + oc2.mBox.xOffset - wb, y + oc2.mBox.yOffset);
        }
      }

      // A fraction bar spans the whole box at the bar height when any factor went to the lower
      // row.
      if (lbc2 > 0) {
        double lh = erc.getBarOffset();
        g.draw(new Line2D.Double(x, y - lh, x + mBox.width, y - lh));
      }

    } else if (mType == SUM_NODE) {

      boolean fs = true;

      for (Expression oc2 : mOps) {
        if (!fs) {
          // Each sign sits 2 pixels left of its term, inside the 4-pixel gap updateBox reserved.
          erc.drawGlyph(g, oc2.mInverted ? ExpressionRenderContext.SUB_GLYPH : ExpressionRenderContext.ADD_GLYPH, x + oc2.mBox.xOffset - 2 - erc.getGlyphBox(oc2.mInverted ? ExpressionRenderContext.SUB_GLYPH : ExpressionRenderContext.ADD_GLYPH).width, y + oc2.mBox.yOffset);
        }
        else fs = false;
      }

    } else if (mType == INTER_NODE || mType == UNION_NODE || mType == INSET_NODE || mType == CMP_NODE || mType == ARROW_NODE || mType == OR_NODE) {

      int ch0 = getGlyph();
      cw = 0.0;
      cw2 = 2.0;
      if (mType == CMP_NODE) cw2 = 4.0;
      if (mType == ARROW_NODE) cw2 = 6.0;
      boolean pfs = true;

      ExpressionRenderBox eb2 = erc.getGlyphBox(ch0);

      for (Expression oc2 : mOps) {
        if (!pfs) {
          erc.drawGlyph(g, ch0, x + cw + cw2, y);
          // Each operator has a gap of cw2 on both sides: 2 units, 4 for a CMP_NODE, 6 for an ARROW_NODE.
          cw += 2 * cw2 + eb2.width;
        }
        else pfs = false;
        cw += oc2.mBox.width;
      }

    } else if (mType == AND_NODE) {

      // A vertical bracket spans the whole box, with 2-pixel ticks at top and bottom.
      ol = x;
      ou = y - mBox.ascent;
      od = y + mBox.descent;
      g.draw(new Line2D.Double(ol, ou, ol, od));
      g.draw(new Line2D.Double(ol, ou, ol + 2, ou));
      g.draw(new Line2D.Double(ol, od, ol + 2, od));
    }

    else if (mType == CASE_NODE) {

      int uc = mOps.size()/2;
      int cm = getGlyph('m');
      int ci = getGlyph('i');
      int cf = getGlyph('f');

      double mc = erc.getGlyphBox(cm).width;
      double ic = erc.getGlyphBox(ci).width;
      double fc = erc.getGlyphBox(cf).width;

      for (int i = 0 ; i < uc; i ++) {
        Expression oc2 = mOps.get(2 * i + 1);
        // Starts "if" one 'i' and 'f' plus one 'm' width before the condition, leaving the last
        // 'm' width as a gap before it.
        ol = x + oc2.mBox.xOffset - mc - ic - fc;
        od = y + oc2.mBox.yOffset;
        erc.drawGlyph(g, ci, ol, od);
        ol += ic;
        erc.drawGlyph(g, cf, ol, od);
        ol += fc;
      }

      // A brace from the baseline at x: two strokes bend out to the top and bottom of the box.
      Path2D path = new Path2D.Double();
      path.moveTo(x, y);
      path.lineTo(x + 2.0, y - 2.0);
      path.lineTo(x + 2.0, y - mBox.ascent + 2.0);
      path.lineTo(x + 4.0, y - mBox.ascent);
      path.moveTo(x, y);
      path.lineTo(x + 2.0, y + 2.0);
      path.lineTo(x + 2.0, y + mBox.descent - 2.0);
      path.lineTo(x + 4.0, y + mBox.descent);
      g.draw(path);

    }

    if (mOps != null) {
      for (Expression oc2 : mOps) {
        oc2.render(g, erc, x + oc2.mBox.xOffset, y + oc2.mBox.yOffset);
      }
    }
  }

  /**
   * Text used for drawing, cursor positions and edit round-trips: digits for integers, decimals
   * for reals, and only the subscript for variables (the letter is drawn separately); other nodes
   * give null.
   */
  private String toDisplayString(boolean shortForm) {
    if (mType == INTEGER_NODE) {
      return Long.toString(mIntValue);
    }
    if (mType == REAL_NODE) {
      if (mBigDecimalValue != null) {
        if (shortForm) {
          // The short form truncates to 5 decimals, e.g. 3.14159265 becomes "3.14159...".
          BigDecimal bd2 = mBigDecimalValue.setScale(5, RoundingMode.DOWN);
          return bd2.toString() + "...";
        }
        String s = mBigDecimalValue.toString();
        // VARIANT_REAL_FINALDOT always shows a decimal point, even on a whole number such as "4.".
        if (mVariant == VARIANT_REAL_FINALDOT && s.indexOf('.') < 0) {
          s = s + ".";
        }
        return s;
      }
      double dv = mRealValue;
      dv = Math.abs(dv);
      long shift = 1;
      // Finds the fewest decimals, 0 to 11, whose rounded value lies within 1e-14 of the double.
      // Example 0.05: at two decimals the digits are "5", padded to "005" and split into "0.05". A
      // value that no count fits falls back to Double.toString.
      for (int i = 0; i < 12; i ++, shift *= 10) {
        double da = Math.floor(0.5 + dv * (double)(shift));
        double db = da / (double)(shift);
        if (Math.abs(db - dv) < 1e-14) {
          String s = Long.toString((long)da);
          if (i == 0) {
            if (mRealValue < 0.0) s = "-" + s;
            // The trailing dot is added only for whole numbers in this double path.
            if (mVariant == VARIANT_REAL_FINALDOT) s = s + ".";
            return s;
          }
          else {
            int jma = s.length();
            while (jma - i <= 0) {
              s = "0" + s;
              jma ++;
            }
            String sb = s.substring(0, jma - i) + "." + s.substring(jma - i);
            if (mRealValue < 0.0) sb = "-" + sb;
            return sb;
          }
        }
      }
      return Double.toString(mRealValue);
    }
    if (mType == VARIABLE_NODE) {
      return Integer.toString(mCharIndex);
    }
    return null;
  }

  private static int getGlyph(char ch) {
    // Any character not listed, like '?', maps to BOX1_GLYPH. Letters map to two contiguous glyph
    // runs.
    if (ch == '?') return ExpressionRenderContext.BOX1_GLYPH;
    if (ch == '!') return ExpressionRenderContext.BOX2_GLYPH;
    if (ch == '$') return ExpressionRenderContext.ELL_GLYPH;
    if (ch >= 'a' && ch <= 'z') return ExpressionRenderContext.FIRST_LETTER_GLYPH + (ch - 'a');
    if (ch >= 'A' && ch <= 'Z') return ExpressionRenderContext.FIRST_CAP_LETTER_GLYPH + (ch - 'A');
    return ExpressionRenderContext.BOX1_GLYPH;
  }

  /**
   * The operator glyph for n-ary nodes, chosen from the type and, for arrows and comparisons, the
   * variant.
   */
  private int getGlyph() {
    // Types and variants not matched below keep BOX1_GLYPH.
    int gsym = ExpressionRenderContext.BOX1_GLYPH;
    if (mType == ARROW_NODE) {
      switch (mVariant) {
        case VARIANT_ARROW_LR:
          gsym = ExpressionRenderContext.LRARR_GLYPH;break;
        case VARIANT_ARROW_L:
          gsym = ExpressionRenderContext.LARR_GLYPH;break;
        case VARIANT_ARROW_R:
          gsym = ExpressionRenderContext.RARR_GLYPH;break;
      }
    }
    if (mType == CMP_NODE) {
      switch (mVariant) {
        case VARIANT_CMP_EQ:
          gsym = ExpressionRenderContext.EQ_GLYPH;break;
        case VARIANT_CMP_NE:
          gsym = ExpressionRenderContext.NE_GLYPH;break;
        case VARIANT_CMP_LT:
          gsym = ExpressionRenderContext.LT_GLYPH;break;
        case VARIANT_CMP_GT:
          gsym = ExpressionRenderContext.GT_GLYPH;break;
        case VARIANT_CMP_LE:
          gsym = ExpressionRenderContext.LE_GLYPH;break;
        case VARIANT_CMP_GE:
          gsym = ExpressionRenderContext.GE_GLYPH;break;
        case VARIANT_CMP_ANY:
          gsym = ExpressionRenderContext.ANYCMP_GLYPH;break;
      }
    }
    if (mType == OR_NODE) {
      gsym = ExpressionRenderContext.OR_GLYPH;
    }
    if (mType == AND_NODE) {
      gsym = ExpressionRenderContext.AND_GLYPH;
    }
    if (mType == INSET_NODE) {
      gsym = ExpressionRenderContext.INSET_GLYPH;
    }
    if (mType == UNION_NODE) {
      gsym = ExpressionRenderContext.UNION_GLYPH;
    }
    if (mType == INTER_NODE) {
      gsym = ExpressionRenderContext.INTER_GLYPH;
    }
    return gsym;
  }

}
