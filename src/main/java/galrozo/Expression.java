package galrozo;
import java.awt.image.BufferedImage;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * equation tree node
 */
public class Expression implements Cloneable {

  /**
   * One entry of mOffsets, indexed by the *_OFFSET constants; defined tells whether x and y hold a
   * value yet.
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

  public static final int NATURAL_INT_DOMAIN = 0;
  public static final int RELATIVE_INT_DOMAIN = 1;
  public static final int RATIONAL_DOMAIN = 2;
  public static final int FULL_DOMAIN = 3;

  /**
   * Type bits combine as a mask; ALL_TYPE_BITS is the OR of the three.
   */
  public static final int NUMBER_TYPE_BIT = 0x1;
  public static final int BOOLEAN_TYPE_BIT = 0x2;
  public static final int SET_TYPE_BIT = 0x4;
  public static final int ALL_TYPE_BITS = 0x7;

  /**
   * Variant values are read according to mType, so one number means different things: 0 is a
   * normal real, fraction division, the empty set, equality or a two-way arrow.
   */
  public static final int VARIANT_REAL_NORMAL = 0;
  public static final int VARIANT_REAL_INFINITY = 1;
  public static final int VARIANT_REAL_APPROX = 2;
  public static final int VARIANT_REAL_FINALDOT = 3;
  public static final int VARIANT_REAL_NAN = 4;

  public static final int VARIANT_DIV_FRACTION = 0; // default
  public static final int VARIANT_DIV_INT = 1; // enforce int division

  public static final int VARIANT_SUBSET_EMPTY = 0;
  public static final int VARIANT_SUBSET_SINGLETON = 1;
  public static final int VARIANT_SUBSET_CC_INTERVAL = 2;
  public static final int VARIANT_SUBSET_CO_INTERVAL = 3;
  public static final int VARIANT_SUBSET_OC_INTERVAL = 4;
  public static final int VARIANT_SUBSET_OO_INTERVAL = 5;

  public static final int VARIANT_CMP_EQ = 0;
  public static final int VARIANT_CMP_NE = 1;
  public static final int VARIANT_CMP_LT = 2;
  public static final int VARIANT_CMP_GT = 3;
  public static final int VARIANT_CMP_LE = 4;
  public static final int VARIANT_CMP_GE = 5;
  public static final int VARIANT_CMP_ANY = 6;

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
   * Length of mOffsets; it must stay one past the highest index above.
   */
  public static final int NB_OFFSETS = 7;

  public static final int BITMAP_PADDING = 2*3;

  private static final int OP_SPACING = 2;
  private static final int BAR_SPACING = 4;
  private static final int ROOT_SPACING = 4;
  private static final int ROOT_SLOPE = 4;
  private static final int VAR_INDEX_SPACING = 3;
  private static final int CMP_SPACING = 4;
  private static final int ARROW_SPACING = 6;
  private static final int CASE_SPACING = 6;

  private int mType;
  private long mIntValue;
  private double mRealValue;
  private char mCharValue;
  private int mCharIndex;
  private BigDecimal mBigDecimalValue;
  private Rational mRationalValue;
  private double mPickingDistance;

  /**
   * reset to 0 upon clone()
   */
  public int mBits;
  public long mTimestamp;
  private boolean mInverted;
  private int mVariant;
  private ArrayList<Expression> mOps;
  private ExpressionRenderBox mBox;
  private BufferedImage mBitmap;
  private DisplayOffset[] mOffsets;
  public int mTrackingIndex;
  private int mCursorIndex;

  private int mAllowedTypes;
  private int mGraphVariables;
  private int mGraphColor;

  public Expression() {
    clear();
    mBits = 0;
    mTimestamp = 0;
    mInverted = false;
  }

  /**
   * Deep-copies each operand. Unlike binary it neither clears the operands' inverted flags nor
   * canonicalizes, and mVariant stays 0. Null ops gives a node without children.
   */
  public Expression(int type, ArrayList<Expression> ops) {
    clear();
    mType = type;
    if (ops != null) {
      int layers = ops.size();
      mOps = new ArrayList<Expression>();
      mOps.ensureCapacity(layers);
      for (int i = 0; i < layers; i++)
        mOps.add((Expression) ops.get(i).clone());
    }
  }

  @Override
  public Expression clone() {
    try {
      // super.clone copies every field, including the mOps reference; setTo then replaces that
      // list with deep copies, so a clone never shares child nodes with the original.
      Expression temp = (Expression)(super.clone());
      // Bits and timestamp are per-instance marks and start at zero on every copy.
      temp.mBits = 0;
      temp.mTimestamp = 0;
      temp.setTo(this);
      return temp;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError();
    }
  }

  public void setTo(Expression e) {
    // Copying a node onto itself would clear mOps in setToNoOps before reading it and lose the
    // children, hence the early return; a null source leaves this node unchanged.
    if (e == this || e == null)
      return;
    setToNoOps(e);
    if (e.mOps != null) {
      mOps = new ArrayList<Expression>();
      mOps.ensureCapacity(e.mOps.size());
      for (Expression expr : e.mOps)
        mOps.add((Expression) expr.clone());
    }
  }

  /**
   * Copies the node's own data but sets mOps to null for setTo to refill. Cached rendering
   * (bitmap, box, offsets) is dropped, not shared, because it belongs to one instance.
   */
  private void setToNoOps(Expression e) {
    mType = e.mType;
    mIntValue = e.mIntValue;
    mCharValue = e.mCharValue;
    mRealValue = e.mRealValue;
    mBitmap = null; // clear cache
    mBox = null;
    mOffsets = null;
    mInverted = e.mInverted;
    mVariant = e.mVariant;
    // BigDecimal is immutable, so sharing the reference is enough; the Rational is rebuilt from
    // numerator and denominator instead.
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

  private void clear() {
    // mRealValue NaN marks no numeric value, and -1 in mCharIndex or mCursorIndex means unset.
    // mVariant and mInverted are not reset here.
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

  private static Expression binary(int type, int variant,
                                   Expression a, Expression b) {
    // Either operand null yields null, so every factory built on this passes null through.
    if (a == null || b == null)
      return null;
    Expression temp = new Expression();
    temp.mType = type;
    temp.mVariant = variant;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add((Expression) a.clone());
    temp.mOps.add((Expression) b.clone());
    // The operands are clones, so clearing the inverted flag leaves the caller's nodes alone; a
    // term that was subtracted or divided elsewhere enters here as a plain operand.
    temp.mOps.get(0).setInverted(false);
    temp.mOps.get(1).setInverted(false);
    temp.canonicalize();
    return temp;
  }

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

  public static Expression sub(Expression a, Expression b) {
    Expression temp = new Expression();
    temp.mType = SUM_NODE;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add((Expression) a.clone());
    temp.mOps.add((Expression) b.clone());
    temp.mOps.get(0).setInverted(false);
    // Subtraction is a SUM node whose second term carries the inverted flag, which toString prints
    // as "-". Unlike binary there is no null check: a null operand throws NullPointerException at
    // clone().
    temp.mOps.get(1).setInverted(true);
    temp.canonicalize();
    return temp;
  }

  public static Expression mul(Expression a, Expression b) {
    return binary(Expression.PRODUCT_NODE, a, b);
  }

  public static Expression div(Expression a, Expression b) {
    Expression temp = new Expression();
    temp.mType = PRODUCT_NODE;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add((Expression) a.clone());
    temp.mOps.add((Expression) b.clone());
    temp.mOps.get(0).setInverted(false);
    // Division likewise is a PRODUCT node with the second factor inverted, printed as "/" or,
    // under VARIANT_DIV_INT, ":".
    temp.mOps.get(1).setInverted(true);
    temp.canonicalize();
    return temp;
  }

  public static Expression inv(Expression a) {
    return div(Expression.integer(1), a);
  }

  public static Expression pow(Expression a, Expression b) {
    return binary(Expression.POWER_NODE, a, b);
  }

  public static Expression root(Expression a, long root) {
    return binary(Expression.ROOT_NODE, a, Expression.integer(root));
  }

  /**
   * Unlike the other builders, the parenthesis node is not passed through canonicalize.
   */
  public static Expression par(Expression a) {
    Expression temp = new Expression();
    temp.mType = PAREN_NODE;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add((Expression) a.clone());
    temp.mOps.get(0).setInverted(false);
    return temp;
  }

  public static Expression neg(Expression a) {
    Expression temp = new Expression();
    temp.mType = NEGATE_NODE;
    temp.mOps = new ArrayList<Expression>();
    temp.mOps.add((Expression) a.clone());
    temp.mOps.get(0).setInverted(false);
    temp.canonicalize();
    return temp;
  }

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
    temp.mOps.add((Expression) a.clone());
    temp.mOps.get(0).setInverted(false);
    temp.canonicalize();
    return temp;
  }

  public static Expression condition(Expression a, Expression b) {
    // Without a condition the expression alone is returned as a copy; otherwise a CASE node is
    // built with variant value 0.
    if (b == null)
      return a.clone();
    else return Expression.binary(CASE_NODE, VARIANT_CMP_EQ, a, b);
  }

  /**
   * Returns null when no negation is built: for null input, set membership and every node type
   * other than booleans, AND/OR and comparisons.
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
      return new Expression((e.mType == OR_NODE ? AND_NODE : OR_NODE), a);
    } else if (e.mType == CMP_NODE) {
      // Only the comparison variant changes; the operands stay as they are.
      Expression temp = (Expression) e.clone();
      temp.mVariant = Utils.notCMPVariant(e.mVariant);
      return temp;
    } else if (e.mType == INSET_NODE) {
      return null;
    } else return null;
  }

  /**
   * Integer nodes keep the long, double and Rational forms in step: integer(3) holds 3, 3.0 and
   * 3/1.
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
   * The sign lives in mIntValue as +1 or -1, the real value is NaN and the variant marks it
   * infinite. A sign of zero or less gives minus infinity.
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

  /**
   * NaN is marked by its variant, with mIntValue 0; toString prints "&U".
   */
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
   * toString prints the kept BigDecimal rather than the double. finalDot selects
   * VARIANT_REAL_APPROX, not VARIANT_REAL_FINALDOT.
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
   * NaN and infinite fractions map to their special nodes, an integral value to an INTEGER node,
   * anything else to a PRODUCT of numerator and inverted denominator; rational(1, 2) builds 1
   * divided by 2.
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

  public static Expression rational(Rational f) {
    // An infinite Rational gives an EMPTY node here, not an infinity node as in rational(long,
    // long).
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

  /**
   * A subscript of -1 means none; toString appends "_" and the subscript only when it is 0 or
   * more, so variable('x', 2) prints "x_2".
   */
  public static Expression variable(char c, int subscript) {
    Expression temp = new Expression();
    temp.mType = VARIABLE_NODE;
    temp.mCharValue = c;
    temp.mCharIndex = subscript;
    return temp;
  }

  public static Expression parse(String s) {
    int len = s.length();
    // The empty string yields null without reading.
    if (len == 0)
      return null;
    char[] chars = new char[len];
    s.getChars(0, len, chars, 0);
    return parse(new CharArrayReader(chars));
  }

  /**
   * Returns null on a read error, a parse failure or a failed semantic check; the tree is
   * canonicalized only after checkSemantics passes.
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
      // Intervals mark open ends with reversed brackets: closed-open from a to b prints "&[a,b&["
      // and fully open prints "&]a,b&[".
      if (mVariant == VARIANT_SUBSET_EMPTY) {
        result += "&0";
      } else if (mVariant == VARIANT_SUBSET_SINGLETON) {
        result += "&{" + mOps.get(0).toString() + "&}";
      } else {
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
    case Expression.PRODUCT_NODE:
      result += "[";
      for (int i = 0; i < mOps.size(); i++) {
        Expression term = mOps.get(i);
        // The first term's inverted flag is never printed, only the operator in front of later
        // terms.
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
      // N-ary nodes print each operand in brackets joined by the operator code; an AND of p, q and
      // r prints "[p]&A[q]&A[r]".
      String dual = "???";
      if (mType == UNION_NODE) dual = "&|";
      if (mType == INTER_NODE) dual = "&&";
      if (mType == AND_NODE) dual = "&A";
      if (mType == OR_NODE) dual = "&O";
      if (mType == CASE_NODE) dual = "&C";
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

  public String toMathMLContent() {
    String result = null;

    switch (mType) {
    case Expression.EMPTY_NODE:
    case Expression.INTEGER_NODE:
    case Expression.REAL_NODE:
    case Expression.ROOTOF_NODE:
    case Expression.VARIABLE_NODE:
    case Expression.BOOLEAN_NODE:
    case Expression.PAREN_NODE:
    case Expression.SUBSET_NODE:
    case Expression.POWER_NODE:
    case Expression.ROOT_NODE:
    case Expression.NEGATE_NODE:
    case Expression.PRODUCT_NODE:
    case Expression.SUM_NODE:
    case Expression.INTER_NODE:
    case Expression.UNION_NODE:
    case Expression.INSET_NODE:
    case Expression.CMP_NODE:
    case Expression.AND_NODE:
    case Expression.OR_NODE:
    case Expression.ARROW_NODE:
      break;
    default:
      break;
    }

    return result;
  }

}
