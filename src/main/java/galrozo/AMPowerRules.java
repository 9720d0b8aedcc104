/*
 * Rewrite rules for powers, roots and their exponents on the Expression tree. Each AMRule subclass
 * pairs check, which tests the node's shape and returns NO_MATCH or MATCH_NOARG, with apply, which
 * reruns check first and returns null on NO_MATCH or else builds and returns a new expression. The
 * AMCompositeRule subclasses group two or more of these rules under one description expression,
 * which AMRule parses from the given string. Several checks call updateValues(null) on an exponent
 * before asking isRational or reading its rational value.
 */
package galrozo;

import java.util.ArrayList;

/**
 * Serves only as a container for static nested rule classes and holds no state of its own.
 */
public class AMPowerRules {

  /**
   * A^[-n]  &lt;=&gt;  1/A^n
   */
  public static class RemoveInsertNegPower extends AMCompositeRule {
    /**
     * Groups the negative-power rules, removal first and insertion second, under one parsed
     * description.
     */
    public RemoveInsertNegPower() {
      super();
      setDescriptionExpression("A^[-n] &= 1/A^n");
      add(new RemoveNegPower());
      add(new InsertNegPower());
    }
  }

  /**
   * 1/A^m  =&gt;  A^[-m]
   */
  public static class InsertNegPower extends AMRule {
    public String descriptionString() {
      return "1/A^m \u21d2 A^[-m]";
    }
    public Expression apply(Expression e) {
      // Runs check again so that a direct call on a non-matching expression returns null instead
      // of reaching getOp on the wrong shape.
      if (check(e) == NO_MATCH) return null;
      Expression invExp = e.getOp(1);
      // The sign is flipped on a new Rational built from the exponent's value, not on the value
      // object itself. Example: 1/x^3 is a product of 1 and an inverted x^3, the exponent 3
      // becomes -3, and the result is x^(-3).
      Rational rl = new Rational(invExp.getOp(1).getRationalValue());
      rl.negate();
      return Expression.pow(invExp.getOp(0),Expression.rational(rl));
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      // Operand 0 must be the integer 1, and operand 1 must be an inverted POWER_NODE.
      if (!e.hasNodeType(Expression.PRODUCT_NODE)) return NO_MATCH;
      if (!e.getOp(0).isIntegerNode(1)) return NO_MATCH;
      Expression invExp = e.getOp(1);
      if (!invExp.isInverted()) return NO_MATCH;
      if (!invExp.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * A^(-m)  =&gt;  1/A^m
   */
  public static class RemoveNegPower extends AMRule {
    public String descriptionString() {
      return "A^(-m) \u21d2 1/A^m";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      Expression invExp = e.getOp(0);
      Expression exp = e.getOp(1);
      // Example: x^(-2) reads -2, negates the new Rational to 2 and returns inv(x^2), that is
      // 1/x^2.
      Rational rl = new Rational(exp.getRationalValue());
      rl.negate();
      return Expression.inv(Expression.pow(invExp,Expression.rational(rl)));
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      Expression exp = e.getOp(1);
      // Refreshes the exponent's values so that isRational and getRationalValue below work on
      // current values.
      exp.updateValues(null);
      if (!exp.isRational()) return NO_MATCH;
      // Zero and positive exponents are rejected, so only a strictly negative rational exponent
      // matches; x^0 stays as it is.
      if (exp.getRationalValue().getSign() >= 0) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * (A^n)^m  &lt;=&gt;  A^[n*m]
   */
  public static class CombineExpandPowerOfPower extends AMCompositeRule {
    public CombineExpandPowerOfPower() {
      super();
      setDescriptionExpression("(A^n)^m &= A^[n*m]");
      add(new ExpandPowerOfPower());
      add(new CombinePowerOfPower());
    }
  }

  /**
   * A^(p*q)  =&gt;  (A^p)^q
   */
  public static class CombinePowerOfPower extends AMRule {
    public String descriptionString() {
      return "A^(p*q) \u21d2 (A^p)^q";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      Expression expA = e.getOp(0);
      // Works on a clone of the exponent because removeOp below changes the product it is called
      // on.
      Expression expB = e.getOp(1).clone();
      if (expB.hasNodeType(Expression.PAREN_NODE))
        expB = expB.getOp(0);
      // The first factor of the exponent becomes the inner power. Example: x^(2*y*z) gives inner
      // x^2, and after removeOp the outer exponent is a product holding y*z, so the result is
      // (x^2)^(y*z).
      Expression expC = expB.getOp(0);
      expA = Expression.pow(expA,expC);
      expB.removeOp(0);
      return Expression.pow(expA,expB);
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      Expression expr = e.getOp(1);
      // An exponent wrapped in a PAREN_NODE is unwrapped once, in both check and apply.
      if (expr.hasNodeType(Expression.PAREN_NODE))
        expr = expr.getOp(0);
       if (!expr.hasNodeType(Expression.PRODUCT_NODE)) return NO_MATCH;
      // A product whose second factor is inverted, as in a quotient, does not match.
      if (expr.getOp(1).isInverted()) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * (A^p)^q  =&gt;  A^(p*q)
   */
  public static class ExpandPowerOfPower extends AMRule {
    public String descriptionString() {
      return "(A^p)^q \u21d2 A^(p*q)";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      Expression expA = e.getOp(0);
      // A PAREN_NODE wrapper around the base is unwrapped once, matching check.
      if (expA.hasNodeType(Expression.PAREN_NODE))
        expA = expA.getOp(0);
      // After the optional unwrap, expA is the inner power: its exponent goes to expB and its base
      // to expA. Example: (x^2)^3 becomes x^(2*3), and the product 2*3 is not evaluated here.
      Expression expB = expA.getOp(1);
      expA = expA.getOp(0);
      expB = Expression.mul(expB,e.getOp(1));
      return Expression.pow(expA,expB);
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      Expression expr = e.getOp(0);
      if (expr.hasNodeType(Expression.PAREN_NODE))
        expr = expr.getOp(0);
      if (!expr.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * A^1  =&gt;  A
   */
  public static class RemovePowerOne extends AMRule {
    public String descriptionString() {
      return "A^1 \u21d2 A";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      Expression expr = e.getOp(0);
      // Returns a clone of the base rather than the base operand itself.
      return expr.clone();
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      Expression expr = e.getOp(1);
      if (!expr.isIntegerNode(1)) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * A  =&gt;  A^1
   */
  public static class InsertPowerOne extends AMRule {
    public String descriptionString() {
      return "A \u21d2 A^1";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      // Wraps e itself, not a clone, as the base of a new power with exponent 1.
      return Expression.pow(e,Expression.integer(1));
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      // Uses hasType, not hasNodeType, so any numerical expression matches.
      if (!e.hasType(Expression.NUMBER_TYPE_BIT)) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * A^[1/n]  &lt;=&gt;  A@n
   */
  public static class ConvertRootPower extends AMCompositeRule {
    public ConvertRootPower() {
      super();
      // The description shows only the square-root case, while the two rules handle any index n.
      setDescriptionExpression("A^[1/2] &= A@2");
      add(new RootToPower());
      add(new PowerToRoot());
    }
  }

  /**
   * A@n  =&gt;  A^[1/n]
   */
  public static class RootToPower extends AMRule {
    public String descriptionString() {
      return "A@n \u21d2 A^[1/n]";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      // The root index, operand 1, is read as an integer n. Example: x@3 becomes x^(1/3).
      long n = e.getOp(1).getIntegerValue();
      return Expression.pow(e.getOp(0),Expression.rational(1,n));
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.ROOT_NODE)) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * A^[1/n]  =&gt;  A@n
   */
  public static class PowerToRoot extends AMRule {
    public String descriptionString() {
      return "A^[1/n] \u21d2 A@n";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      Rational rt = e.getOp(1).getRationalValue();
      return Expression.root(e.getOp(0),rt.denominator());
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      Expression fracExpr = e.getOp(1);
      // Exponents that contain any variable are rejected before their value is computed.
      if (fracExpr.getAllVariables() != 0) return NO_MATCH;
      fracExpr.updateValues(null);
      if (!fracExpr.isRational()) return NO_MATCH;
      Rational rt = fracExpr.getRationalValue();
      // Only unit fractions with a denominator of at least 2 match. Example: x^(1/3) becomes a
      // root of x with index 3, while x^(2/3) and x^(1/1) do not match.
      if (rt.numerator() != 1) return NO_MATCH;
      if (rt.denominator() < 2) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * (A_1*A_2*$)^n  &lt;=&gt;  A_1^n*A_2^n*$
   */
  public static class CombineExpandProductSamePower extends AMCompositeRule {
    public CombineExpandProductSamePower() {
      super();
      setDescriptionExpression("(A_1*A_2*$)^n &= A_1^n*A_2^n*$");
      add(new CombineProductSamePower());
      add(new ExpandProductSamePower());
    }
  }

  /**
   * (A1*A2*...)^B  =&gt;  A1^B*A2^B*...
   */
  public static class ExpandProductSamePower extends AMRule {
    public String descriptionString() {
      return "(A1*A2*...)^B \u21d2 A1^B*A2^B*...";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      Expression powExp = e.getOp(1);
      // check and apply both take the base through deref, so apply works on the same product node
      // that check accepted.
      Expression mulExp = e.getOp(0).deref();
      int l = mulExp.getNOps();
      ArrayList<Expression> al = new ArrayList<Expression>();
      al.ensureCapacity(l);
      for (int i=0; i<l; i++) {
        Expression opExpr = mulExp.getOp(i);
        // Each inverted factor is passed through Expression.inv before being raised to the shared
        // exponent.
        if (opExpr.isInverted()) {
          opExpr = Expression.inv(opExpr);
        }
        // Example: (a*b*c)^2 becomes the product a^2*b^2*c^2 with one new power per factor.
        al.add(Expression.pow(opExpr,powExp));
      }
      return new Expression(Expression.PRODUCT_NODE,al);
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      Expression mulExp = e.getOp(0).deref();
      if (!mulExp.hasNodeType(Expression.PRODUCT_NODE)) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * A1^B*A2^B*...  =&gt;  (A1*A2*...)^B
   */
  public static class CombineProductSamePower extends AMRule {
    public String descriptionString() {
      return "A1^B*A2^B*... \u21d2 (A1*A2*...)^B";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      int l = e.getNOps();
      ArrayList<Expression> al = new ArrayList<Expression>();
      al.ensureCapacity(l);
      Expression exp = null;
      for (int i=0; i<l; i++) {
        Expression opExpr = e.getOp(i);
        if (exp == null) {
          // The exponent is taken, as a clone, from the first factor only; check has already
          // required every factor's exponent to equal it.
          exp = opExpr.getOp(1).clone();
        }
        al.add(opExpr.getOp(0).clone());
      }
      Expression base = new Expression(Expression.PRODUCT_NODE,al);
      // The new product base is wrapped by Expression.par before being raised. Example: a^2*b^2
      // becomes (a*b)^2.
      base = Expression.par(base);
      return Expression.pow(base,exp);
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.PRODUCT_NODE)) return NO_MATCH;
      int l = e.getNOps();
      // Needs at least two factors. None may be inverted, all must be POWER_NODEs, and all exponents
      // must be equal by areEqual.
      if (l < 2) return NO_MATCH;
      Expression exp = null;
      for (int i=0; i<l; i++) {
        Expression opExpr = e.getOp(i);
        if (opExpr.isInverted()) return NO_MATCH;
        if (!opExpr.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
        if (exp == null) {
          exp = opExpr.getOp(1);
        } else if (!Expression.areEqual(exp,opExpr.getOp(1))) {
          return NO_MATCH;
        }
      }
      return MATCH_NOARG;
    }
  }

  /**
   * A^[n_1+n_2+$]  &lt;=&gt;  A^n_1*A^n_2*$
   */
  public static class CombineExpandSumPower extends AMCompositeRule {
    public CombineExpandSumPower() {
      super();
      setDescriptionExpression("A^[n_1+n_2+$] &= A^n_1*A^n_2*$");
      add(new CombineSumPower());
      add(new ExpandSumPower());
    }
  }

  /**
   * A^(B1+B2+...)  =&gt;  A^B1*A^B2*...
   */
  public static class ExpandSumPower extends AMRule {
    public String descriptionString() {
      return "A^(B1+B2+...) \u21d2 A^B1*A^B2*...";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      Expression sumExp = e.getOp(1);
      int l = sumExp.getNOps();
      ArrayList<Expression> al = new ArrayList<Expression>();
      al.ensureCapacity(l);
      for (int i=0; i<l; i++) {
        Expression opExpr = sumExp.getOp(i);
        // An inverted summand is passed through Expression.neg before being used as an exponent.
        // Example: x^(a+b+c) becomes x^a*x^b*x^c.
        if (opExpr.isInverted()) {
          opExpr = Expression.neg(opExpr);
        }
        al.add(Expression.pow(e.getOp(0),opExpr));
      }
      return new Expression(Expression.PRODUCT_NODE,al);
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      Expression sumExp = e.getOp(1);
      if (!sumExp.hasNodeType(Expression.SUM_NODE)) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * A^B1*A^B2*...  =&gt;  A^(B1+B2+...)
   */
  public static class CombineSumPower extends AMRule {
    public String descriptionString() {
      return "A^B1*A^B2*... \u21d2 A^(B1+B2+...)";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      int l = e.getNOps();
      ArrayList<Expression> al = new ArrayList<Expression>();
      al.ensureCapacity(l);
      Expression a = null;
      for (int i=0; i<l; i++) {
        Expression opExpr = e.getOp(i);
        boolean inv = opExpr.isInverted();
        if (a == null) {
          // The base is cloned from the first factor; check has required every factor's base to
          // equal it.
          a = opExpr.getOp(0).clone();
        }
        opExpr = opExpr.getOp(1).clone();
        // Each factor's inverted flag is moved onto its cloned exponent, so the inversion goes
        // from the product factor to the matching term of the sum. Example: x^2*x^3 becomes
        // x^(2+3).
        opExpr.setInverted(inv);
        al.add(opExpr);
      }
      Expression sum = new Expression(Expression.SUM_NODE,al);
      return Expression.pow(a,sum);
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.PRODUCT_NODE)) return NO_MATCH;
      int l = e.getNOps();
      // Needs at least two factors, all POWER_NODEs, with bases equal to the first. Unlike
      // CombineProductSamePower, inverted factors are allowed.
      if (l < 2) return NO_MATCH;
      Expression a = null;
      for (int i=0; i<l; i++) {
        Expression opExpr = e.getOp(i);
        if (!opExpr.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
        if (a==null) {
          a = opExpr.getOp(0);
        } else {
          if (!Expression.areEqual(a,opExpr.getOp(0)))
            return NO_MATCH;
        }
      }
      return MATCH_NOARG;
    }
  }

  /**
   * A^[p/q]  &lt;=&gt;  A^[1/q]*A^[1/q]*$  (p times)
   */
  public static class CombineExpandFracPower extends AMCompositeRule {
    public CombineExpandFracPower() {
      super();
      setDescriptionExpression("A^[p/q] &= A^[1/q]*A^[1/q]*$");
      add(new ExpandFracPower());
      add(new CombineFracPower());
    }
  }

  /**
   * A^[p/q]  =&gt;  A^[1/q]*A^[1/q]*$  (p times)
   */
  public static class ExpandFracPower extends AMRule {
    public String descriptionString() {
      return "A^(p/q) \u21d2 A*A*...";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      Rational rl = e.getOp(1).getRationalValue();
      long p = rl.numerator();
      ArrayList<Expression> al = new ArrayList<Expression>();
      // Example: x^(3/4) gives p = 3 and a product of three separate clones of x^(1/4).
      al.ensureCapacity((int) p);
      Expression a = Expression.pow(e.getOp(0),
                                    Expression.rational(1,rl.denominator()));
      for (int i=0; i<p; i++) {
        al.add(a.clone());
      }
      return new Expression(Expression.PRODUCT_NODE,al);
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      Expression rlAlt = e.getOp(1);
      rlAlt.updateValues(null);
      if (!rlAlt.isRational()) return NO_MATCH;
      Rational rl = rlAlt.getRationalValue();
      if (rl == null) return NO_MATCH;
      // A numerator of 1 or less, including any negative one, and a denominator of 1 or less are
      // both rejected, so x^(1/2) and integer exponents do not match this rule.
      if (rl.numerator() <= 1) return NO_MATCH;
      if (rl.denominator() <= 1) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * A^[1/q]*A^[1/q]*$  =&gt;  A^[p/q]
   */
  public static class CombineFracPower extends AMRule {
    public String descriptionString() {
      return "A^[1/q]*A^[1/q]*... \u21d2 A^p/q";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      int l = e.getNOps();
      Expression a = e.getOp(0);
      Rational rl = new Rational();
      rl.set(a.getOp(1).getRationalValue());
      // Multiplies the first factor's exponent by the number of factors. Example:
      // x^(1/4)*x^(1/4)*x^(1/4) gives 1/4 * 3 = 3/4 and returns x^(3/4). A product with a single
      // factor also matches and gives the same power back.
      rl.mul(l);
      return Expression.pow(a.getOp(0),Expression.rational(rl));
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.PRODUCT_NODE)) return NO_MATCH;
      int l = e.getNOps();
      // An empty product is rejected before operand 0 is read.
      if (l < 1) return NO_MATCH;
      Expression a = e.getOp(0);
      if (!a.hasNodeType(Expression.POWER_NODE)) {
        return NO_MATCH;
      }
      Expression rlAlt = a.getOp(1);
      rlAlt.updateValues(null);
      if (!rlAlt.isRational()) return NO_MATCH;
      // Each later factor must be equal by areEqual to the whole first factor, exponent included,
      // and must not be inverted.
      for (int i=1; i<l; i++) {
        Expression ai = e.getOp(i);
        if (ai.isInverted()) return NO_MATCH;
        if (!Expression.areEqual(ai,a)) return NO_MATCH;
      }
      return MATCH_NOARG;
    }
  }

  /**
   * A^n &lt;=&gt; A*A*...
   */
  public static class CombineExpandIntPower extends AMCompositeRule {
    public CombineExpandIntPower() {
      super();
      setDescriptionExpression("A^n &= A*A*$");
      // Groups four rules: the combining and expanding of integer powers and the removal and
      // insertion of a power of one.
      add(new CombineIntPower());
      add(new ExpandIntPower());
      add(new RemovePowerOne());
      add(new InsertPowerOne());
    }
  }

  /**
   * A^n =&gt; A*A*...
   */
  public static class ExpandIntPower extends AMRule {
    public String descriptionString() {
      return "A^n \u21d2 A*A*...";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      long pl = e.getOp(1).getIntegerValue();
      // Example: x^3 gives a product whose three operands are all the base operand itself, added
      // without cloning, unlike ExpandFracPower.
      int ipl = (int) pl;
      ArrayList<Expression> al = new ArrayList<Expression>();
      al.ensureCapacity(ipl);
      for (int i=0; i<ipl; i++) {
        al.add(e.getOp(0));
      }
      return new Expression(Expression.PRODUCT_NODE,al);
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.POWER_NODE)) return NO_MATCH;
      if (!e.getOp(1).isIntegerNode()) return NO_MATCH;
      // Exponents below 1 are rejected, so x^0 and negative integer powers do not match.
      if (e.getOp(1).getIntegerValue() < 1) return NO_MATCH;
      return MATCH_NOARG;
    }
  }

  /**
   * A*A*...  =&gt;  A^n
   */
  public static class CombineIntPower extends AMRule {
    public String descriptionString() {
      return "A*A*... \u21d2 A^n";
    }
    public Expression apply(Expression e) {
      if (check(e) == NO_MATCH) return null;
      int l = e.getNOps();
      // The exponent is the number of factors. Example: x*x*x becomes x^3, and a product with a
      // single factor gives x^1.
      return Expression.pow(e.getOp(0),Expression.integer(l));
    }
    public int check(Expression e) {
      if (e == null) return NO_MATCH;
      if (!e.hasNodeType(Expression.PRODUCT_NODE)) return NO_MATCH;
      int l = e.getNOps();
      if (l < 1) return NO_MATCH;
      // Starts at index 1 and compares each later factor with the first by areEqual, rejecting any
      // inverted one.
      for (int i=1; i<l; i++) {
        Expression ai = e.getOp(i);
        if (ai.isInverted()) return NO_MATCH;
        if (!Expression.areEqual(ai,e.getOp(0)))
          return NO_MATCH;
      }
      return MATCH_NOARG;
    }
  }

}
