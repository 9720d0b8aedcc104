package galrozo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Node of an expression tree. mType selects the kind (1 integer, 2 real, 4 variable, 5 boolean, 7
 * interval, 8 power, 9 root, 10 opposite, 11 product, 12 sum, 13 intersection, 14 union, 15
 * membership, 16 comparison, 17 and, 18 or, 19 value/condition pairs). The cached value fields are
 * filled by updateValues.
 */
public class Expression implements Cloneable {
  private int mType = 0;
  /**
   * Holds an integer's value, a boolean result as 0 or 1, and an infinite real's sign.
   */
  private long mIntValue;
  private double mRealValue;
  private char mCharValue;
  /**
   * Negative means no index. Variables with an index are rejected as user input.
   */
  private int mCharIndex;
  private BigDecimal mBigDecimalValue;
  private Rational mRationalValue;
  /**
   * Marks a product factor that divides and a sum term that is subtracted.
   */
  private boolean mInverted;
  private int mVariant;
  private ArrayList<Expression> mOps;


  public String toMathMLPresentation() {
    Expression expr0;

    switch (mType) {
      case 0:
        return null;

      // Integer
      case 1:
        return "<mn>" + mIntValue + "</mn>";

      // Real
      case 2:
        if (mVariant == 1) {
          // Negative mIntValue prints a minus. Zero or positive prints a plus.
          return "<mrow><mo>" + (mIntValue < 0 ? "-" : "+") + "</mo><infinity/></mrow>";
        }
        // Decimal text is preferred over the double when present.
        if (mBigDecimalValue != null) {
          return "<mi>" + mBigDecimalValue.toString() + "</mi>";
        } else {
          return "<mi>" + mRealValue + "</mi>";
        }

      // Variable
      case 4:
        return "<mi mathvariant='italic'>" + mCharValue + "</mi>";

      case 3:
      case 5:
      case 6:
        expr0 = mOps.get(0);
        return "<mrow><mo>(</mo>" + expr0.toMathMLPresentation() + "<mo>)</mo></mrow>";
    }
    return null;
  }

  /**
   * Recomputes the real, rational and decimal values bottom-up. NaN or null marks a form that is
   * unavailable, and once a product or sum loses a form, that form stays lost for the node.
   */
  public void updateValues(VariableValues vals) {
    int i;
    Expression expr0;
    Expression expr1;
    long exp;

    // Operands go first so every case below reads their current values.
    if (mOps != null) {
      for (i = 0; i < mOps.size(); i++) {
        mOps.get(i).updateValues(vals);
      }
    }

    switch (mType) {
      // Product
      case 11:
        mRealValue = 1;
        // mul and div are called only for their effect on mRationalValue, so it must start as a
        // new Rational rather than an operand's object.
        mRationalValue = new Rational(1, 1);
        mBigDecimalValue = new BigDecimal(1).setScale(1);
        for (i = 0; i < mOps.size(); i++) {
          expr1 = mOps.get(i);
          if (!Double.isNaN(mRealValue)) {
            if (Double.isNaN(expr1.mRealValue)) {
              mRealValue = Double.NaN;
            } else if (expr1.mInverted) {
              // Divisors within 1e-18 of zero count as zero for the real and decimal forms. The
              // rational form is still tried, and the infinity check below catches it.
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
            // An infinite rational voids the other two forms, so all agree the product is
            // undefined.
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
                  // Dividing with a rounding mode keeps the dividend's scale, so the quotient has
                  // as many decimals as the running product already has. Example: 1.0 (scale 1)
                  // times integer 1 (scale 15) gives scale 16, and dividing by 3 then gives
                  // 0.3333333333333333. If the inverted 3 came first, 1.0/3 would give 0.3.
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
        if (mBigDecimalValue != null) {
          mBigDecimalValue = mBigDecimalValue.stripTrailingZeros();
        }
        break;

      // Integer
      case 1:
        mRealValue = (double) mIntValue;
        mRationalValue = new Rational(mIntValue, 1);
        // Scale 15 gives quotients in products built from integers fifteen or more decimals.
        mBigDecimalValue = new BigDecimal(mIntValue).setScale(15);
        break;
      // Real
      case 2:
        // Variants 1 (infinity) and 4 (NaN) have no numeric value.
        if ((mVariant == 1) || (mVariant == 4)) {
          mRealValue = Double.NaN;
          mBigDecimalValue = null;
        }
        if (mBigDecimalValue != null) {
          mRealValue = mBigDecimalValue.doubleValue();
        }
        // A real never gets a rational value, even when it is whole.
        mRationalValue = null;
        break;
      case 3:
        // Takes operand 0's values as they are. The rational object is shared, not copied.
        mRationalValue = mOps.get(0).mRationalValue;
        mRealValue = mOps.get(0).mRealValue;
        mBigDecimalValue = mOps.get(0).mBigDecimalValue;
        break;
      // Sum
      case 12:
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
      case 5:
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        break;
      // Variable
      case 4:
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        // With no value table, or no entry for this letter, the variable stays without a value. An
        // entry is re-evaluated against the same table on each call.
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
      case 9:
        expr0 = mOps.get(0);
        expr1 = mOps.get(1);
        // Only a real value is kept. Math.pow returns NaN for a negative base with a non-integer
        // exponent, so the cube root of -8 is NaN.
        mRealValue = Math.pow(expr0.mRealValue, 1 / expr1.mRealValue);
        mRationalValue = null;
        mBigDecimalValue = null;
        break;
      // Power
      case 8:
        expr0 = mOps.get(0);
        expr1 = mOps.get(1);
        mRealValue = expr0.mRealValue;
        double exp1 = expr1.mRealValue;
        // A base and exponent both within 1e-8 of zero count as 0^0.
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
          // Stays at this tiny positive value for a zero base, so the < 60 test below still
          // passes.
          double magnitude = Double.MIN_VALUE;

          if (!coef0Zero) {
            // The result's order of magnitude is exp * log10(base). For example, 10^150 gives 150,
            // which is above the cap of 100, so no value is computed.
            magnitude = exp1 * Math.log10(mRealValue);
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

            // The exact path needs an integer exponent of at most 100 in size and a result below
            // 10^60. For example, 3^4 gives 81 after four multiplications.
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
              if (expr0.mBigDecimalValue != null) {
                mBigDecimalValue = new BigDecimal(1);
                if (exp >= 0) {
                  for (i = 0; i < exp; i++) {
                    mBigDecimalValue =
                            mBigDecimalValue.multiply(expr0.mBigDecimalValue);
                  }
                } else {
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
      case 10:
        expr0 = mOps.get(0);
        mRealValue = -expr0.mRealValue;
        mRationalValue = null;
        if (expr0.mRationalValue != null) {
          // A new Rational, so the child's object is not shared with this node.
          mRationalValue = new Rational(-expr0.mRationalValue.numerator(),
                  expr0.mRationalValue.denominator());
        }
        mBigDecimalValue = null;
        if (expr0.mBigDecimalValue != null) {
          mBigDecimalValue = expr0.mBigDecimalValue.negate();
        }
        break;

      // Membership of a value in a set
      case 15:
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        mIntValue = 0;
        // Only the first operand's real value is tested against the set. The boolean result goes
        // to mIntValue.
        if (mOps.get(1).contains(mOps.get(0).getRealValue())) {
          mIntValue = 1;
        }
        break;

      case 6:
        expr0 = mOps.get(0);
        mRealValue = expr0.mRealValue;
        mRationalValue = expr0.mRationalValue;
        mBigDecimalValue = expr0.mBigDecimalValue;
        break;

      // And
      case 17:
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        int andOpsSize = mOps.size();
        // An empty And is true. The loop stops at the first false operand.
        mIntValue = 1;
        for (i = 0; i < andOpsSize; i++) {
          if (mOps.get(i).mIntValue == 0) {
            mIntValue = 0;
            break;
          }
        }
        break;

      // Or
      case 18:
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        int orOpsSize = mOps.size();
        // An empty Or is false. The loop stops at the first true operand.
        mIntValue = 0;
        for (i = 0; i < orOpsSize; i++) {
          if (mOps.get(i).mIntValue != 0) {
            mIntValue = 1;
            break;
          }
        }
        break;

      // Comparison
      case 16:
        int cmp;

        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        mIntValue = 0;

        expr0 = mOps.get(0);
        expr1 = mOps.get(1);

        // Exact rational comparison is preferred. An infinite rational on either side leaves the
        // result false.
        if ((expr0.mRationalValue != null) && (expr1.mRationalValue != null)) {
          if (expr0.mRationalValue.isInfinite() || expr1.mRationalValue.isInfinite()) {
            break;
          }
          cmp = Rational.cmp(expr0.mRationalValue, expr1.mRationalValue);
        } else {
          if ((expr0.mBigDecimalValue != null) && (expr1.mBigDecimalValue != null)) {
            // Rounding the difference to 12 decimals makes values closer than 5e-13 compare equal.
            // With HALF_DOWN, a difference of exactly 5e-13 also rounds to 0.
            cmp = expr0.mBigDecimalValue.subtract(expr1.mBigDecimalValue)
                    .setScale(12, RoundingMode.HALF_DOWN).signum();
          } else {
            cmp = Utils.sign(expr0.mRealValue - expr1.mRealValue);
          }
        }

        if (Utils.getCmpValue(mVariant, cmp)) {
          mIntValue = 1;
        }
        break;

      // Operands come in (value, condition) pairs; the first pair whose
      // condition holds gives the value.
      case 19:
        mRealValue = Double.NaN;
        mRationalValue = null;
        mBigDecimalValue = null;
        // A trailing operand without a condition is ignored. If no condition holds, the values
        // stay NaN or null and mIntValue keeps its previous contents.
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
   * Positive mIntValue gives 1. Zero or negative gives -1.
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

  public long getIntegerValue() {
    // Returns the rational's numerator when one exists, so this is the integer value only when
    // isInteger holds.
    return mRationalValue == null ? mIntValue : mRationalValue.numerator();
  }

  public char getVariable() {
    return mCharValue;
  }

  public boolean isIntegerNode() {
    return (mType == 1);
  }

  public boolean isIntegerNode(long i) {
    if (mType != 1) {
      return false;
    }
    return (mIntValue == i);
  }

  public boolean isBooleanNode() {
    return (mType == 5);
  }

  public boolean isBooleanNode(boolean b) {
    if (mType != 5) {
      return false;
    }
    return (mIntValue != 0) == b;
  }

  public boolean getBooleanValue() {
    return (mIntValue != 0);
  }

  public Expression isOpposite() {
    if (mType != 10) {
      return null;
    }
    return mOps.get(0);
  }

  /**
   * Matches 1 times an inverted factor, that is 1/x, and returns that factor, still marked
   * inverted.
   */
  public Expression isInverse() {
    if (mType != 11) {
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


  public boolean contains(double x) {
    // Interval
    if (mType == 7) {
      int val0, val1;

      switch (mVariant) {
        // Empty
        case 0:
          return false;

        // Single point
        case 1:
          return (Utils.sign(x - mOps.get(0).getRealValue()) == 0);

        default:
          val0 = Utils.sign(x - mOps.get(0).getRealValue());
          // An infinite bound is satisfied by every x, whatever its sign, so it leaves that side
          // unbounded.
          if (mOps.get(0).isInfinite()) {
            val0 = 1;
          }
          val1 = Utils.sign(x - mOps.get(1).getRealValue());
          if (mOps.get(1).isInfinite()) {
            val1 = -1;
          }

          switch (mVariant) {
            // Closed at both ends: [ X, Y ]
            case 2:
              return (val0 >= 0) && (val1 <= 0);

            // Closed on lower bound, open on upper bound: [ X, Y )
            case 3:
              return (val0 >= 0) && (val1 < 0);

            // Open on lower bound, closed on upper bound: ( X, Y ]
            case 4:
              return (val0 > 0) && (val1 <= 0);

            // Open at both ends: ( X, Y )
            case 5:
              return (val0 > 0) && (val1 < 0);

            default:
              return false;
          }
      }
    } else if (mType == 14) {
      // Union
      int i;
      // An empty union contains no x.
      for (i = 0; i < mOps.size(); i++) {
        if (mOps.get(i).contains(x)) {
          return true;
        }
      }
      return false;
    } else if (mType == 13) {
      // Intersection
      int i;
      // An empty intersection contains every x.
      for (i = 0; i < mOps.size(); i++) {
        if (!mOps.get(i).contains(x)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public boolean isValidUserInput(int pos) {
    // Recurse to valid check
    if (mOps != null)
      for (int i = 0; i < mOps.size(); i++)
        if (!mOps.get(i).isValidUserInput(pos))
          return false;

    // Variables must be lowercase letters
    if (mType == 4)
      if ((mCharValue < 'a') || (mCharValue > 'z'))
        return false;

    // Variables must not carry an index
    if (mType == 4)
      if (mCharIndex >= 0)
        return false;


    // No 0^0
    if (mType == 8 && (mOps.get(0).reducesToZero() && mOps.get(1).reducesToZero()))
      return false;

    // No division by zero
    if (mType == 11 && (mOps.size() == 2 && (mOps.get(1).mInverted && (mOps.get(1).reducesToZero())))) {
      // Division by zero is detected only in two-factor products.
      return false;
    }

    return true;
  }

  public boolean isRealNode() {
    return (mType == 2);
  }

  public boolean isInfinite() {
    return ((mType == 2) && (mVariant == 1));
  }

  public boolean isNaN() {
    return ((mType == 2) && (mVariant == 4));
  }

  public boolean isVariableNode() {
    return (mType == 4);
  }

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

  public IntPolynomial isIntPolynomial() {
    int i;
    char var = this.getSingleVariable();

    // A zero char means there is no single variable to build on.
    if (var == 0) {
      return null;
    }

    MVRPolynomial mvr = this.isMVRPolynomial();
    if (mvr == null) {
      return null;
    }

    int degree = mvr.getDegree(var);
    // Degrees above 10 are refused, as in isRealPolynomial.
    if (degree > 10) {
      return null;
    }

    IntPolynomial poly = new IntPolynomial();
    for (i = 0; i <= degree; i++) {
      Rational rat = mvr.getCoef(new MVKey(var, i));
      // A single non-integer coefficient rejects the whole polynomial.
      if (!rat.isInteger()) {
        return null;
      }
      poly.setCoef(i, rat.numerator());
    }

    return poly;
  }

  public boolean isRealPolynomial(RealPolynomial poly) {
    int i;
    Expression expr0;
    Expression expr1;
    long pow;
    RealPolynomial tmpPoly;

    if (!this.hasType(1)) {
      return false;
    }

    // A subtree without variables is evaluated with no variable values and becomes a constant. The
    // decimal form is preferred because new BigDecimal(double) takes the exact binary expansion,
    // so 0.1 becomes 0.1000000000000000055511151231257827...
    if (this.getAllVariables() == 0) {
      this.updateValues(null);
      if (mBigDecimalValue != null) {
        poly.setToConstant(mBigDecimalValue);
      } else {
        poly.setToConstant(new BigDecimal(mRealValue));
      }
      return true;
    }

    switch (mType) {
      case 4:
        poly.setToMonomial(1, 1);
        return true;

      case 8:
        poly.setToConstant(1);
        tmpPoly = new RealPolynomial();
        if (!mOps.get(0).isRealPolynomial(tmpPoly)) {
          return false;
        }

        if (!mOps.get(1).isInteger()) {
          return false;
        }
        pow = mOps.get(1).getIntegerValue();

        // Caps the degree at 10. (x^2+1)^5 is accepted, but ^6 (degree 12) is refused. pow 0 gives
        // the constant 1.
        if (pow < 0 || (tmpPoly.getDegree() * pow) > 10) {
          return false;
        }

        for (i = 0; i < pow; i++) {
          poly.mul(tmpPoly);
        }
        return true;

      case 11:
        poly.setToConstant(1);
        // tmpPoly is reused for every factor. This works because each successful call sets the
        // polynomial it is given from scratch.
        tmpPoly = new RealPolynomial();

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

          // Checked before multiplying, so the product never exceeds degree 10.
          if ((poly.getDegree() + tmpPoly.getDegree()) > 10) {
            // Degree too high.
            return false;
          }

          poly.mul(tmpPoly);
        }
        return true;

      case 12:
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

      case 10:
        expr0 = mOps.get(0);
        if (!expr0.isRealPolynomial(poly)) {
          return false;
        }
        poly.negate();
        return true;

      case 6:
        expr0 = mOps.get(0);
        return expr0.isRealPolynomial(poly);

    }
    return false;
  }

}
