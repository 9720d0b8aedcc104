package galrozo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//############################################################################
// IntPolynomial
//############################################################################

public class IntPolynomial implements Cloneable {
   static final int  MAX_DEGREE=10;
   static final boolean DEBUG=false;
   
   /**
    * Entries above degree are always zero. The zero polynomial has degree 0 with coef[0]==0.
    * reduce and add rely on both rules.
    */
   private long coef[]=new long[MAX_DEGREE+1];
   private int degree;

   //=========================================================================
   // Constructor: creates zero polynomial
   //=========================================================================
   public IntPolynomial() {
      setToConstant(0);
   }

   //=========================================================================
   // Makes a copy of this object
   //=========================================================================
   public IntPolynomial clone() 
   {
      try 
      {
         IntPolynomial poly=(IntPolynomial)super.clone();
         // super.clone shares the array. A fresh one is needed because divide, negate and
         // remainder change coef in place.
         poly.coef=new long[MAX_DEGREE+1];
         for (int i=0;i<=MAX_DEGREE;i++)
            poly.coef[i]=coef[i];
         poly.degree=degree;
         return poly;
      }
      catch (CloneNotSupportedException e)
      {
         // This should never happen since Cloneable is implemented
         throw new AssertionError(); 
      }
   }
   
   //=========================================================================
   // Sets the coefficient of the requested degree
   //=========================================================================
   public void setCoef(int n, long c) {
      coef[n]=c;
      reduce();
   }

   //=========================================================================
   // Sets polynomial to a constant value
   //=========================================================================
   public void setToConstant(long c) {
      setToMonomial(c,0);
   }
   
   //=========================================================================
   // Sets polynomial to a monomial
   //=========================================================================
   public void setToMonomial(long c, int n) {
      for (int i=0;i<=MAX_DEGREE;i++)
         coef[i]=0;
      // A zero coefficient gives the zero polynomial whatever n is, keeping the degree invariant.
      if (c==0)
         degree=0;
      else {
         coef[n]=c;
         degree=n;
      }
   }
   
   //=========================================================================
   // Returns the degree
   //=========================================================================
   public int getDegree() {
      return degree;
   }
   
   //=========================================================================
   // Returns the coefficient of the requested degree
   //=========================================================================
   public long getCoef(int n) {
      return coef[n];
   }

   //=========================================================================
   // Checks for zero
   //=========================================================================
   public boolean isZero() {
      return ((degree==0) && (coef[0]==0));
   }
   
   //=========================================================================
   // Checks for constant
   //=========================================================================
   public boolean isConstant() {
      return (degree==0);
   }

   //=========================================================================
   // Evaluates the polynomial for a floating point value
   //=========================================================================
   public double eval(double x) {
      double prev=coef[degree];
      for (int i=degree-1;i>=0;i--)
         prev=x*prev+coef[i];
      return prev;
   }
   
   //=========================================================================
   // Evaluates ty^n*P(tx/ty) for the rational x=tx/ty, n being the degree
   //=========================================================================
   public long eval(long tx,long ty) {
      // Homogeneous Horner scheme: the power of ty grows by one for each lower coefficient, so no
      // fraction is ever formed. Example: 2X-1 with tx=1, ty=2 gives 2*1+(-1)*2=0, so 1/2 is a
      // root. The result is zero exactly when tx/ty is a root, provided ty is nonzero.
      long ty_pow=1;
      long prev=coef[degree];
      for (int i=degree-1;i>=0;i--) {
         ty_pow*=ty;
         prev=prev*tx+coef[i]*ty_pow;
      }
      return prev;
   }

   //=========================================================================
   // Evaluates the polynomial for a BigDecimal value
   //=========================================================================
   public BigDecimal eval(BigDecimal x) {
      BigDecimal prev=new BigDecimal(0);
      for (int i=degree;i>=0;i--) 
         prev=prev.multiply(x).add(new BigDecimal(coef[i]));
      return prev.stripTrailingZeros();
   }
   
   //=========================================================================
   // Evaluates the polynomial sign for a BigDecimal parameter
   //=========================================================================
   public int evalSign(BigDecimal x) {
      BigDecimal prev=new BigDecimal(0);
      for (int i=degree;i>=0;i--) 
         prev=prev.multiply(x).add(new BigDecimal(coef[i]));
      return prev.signum();
   }
      
   //=========================================================================
   // Converts this polynomial to a mathematical expression
   //=========================================================================
   public Expression toExpression(char var) {
      if (degree==0) 
         return Expression.integer(coef[0]);
      ArrayList<Expression>terms=new ArrayList<Expression>();
      terms.ensureCapacity(degree+1);
      for (int i=degree;i>=0;i--) {
         long f=coef[i];
         if (f!=0L) {
            int s=1;
            if (f<0) {
               s=-1;
               f=-f;
            }
            Expression product;
            if (i==0) {
               product=Expression.integer(f);
            } else {
               product=Expression.variable(var);
               if (i>1)
                  product=Expression.pow(product,Expression.integer(i));
               if (f!=1L)
                  product=Expression.mul(Expression.integer(f),product);
            }
            // Only the first, highest-degree term carries a negation node. Later negative terms
            // keep their magnitude and are flagged inverted inside the sum.
            if ((terms.isEmpty()) && (s<0)) {
               product=Expression.neg(product);
            } else
               product.setInverted(s<0);
            terms.add(product);
         }
      }
      Expression sum=new Expression(Expression.SUM_NODE,terms);
      sum.canonicalize();
      return sum;
   }
   
   //=========================================================================
   // Parses the input expression and creates a polynomial from it.
   // Returns null if the input expression is not a polynomial or is
   // not parsed correctly
   //=========================================================================
   public static IntPolynomial parse(String src) {
      Expression expr=Expression.parse(src);
      if (expr==null)
         return null;
      IntPolynomial poly=null;
      if ((poly=expr.isIntPolynomial())==null)
         return null;
      return poly;
   }
   
   //=========================================================================
   // Returns the text representaion of the polynomial
   //=========================================================================
   public String toString() {
      String str=new String("");
      if (degree<0)
         return str+"[INVALID POLYNOMIAL]";
      boolean first=true;
      for (int i=degree;i>=0;i--) {
         long f=coef[i];
         if (f!=0) {
            if (f<0) {
               str+="-";
               f=-f;
            } else
            if (!first)
               str+="+";
            // A coefficient of 1 is written only for the constant term. Example: -X^2+3 prints as
            // "-X^2+3".
            if ((f>1) || (i==0))
               str+=Long.toString(f);
            if (i>1)
               str+="X^"+Integer.toString(i);
            else
            if (i>0)
               str+="X";
            first=false;
         }
      }
      if (first)
         str+="0";
      return str;
   }
   
   //=========================================================================
   // Divides in place the polynomial by X-tx/ty
   //=========================================================================
   public void divide(long tx,long ty) {
      // Divides in place by ty*X-tx rather than by X-tx/ty, so the quotient keeps integer
      // coefficients but differs from P/(X-tx/ty) by the factor 1/ty. It is built from the lowest
      // degree up, and each step reuses the quotient coefficient just stored at i-1. The result is
      // exact only when tx/ty is a root. Example: 2X^2+X-1 with tx=1, ty=2 gives X+1.
      assert degree>0;
      if (degree<=0)
         return;
      if (tx==0) {
         assert coef[0]==0L;
         for (int i=0;i<degree;i++)
            coef[i]=coef[i+1];
      } else {
         for (int i=0;i<degree;i++) {
            long v=-coef[i];
            if (i>0) v+=ty*coef[i-1];
            assert (v%tx)==0L;
            coef[i]=v/tx;
         }
      }
      coef[degree]=0;
      degree--;
   }
   
   //=========================================================================
   // Checks if this polynomial equals the argument
   //=========================================================================
   public boolean equals(IntPolynomial poly) {
      if (degree!=poly.degree)
         return false;
      for (int i=0;i<=degree;i++) {
         if (coef[i]!=poly.coef[i])
            return false;
      }
      return true;
   }
   
   //=========================================================================
   // Negates this polynomial in place
   //=========================================================================
   public void negate() {
      for (int i=0;i<=degree;i++)
         coef[i]=-coef[i];
   }

   //=========================================================================
   // Adds the argument to this polynomial
   //=========================================================================
   public void add(IntPolynomial poly) {
      // All slots are added because unused ones are zero. reduce lowers the degree when the
      // leading terms cancel.
      for (int i=0;i<=MAX_DEGREE;i++)
         coef[i]+=poly.coef[i];
      reduce();
   }
   
   //=========================================================================
   // Multiplies this polynomial by the argument
   //=========================================================================
   public void mul(IntPolynomial poly) {
      // The old array is kept in f because coef is replaced. Product terms above MAX_DEGREE are
      // dropped.
      long f[]=coef;
      coef=new long[MAX_DEGREE+1];
      for (int i=0;i<=MAX_DEGREE;i++)
         coef[i]=0;
      for (int i1=0;i1<=degree;i1++) {
         for (int i2=0;(i2<=poly.degree)&&(i1+i2)<=MAX_DEGREE;i2++)
            coef[i1+i2]+=f[i1]*poly.coef[i2];
      }
      reduce();
   }

   //=========================================================================
   // Derives the argument and returns the derived polynomial. 
   //=========================================================================
   public static IntPolynomial derive(IntPolynomial poly) { 
      IntPolynomial pder=new IntPolynomial();
      if (poly.degree==0) {
         pder.setToConstant(0);
         return pder;
      }
      for (int i=1;i<=poly.degree;i++)
         pder.coef[i-1]=i*poly.coef[i];
      pder.degree=poly.degree-1;
      return pder;
   }
   
   //=========================================================================
   // Checks if p2 is a divisor of p1
   //=========================================================================
   public static boolean isDivisor(IntPolynomial p1, IntPolynomial p2) {
      // remainder works in place, so a copy protects the caller's polynomial.
      p1=p1.clone();
      p1.remainder(p2);
      return p1.isZero();
   }

   //=========================================================================
   // Returns the remainder of p1 divided by p2
   //=========================================================================
   public static IntPolynomial rem(IntPolynomial p1, IntPolynomial p2) {
      p1=p1.clone();
      p1.remainder(p2);
      return p1;
   }

   //=========================================================================
   // Calculates the GCD of two polynomials
   //=========================================================================
   public static IntPolynomial gcd(IntPolynomial p1, IntPolynomial p2) {
      p1=p1.clone();
      p2=p2.clone();
      // Euclid's algorithm on scaled remainders. The result is a common divisor only up to a
      // constant factor, and its sign is not normalised.
      while ((p2.degree>0)||(p2.coef[0]!=0L)) {
         IntPolynomial p=p1;
         p1=p2;
         p2=p.clone();
         p2.remainder(p1);
      }
      // Divide out the common integer factor of the coefficients
      p1.divgcd();
      return p1;
   }

   //=========================================================================
   // Algabreic quotient of two polynomial with integer coefficients
   //=========================================================================
   public static IntPolynomial divide(IntPolynomial p1, IntPolynomial p2) {
      IntPolynomial q=new IntPolynomial();
      p1=p1.clone();
      long f=p2.coef[p2.degree];
      // Each pass cancels p1's leading term, which needs that coefficient to be divisible by f.
      // The loop ends only once p1's degree drops below p2's.
      while (p1.degree>=p2.degree) {
         assert((p1.coef[p1.degree]%f)==0); 
         long c2=p1.coef[p1.degree]/f;
         int i=p1.degree-p2.degree;
         q.coef[i]=c2;
         for (int j=0;j<=p2.degree;j++)
            p1.coef[i+j]-=c2*p2.coef[j];
         p1.reduce();
      }
      assert((p1.degree==0)&&(p1.coef[0]==0));
      q.reduce();
      return q;
   }
   
   //=========================================================================
   // Returns the list of the real roots of this polynomial 
   //=========================================================================
   public ArrayList<Expression> getRealRoots() {
      ArrayList<Expression>list=new ArrayList<Expression>();
      if (degree<=0)
         return list;
      if (degree==1) {
         list.add(Expression.rational(-coef[0],coef[1]));
         return list;
      }

      // Ensure that the highest degree coefficient is positive 
      IntPolynomial poly=this.clone();
      if (poly.coef[poly.degree]<0) poly.negate();

      // If the function has multiple roots, we first devide out the common
      // divisor with its derivative:
      if (poly.degree>1) {
         // Repeated roots are factors of gcd(P,P'). That gcd is solved recursively and divided
         // out, leaving the roots of poly without multiplicity.
         IntPolynomial d=derive(poly);
         IntPolynomial gcddd=gcd(poly,d);
         if (gcddd.degree>0) {
            ArrayList<Expression> list2=gcddd.getRealRoots();
            list.addAll(list2);
            poly=divide(poly,gcddd);
         }
      }

      while (true) {
         // Try to find a rational root of the polynomial:
         //   "If there exist integers tx,ty so that the primitive polynomial
         //   has the root z=tx/ty, then ty must divide the leading coefficient and tx must
         //   divide the constant coefficient.". Then, substituting
         //   x=tx/ty in the polynomial and multiplying by ty^n
         //   ::: P(tx/ty)*ty^n==0, where n is the degree
         // we get a simple equation. It is evaluated for all candidates tx and ty.
         // If there is no rational roots, then it is possible that one of the
         // roots of the polynomial is an algabreic expression
         long constLen=Math.abs(poly.coef[0]);
         // Candidates are ±tx/ty with ty dividing the leading coefficient and tx dividing the
         // constant. ty starts at 1, so a root is met first with its smallest denominator among
         // the candidates tried.
         long mainLen=Math.abs(poly.coef[poly.degree]);
         long ty=0,tx=0;
         boolean fnd=false;
         for (ty=1;ty<=mainLen;ty++) {
            if ((mainLen%ty)!=0) continue;
            // eval(0,ty) equals coef[0]*ty^n, so this detects the root 0 exactly when the constant
            // term is zero. In that case constLen is 0 and the tx loop would not run.
            if (poly.eval(0,ty)==0) {
               tx=0; fnd=true; break;
            }
            for (tx=1;tx<=constLen;tx++) {
               if ((constLen%tx)!=0) continue;
               if (poly.eval(tx,ty)==0) {
                  fnd=true; break;
               }
               if (poly.eval(-tx,ty)==0) {
                  tx=-tx;
                  fnd=true; break;
               }
            }
            if (fnd) break;
         }
         
         if (!fnd) {
            if (poly.degree==2) {  // Polynomial of second degree
               List<Expression> list2;
               // Doubling a and c lets getQuadraticRealRoots use D=b^2-ac and x=(-b±sqrt D)/a.
               // These equal B^2-4AC and (-B±sqrt D)/(2A) for AX^2+BX+C.
               long a=2*poly.coef[2], b=poly.coef[1], c=2*poly.coef[0];
               list2=getQuadraticRealRoots(a,b,c);
               list.addAll(list2);
            } else
            if ((poly.degree==3)&&
                (9*poly.coef[3]*(3*poly.coef[3]*poly.coef[1]-poly.coef[2]*poly.coef[2])==0)) { 
               // Polynomial of third degree whose depressed form has no linear term
               long d=poly.coef[3];
               long c=poly.coef[2];
               long b=poly.coef[1];
               long a=poly.coef[0];
               // With the depressed linear term zero, the real root is x=(-c-cbrt(q))/(3d), q as
               // computed here. Below, -cbrt(q) is written as ssr*cbrt(root).
               long q=27*d*d*a+2*c*c*c-9*d*c*b;
               long ssr=Utils.cbp(Math.abs(q));
               long den=3*d;
               long root=-q/(ssr*ssr*ssr);
               long g=Utils.gcd(Utils.gcd(-c,ssr),den);
               long num1=-c/g;
               long num2=ssr/g;
               den/=g;
               // Negative cube-root arguments are folded into the sign of num2, so the radicand
               // stays nonnegative.
               if (root<0) { 
                  root=-root;
                  num2=-num2; 
               }
               if (den<0) {
                  den=-den;
                  num1=-num1;
                  num2=-num2;
               }
               if ((root==0)||(root==1)||(num2==0)) 
                  list.add(Expression.rational(num1,den)); 
               else {
                  Expression rt=Expression.root(Expression.integer(root),3);
                  if ((num2>1)||(num2<-1))
                     rt=Expression.mul(Expression.integer(Math.abs(num2)),rt);
                  if ((num1!=0)&&(num2>0))
                     rt=Expression.add(Expression.integer(num1),rt);
                  if ((num1!=0)&&(num2<0))
                     rt=Expression.sub(Expression.integer(num1),rt);
                  if ((num1==0)&&(num2<0))
                     rt=Expression.neg(rt);
                  if (den>1)
                     rt=Expression.div(rt,Expression.integer(den));
                  list.add(rt);
               }
            } else {
               // Do some look-ahead
               assert poly.degree>2;
               boolean onlyEnds=true;
               for (int i=1;i<poly.degree;i++)
                  if (poly.coef[i]!=0L) {
                     onlyEnds=false;
                     break;
                  }
               if (onlyEnds) {
                  // If all coefficients except the leading and the constant one
                  // are zero, then the roots are the n-th roots of -a0/an.
                  Rational r=new Rational(-poly.coef[0],poly.coef[poly.degree]);
                  boolean neg=false;
                  if (r.numerator()<0) {
                     neg=true;
                     r.negate();
                  }
                  Expression root=Expression.root(Expression.rational(r),poly.degree);
                  if ((poly.degree%2)==0) {
                     if (neg) return list; // no real roots
                     list.add(Expression.neg(root));
                     list.add(root);
                  } else {
                     if (neg)
                        list.add(Expression.neg(root));
                     else
                        list.add(root);
                  }
                  return list;
               }
               
               // If the polynomial is quadratic in X^mid, then it is possible
               // to calculate analytically all roots.
               boolean binomial=true;
               // The quadratic-in-X^mid shortcut requires an even degree with only the degree, mid
               // and constant coefficients nonzero.
               int mid=(poly.degree>>1);
               if (poly.degree!=(2*mid)) 
                  binomial=false;
               for (int i=1;i<poly.degree;i++) {
                  if ((i!=mid)&&(poly.coef[i]!=0)) {
                     binomial=false;
                     break;
                  }
               }
               if (binomial) {
                  // roots of the quadratic in y=X^mid
                  long a=2*poly.coef[poly.degree];
                  long b=poly.coef[mid];
                  long c=2*poly.coef[0];
                  List<Expression> list2;
                  list2=getQuadraticRealRoots(a,b,c);
                  Iterator<Expression> iter=list2.iterator();
                  while (iter.hasNext()) {
                     Expression e=iter.next();
                     e.updateValues(null);
                     boolean neg=false;
                     if (e.getRealValue()<0) {
                        neg=true;
                        e=Expression.neg(e);
                     }
                     Expression root=Expression.root(e,mid);
                     // For an even mid, a negative y has no real mid-th root, and each positive y
                     // gives ± roots.
                     if ((mid%2)==0) {
                        if (neg) continue; // no real roots
                        list.add(Expression.neg(root));
                        list.add(root);
                     } else {
                        if (neg)
                           list.add(Expression.neg(root));
                        else
                           list.add(root);
                     }
                  }
                  return list;
               }
               
               ArrayList<IntPolynomial> st=buildSturm(poly);
               ArrayList<IntPolynomial> der=buildSturm(derive(poly));
               long max=0;
               for (int i=0;i<=poly.degree;i++)
                  max=Math.max(max,Math.abs(poly.coef[i]));
               // Cauchy bound: every real root satisfies |x| < 1+max|ai|/|an|. Including the
               // leading coefficient in max only widens the bound. Example: X^3-3X+1 gives
               // 1+3/1=4.
               BigDecimal maxv=new BigDecimal(1+(double)max/Math.abs(poly.coef[poly.degree]));
               // return list of real roots between -maxv and maxv
               list.addAll(sturmSolve(st,der,maxv.negate(),maxv));
            }
            // Once no rational root is found, the remaining poly is solved by one of the branches
            // above and the search ends.
            break;
         }
         list.add(Expression.rational(tx,ty));
         
         // Devide out the root
         while (poly.eval(tx,ty)==0) 
            poly.divide(tx,ty);
      }
      return list;
   }
   
   //=========================================================================
   // Gets the real roots of polynomial of second degree
   //=========================================================================
   private static List<Expression> getQuadraticRealRoots(long a, long b, long c) { 
      ArrayList<Expression>list=new ArrayList<Expression>();
      // D=b^2-ac   x=(-b+-sqrt(D))/a
      long dd=b*b-a*c;
      if (dd<0)
         return list;
      if (dd==0) {
         list.add(Expression.rational(-b,a));
         return list;
      }
      long ssr=Utils.sqp(dd);
      long num2=dd/(ssr*ssr);
      long g=Utils.gcd(Utils.gcd(b,ssr),a);
      long num1=b/g;
      long r=ssr/g;
      long den=a/g;
      if (num2==1) {
         list.add(Expression.rational(-num1-r,den));
         list.add(Expression.rational(-num1+r,den));
         return list;
      }
      Expression rt=Expression.root(Expression.integer(num2),2);
      if (r>1)
         rt=Expression.mul(Expression.integer(r),rt);
      Expression root1,root2; 
      if (num1==0) {
         root1=Expression.neg(rt);
         root2=rt;
      } else {
         root1=Expression.integer(-num1);
         root2=Expression.add(root1,rt);
         root1=Expression.sub(root1,rt);
      }
      if (den==1) {
         list.add(root1);
         list.add(root2);
      } else {
         list.add(Expression.div(root1,Expression.integer(den)));
         list.add(Expression.div(root2,Expression.integer(den)));
      }
      return list;
   }
   
   //=========================================================================
   // Uses sturm criterion to search for roots between min and max
   //=========================================================================
   private final List<Expression> sturmSolve(ArrayList<IntPolynomial> st, 
      ArrayList<IntPolynomial> der, BigDecimal min, BigDecimal max) {
      ArrayList<Expression>list=new ArrayList<Expression>();
      // The drop in sign changes of the Sturm sequence from min to max is the number of distinct
      // roots in (min,max]. The same count on the derivative's sequence gives the number of
      // extremums there.
      int n=evalSturm(st,min)-evalSturm(st,max);
      if (n==0)
         // No roots
         return list;
      int nr=evalSturm(der,min)-evalSturm(der,max);
      boolean multithread=true;
      int maxITER=5;
      // multithread stays true until Newton converges. While it is true, the interval is bisected
      // afterwards. Newton is tried only when there is exactly one root and no extremum, and at
      // most five random starts are made.
      while ((multithread)&&(n==1)&&(nr==0)&&(maxITER>0)) {
         // If it is known that in the interval there is only one root
         // and no extremums, then it is efficient to use Newton-Raphson
         // iterative method
         maxITER--;
         
         // Start from a random point inside the interval
         double frac=Math.random();
         BigDecimal xtrm=new BigDecimal(0)
            .add(min.multiply(new BigDecimal(frac)))
            .add(max.multiply(new BigDecimal(1-frac)));
         
         // Newton method to find the root:
         IntPolynomial poly=st.get(0);
         IntPolynomial pder=der.get(0);
         int digs=2;
         for (int iter=0;iter<10;iter++) {
            BigDecimal y=poly.eval(xtrm);
            BigDecimal dy=pder.eval(xtrm);
            // A near-flat derivative would make the Newton step blow up.
            if (Math.abs(dy.doubleValue())<1e-12)
               break;
            BigDecimal dist=y.divide(dy,digs,RoundingMode.HALF_UP);
            // Scale minus precision is the number of zero digits right after the decimal point.
            // Example: 0.000123 has scale 6 and precision 3, giving 3. Above 30 means the
            // correction is below 1e-30. digs goes 2,4,8,16,32, so this takes at least five
            // iterations.
            int errdigs=dist.scale()-dist.precision();
            xtrm=xtrm.subtract(dist).setScale(digs,RoundingMode.HALF_UP);
            // Leaving the interval abandons this start. The root there is the only one, so a fresh
            // start or bisection still finds it.
            if ((xtrm.compareTo(min)<0)||(xtrm.compareTo(max)>0)) {
               break;
            }
            if (errdigs>30) {
               // The correction is small enough: the root is found
               multithread=false;
               break;
            }
            digs=Math.min(70,digs*2);
         }
         if (!multithread) {
            list.add(Expression.real(xtrm,true));
            // One root found and surely there is no root left
            break;
         }
      }
      if (multithread) {
         // Split the interval and search both halves
         BigDecimal middle=( (min.add(max))).divide(new BigDecimal(2) );
         list.addAll(sturmSolve(st,der,min,middle));
         list.addAll(sturmSolve(st,der,middle,max));
      }
      return list;
   }
   
   //=========================================================================
   // Counts the sign changes of the Sturm sequence at x
   //=========================================================================
   static private int evalSturm(ArrayList<IntPolynomial> st, BigDecimal x) {
      int roots=0;
      int ysign0=0;
      Iterator<IntPolynomial> iter=st.iterator();
      while (iter.hasNext()) {
         IntPolynomial p=iter.next();
         int sign=p.evalSign(x);
         // Zero values are skipped when counting sign changes
         if (sign==0) continue;
         if ((ysign0!=0)&&(ysign0!=sign)) 
            roots++;
         ysign0=sign;
      }
      return roots;
   }

   //=========================================================================
   // Builds the modified Sturm polynomial sequence
   //=========================================================================
   static private ArrayList<IntPolynomial> buildSturm(IntPolynomial poly) {
      // Sturm sequence: P, P' made primitive, then the negated scaled remainders until a zero
      // remainder.
      ArrayList<IntPolynomial>list=new ArrayList<IntPolynomial>();
      list.add(poly);
      {
         IntPolynomial p2=derive(poly);
         p2.divgcd();
         list.add(p2);
      }
      for (int i=2;;i++) {
         IntPolynomial p=rem(list.get(i-2),list.get(i-1));
         if ((p.degree==0)&&(p.coef[0]==0))
            break;
         p.negate();
         list.add(p);
      }
      return list;
   }

   //=========================================================================
    // Calculates the (scaled) remainder of this polynomial by p
    //=========================================================================
    private void remainder(IntPolynomial p) {
       // Any polynomial is divisible by a nonzero constant.
       if (p.degree==0) {
          setToConstant(0);
          return;
       }
       // A constant divided by a non-constant polynomial remains itself. Only its sign is kept,
       // which is all that Sturm counting reads.
       if (degree==0) {
          coef[0]=Utils.sign(coef[0]);
          return;
       }
      while ((degree>=p.degree)&&(degree>0)) {
         // make the leading coefficient of p positive
         long d1,d2;
         d1=p.coef[p.degree];
         d2=coef[degree];
         if (d1<0) {
            d1=-d1;
            d2=-d2;
         }
         long den=Utils.gcd(d2,d1);
         long f1=d1/den;
         long f2=d2/den;
         int i0=degree-p.degree;
         for (int i=0;i<degree;)
            coef[i++]*=f1;
         for (int i=0;i<p.degree;)
            coef[i0+i]-=f2*p.coef[i++];
         coef[degree]=0;
         reduce();
         divgcd();
      }
    }
    
    //=========================================================================
    // Reduces the coefficients by dropping the 0's from the high-degree 
    //=========================================================================
    private void reduce() {
       // Scanning from MAX_DEGREE recalculates the degree whether it rose or fell. It stops at 0,
       // so zero keeps degree 0.
       degree=MAX_DEGREE;
       while ((degree>0)&&(coef[degree]==0))
          degree--;
    }
    
    //=========================================================================
    // Divides all coeficiens with their GCD 
    //=========================================================================
    private void divgcd() {
       long den=0L;
       for (int i=0;i<=degree;i++) 
          den=Utils.gcd(den,coef[i]);
       // All coefficients are zero. Returning here avoids division by zero.
       if (den==0) return;
       for (int i=0;i<=degree;i++) 
          coef[i]/=den;
    }
}
