/*
 * Represents a monomial as a list of letter-power pairs kept sorted by lowercase letter, with each
 * letter appearing once and holding a positive power. mul inserts each pair in order and product
 * merges two sorted lists, so cmpLex can walk both lists in step. compareTo gives a graded order
 * that MVRPolynomial uses for its TreeMap keys, and clone gives a deep copy.
 */
package galrozo;

import java.util.ArrayList;
import java.util.Vector;

public class MVKey implements Cloneable, Comparable<MVKey> { // Multivariate monom
  
  private static class VarPower {
    public char c;
    public int  p;
    public VarPower(char c, int p) {
      this.c = c;
      this.p = p;
    }
    public VarPower(VarPower a) {
      c = a.c;
      p = a.p;
    }
  };

  /**
   * An empty list stands for the constant monomial 1.
   */
  private Vector<VarPower> mVars;
  
  public MVKey() {
    mVars = new Vector<VarPower>();
  }

  public MVKey(char c, int p) {
    c=Character.toLowerCase(c);
    mVars = new Vector<VarPower>();
    mul(c, p);
  }
  
  /**
   * Example: on x^1*z^2, mul('y', 3) stops the scan at z and inserts at index 1, giving
   * x^1*y^3*z^2; if the loop finishes, i is left at sz and the pair is appended.
   */
  public void mul(char c, int p) {
    c=Character.toLowerCase(c);
    // Non-positive powers are ignored, so MVKey('x', 0) is the constant 1 and no entry ever holds
    // a zero power.
    if (p <= 0) return;
    int sz = mVars.size();
    int i;
    for(i=0; i<sz; ++i) {
      VarPower vp = mVars.get(i);
      if (vp.c == c) {
        vp.p+=p;
        return;
      }
      // Let's try to find place to the new var.
      // In the sorted var list the new var will be either at the place of the first index with the char >= c
      // or at the end.
      if (c < vp.c)
        break;
    }
    mVars.add(i, new VarPower(c, p));
  }

  public void remove(char c) {
    c=Character.toLowerCase(c);
    int sz = mVars.size();
    for(int i=0; i<sz; ++i) 
      if (mVars.get(i).c == c) {
        mVars.remove(i);
        return;
      }
  }
  
  /**
   * Merges the two lists like merge sort, adding the powers of shared letters: x^1*y^2 times
   * y^1*z^1 gives x^1*y^3*z^1.
   */
  static MVKey product(MVKey mv1, MVKey mv2) {
    MVKey res = new MVKey();
    int sz1 = mv1.mVars.size();
    int sz2 = mv2.mVars.size();
    int i = 0;
    int j = 0;
    while (i<sz1 && j<sz2) {
      VarPower vp1 = mv1.mVars.get(i);
      VarPower vp2 = mv2.mVars.get(j);
      if (vp1.c < vp2.c) {
        res.mVars.add(new VarPower(vp1));
        ++i;
      } else if (vp2.c < vp1.c) {
        res.mVars.add(new VarPower(vp2));
        ++j;
      } else {
        res.mVars.add(new VarPower(vp1.c, vp1.p+vp2.p));
        ++i;
        ++j;
      }
    }
    for(; i<sz1; ++i)
      res.mVars.add(new VarPower(mv1.mVars.get(i)));
    for(; j<sz2; ++j)
      res.mVars.add(new VarPower(mv2.mVars.get(j)));
    return res;
  }
  
  @Override
  public String toString() {
    String result = "";
    int sz = mVars.size();
    for(int i=0; i<sz; ++i) {
      VarPower vp = mVars.get(i);
      if (i>0)
        result += "*";
      result += Character.toString(vp.c) + "^" + Integer.toString(vp.p);
    }
    return result;
  }

  @Override
  public MVKey clone() {
    MVKey a = null;
    try {
      a = (MVKey)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError();
    }
    // super.clone shares mVars, so fresh VarPower entries are built here; otherwise mul on the
    // clone would change this key too.
    a.mVars = new Vector<VarPower>();
    int sz = mVars.size();
    for(int i=0; i<sz; ++i) 
      a.mVars.add(new VarPower(mVars.get(i)));
    return a;
  }

  /**
   * Bit n is set for each letter that VariableValues.getIndex maps to n; letters with a negative
   * index add nothing.
   */
  public int getAllVariables() {
    int res = 0;
    int sz = mVars.size();
    for(int i=0; i<sz; ++i) {
      int var = VariableValues.getIndex(mVars.get(i).c);
      if (var >= 0)
        res |= (1<<var);
    }
    return res;
  }

  public int getDegree(char c) {
    c=Character.toLowerCase(c);
    int sz = mVars.size();
    for(int i=0; i<sz; ++i) {
      VarPower vp = mVars.get(i);
      if (vp.c == c)
        return vp.p;
    }
    return 0;
  }

  public int getDegree() {
    int res = 0;
    int sz = mVars.size();
    for(int i=0; i<sz; ++i) {
      VarPower vp = mVars.get(i);
      res+=vp.p;
    }
    return res;
  }

  /**
   * An empty key yields integer 1, and a single factor is returned without a product node.
   */
  public Expression toExpression() {
    ArrayList<Expression> mulargs = new ArrayList<Expression>();
    int sz = mVars.size();
    for(int i=0; i<sz; ++i) {
      VarPower vp = mVars.get(i);
      if (vp.p>0) {
        Expression var = Expression.variable(vp.c);
        if (vp.p>1)
          var = Expression.pow(var, Expression.integer(vp.p));
        mulargs.add(var);
      }
    }
    sz = mulargs.size();
    if (sz==0)
      return Expression.integer(1L);
    if (sz==1)
      return mulargs.get(0);
    // 11 is the multiplication node type
    return new Expression(Expression.PRODUCT_NODE, mulargs);
  }
  
  @Override
  public int compareTo(MVKey o) {
    // Compare first by degree, then lexicographic order
    int d1 = getDegree();
    int d2 = o.getDegree();
    // A larger total degree returns -1, so that key sorts first.
    if (d1<d2)
      return 1;
    else if (d1>d2)
      return -1;
    // With equal degrees, the first differing entry decides: the earlier letter, or the higher
    // power of the same letter, sorts first. For example, x^2 and x^1*y^1 both have degree 2;
    // cmpLex sees 2 > 1 and returns 1, so x^2 comes first.
    return -cmpLex(this, o);
  }
  
  private int cmpLex(MVKey a, MVKey b) {
    int sza = a.mVars.size();
    int szb = b.mVars.size();
    int i = 0;
    int j = 0;
    while (i<sza && j<szb) {
      VarPower vpa = a.mVars.get(i);
      VarPower vpb = b.mVars.get(j);
      if (vpa.c < vpb.c)
        return 1;
      else if (vpb.c < vpa.c)
        return -1;
      else if (vpa.p < vpb.p)
        return -1;
      else if (vpb.p < vpa.p)
        return 1;
      ++i;
      ++j;
    }
    if (i<sza)      // if b is a prefix of a 
      return 1;
    else if (j<szb) // if a is a prefix of b
      return -1;
    return 0;
  }
}
