/*
 * Holds a sparse multivariate polynomial with rational coefficients, mapping each monomial key to
 * its coefficient in a TreeMap ordered by MVKey.compareTo, so iteration runs from the highest
 * total degree down. add, kadd and product drop any entry whose sum cancels to zero. getCoef hands
 * out copies, so callers can change results without touching stored coefficients. product is built
 * on kadd, and toExpression turns the terms into a sum expression.
 */
package galrozo;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class MVRPolynomial {

  /**
   * Keys are ordered by their contents, so a key must not be mutated while it is in the map;
   * getCoef(char, int) clones a key before removing a variable for this reason.
   */
  private TreeMap<MVKey, Rational> mTerms;

  public MVRPolynomial() {
    mTerms = new TreeMap<MVKey, Rational>();
  }

  public Rational getCoef(MVKey key) {
    Rational coef = mTerms.get(key);
    if (coef==null)
      coef = new Rational(0L);
    else
      coef = new Rational(coef);
    return coef;
  }

  /**
   * Collects the terms where var has exactly degree deg and strips var from them: for 3*x^2*y +
   * 5*x^2 + y, getCoef('x', 2) gives 3*y + 5.
   */
  public MVRPolynomial getCoef(char var, int deg) {
    MVRPolynomial coefpol = new MVRPolynomial();
    for (Map.Entry<MVKey, Rational> term: mTerms.entrySet()) {
      MVKey mv = term.getKey();
      if (mv.getDegree(var)!=deg)
        continue;
      mv = mv.clone();
      mv.remove(var);
      coefpol.setCoef(mv, term.getValue());
    }
    return coefpol;
  }
  
  public void setCoef(MVKey key, Rational coef) {
    mTerms.put(key, new Rational(coef));
  }

  public void neg() {
    for (Map.Entry<MVKey, Rational> term: mTerms.entrySet()) {
      term.getValue().negate();
    }
  }
  
  /**
   * Multiplying by zero clears all terms, so no zero coefficients are kept.
   */
  public void mul(Rational r) {
    if (r.isZero())
      mTerms.clear();
    else
      for (Map.Entry<MVKey, Rational> term: mTerms.entrySet()) {
        term.getValue().mul(r);
      }
  }

  public void add(Rational r, MVKey key) {
    Rational nr = getCoef(key);
    nr.add(r);
    if (nr.isZero())
      mTerms.remove(key);
    else
      mTerms.put(key, nr);
  }

  public void add(MVRPolynomial m) {
    for (Map.Entry<MVKey, Rational> term: m.mTerms.entrySet()) {
      MVKey key = term.getKey();
      Rational coef = new Rational(term.getValue());
      coef.add(getCoef(key));
      if (coef.isZero())
        mTerms.remove(key);
      else
        mTerms.put(key, coef);
    }
  }
  
  public void kadd(Rational r, MVRPolynomial m) {
    for (Map.Entry<MVKey, Rational> term: m.mTerms.entrySet()) {
      MVKey key = term.getKey();
      Rational coef = new Rational(term.getValue());
      coef.mul(r);
      coef.add(getCoef(key));
      if (coef.isZero())
        mTerms.remove(key);
      else
        mTerms.put(key, coef);
    }
  }

  /**
   * Adds r*key*m to this polynomial, term by term.
   */
  public void kadd(Rational r, MVKey key, MVRPolynomial m) {
    for (Map.Entry<MVKey, Rational> term: m.mTerms.entrySet()) {
      MVKey keyNew = MVKey.product(key, term.getKey());
      Rational coefNew = new Rational(term.getValue());
      coefNew.mul(r);
      coefNew.add(getCoef(keyNew));
      if (coefNew.isZero())
        mTerms.remove(keyNew);
      else
        mTerms.put(keyNew, coefNew);
    }
  }

  /**
   * Sums r*key*m2 over each term of m1. For (x + 1)*(x - 1), the first pass gives x^2 - x, the
   * second adds x - 1, and the cancelled x terms are removed.
   */
  public static MVRPolynomial product(MVRPolynomial m1, MVRPolynomial m2) {
    MVRPolynomial m3 = new MVRPolynomial();
    for (Map.Entry<MVKey, Rational> term: m1.mTerms.entrySet())
      m3.kadd(term.getValue(), term.getKey(), m2);
    return m3;
  }

  public boolean isZero() {
    return mTerms.isEmpty();
  }
  
  /**
   * ORs together the variable bit masks of all keys.
   */
  public int getAllVariables() {
    int res = 0;
    for (Map.Entry<MVKey, Rational> term: mTerms.entrySet())
      res |= term.getKey().getAllVariables();
    return res;
  }

  /**
   * Returns the highest power of c over all terms, or 0 for the zero polynomial.
   */
  public int getDegree(char c) {
    int deg = 0;
    for (Map.Entry<MVKey, Rational> term: mTerms.entrySet()) {
      int d = term.getKey().getDegree(c);
      if (d>deg)
        deg = d;
    }
    return deg;
  }

  public int getDegree() {
    int deg = 0;
    for (Map.Entry<MVKey, Rational> term: mTerms.entrySet()) {
      int d = term.getKey().getDegree();
      if (d>deg)
        deg = d;
    }
    return deg;
  }

  @Override
  public String toString() {
    boolean first = true;
    String result = "";
    for (Map.Entry<MVKey, Rational> term: mTerms.entrySet()) {
      if (first)
        first = false;
      else
        result+=" + ";
      result+="["+term.getValue().toString()+"]";
      MVKey key = term.getKey();
      result+="*"+key.toString();
    }
    if (first)
      result+="0";
    return result;
  }

  public Expression toExpression() {
    ArrayList<Expression> res = new ArrayList<Expression>();
    for (Map.Entry<MVKey, Rational> term: mTerms.entrySet()) {
      Rational r = new Rational(term.getValue());
      if (r.isZero())
        continue;
      boolean sign = false;
      // Only a negative coefficient after the first term is flipped to positive and marked
      // inverted below; the first term keeps its sign.
      if (r.numerator()<0L && !res.isEmpty()) {
        sign = true;
        r.negate();
      }
      
      Expression resextra = Expression.rational(r);
      Expression mvext = term.getKey().toExpression();
      Expression mulRes;
      // A coefficient of 1 or a constant key is left out of the product, so 1*x^2 renders as x^2
      // and 5*1 as 5.
      if (mvext.isIntegerNode(1L))
        mulRes = resextra;
      else if (resextra.isIntegerNode(1L))
        mulRes = mvext;
      else
        mulRes = Expression.mul(resextra, mvext);

      if (sign) {
        if (res.isEmpty())
          mulRes = Expression.neg(mulRes);
        else
          mulRes.setInverted(true);
      }
      
      res.add(mulRes);
    }
    int sz = res.size();
    if (sz==0)
      return Expression.integer(0L);
    if (sz==1)
      return res.get(0);
    // 12 is the addition node type
    return new Expression(Expression.SUM_NODE, res);
  }
}
