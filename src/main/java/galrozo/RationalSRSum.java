/*
 * Holds an exact sum of terms a*SQRT(r), with a rational coefficient and a radicand r of at least
 * 1, as a list of RSRTerm objects kept in a normal form: sorted by ascending radicand, one term
 * per radicand, and no zero coefficients. Each mutating operation appends raw terms and then calls
 * normalize, which sorts, merges equal radicands and drops zeros. That lets isZero, isRational and
 * getRationalValue read their answer straight off the list. Products multiply every pair of terms,
 * and div clears radicals from the divisor by repeated conjugate multiplication before scaling by
 * the inverted rational remainder.
 */
package galrozo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

/** A sum of terms a*SQRT(r) where a is rational number and r is a positive integer 
 * 
 */
public class RationalSRSum {

	/** Inner class to represent a term of the sum 
	 * 
	 */
	private static class RSRTerm implements Comparable<RSRTerm> {
		private Rational mA;
		private long mR;
		
		public RSRTerm(long a)
		{
			mA= new Rational(a);
			mR= 1;
		}

		public RSRTerm(Rational a)
		{
			mA= new Rational(a);
			mR= 1;
		}

		public RSRTerm(long a, long r)
		{
			mA= new Rational(a);
			// A non-positive radicand is replaced by 1, so the term becomes the plain rational a.
			mR= (r>0) ? r : 1;
			normalize();
		}

		public RSRTerm(Rational a, long r)
		{
			mA= new Rational(a);
			mR= (r > 0) ? r : 1;
			normalize();
		}
		
		public RSRTerm(RSRTerm other)
		{
			this.mA= new Rational(other.mA);
			this.mR= other.mR;
		}
		
		public Rational getA() { return mA; }
		public long getR() { return mR; }
		
		public boolean isZero()
		{
			return mA.isZero();
		}
		
		private void normalize()
		{
			// When Utils.sqp returns s above 1, s moves out of the root: with s=2 and r=12,
			// a*SQRT(12) becomes 2a*SQRT(3). Only the two constructors that take a radicand run
			// this step.
			long sqp= Utils.sqp(mR);
			if (sqp > 1) {
				mA.mul(sqp);
				mR /= sqp*sqp;
			}
		}
		
		public void add(RSRTerm other)
		{
			// Terms with different radicands cannot be merged, so the call leaves this term
			// unchanged; normalize calls it only on terms whose radicands are equal.
			if (this.mR != other.mR) {
				return;
			}
			this.mA.add(other.mA);
		}

		public void neg()
		{
			this.mA.negate();
		}
		
		public static RSRTerm add(RSRTerm a, RSRTerm b)
		{
			if (a.mR != b.mR)
				return null;
			Rational r= Rational.add(a.mA, b.mA);
			return new RSRTerm(r, a.mR);
		}

		public static RSRTerm mul(RSRTerm a, RSRTerm b)
		{
			Rational r= Rational.mul(a.mA, b.mA);
			// SQRT(a)*SQRT(b) is SQRT(a*b), and the constructor then pulls squares out, so
			// SQRT(2)*SQRT(6) first gives SQRT(12) and is then normalized.
			long ro= a.mR*b.mR;
			return new RSRTerm(r, ro);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object) */
		@Override public int compareTo(RSRTerm other)
		{
			// Ordering by radicand first puts terms that share a radicand next to each other after
			// sorting, which normalize relies on to merge them in one pass.
			if (this.mR < other.mR)
				return -1;
			if (this.mR > other.mR)
				return 1;
			return Rational.cmp(this.mA, other.mA);
		}
		
	}
	
	/** Members */
	private ArrayList<RSRTerm> mTerms;
	
	/* Public methods */
	/** Constructs a null sum */
	public RationalSRSum()
	{
		mTerms= new ArrayList<RSRTerm>();
	}

	/** Constructs the sum with single term a */
	public RationalSRSum(long a)
	{
		mTerms= new ArrayList<RSRTerm>();
		// Zero coefficients are never stored, so a zero input gives the empty list that isZero
		// tests.
		if (a != 0)
			mTerms.add(new RSRTerm(a));
	}

	/** Constructs the sum with single term a */
	public RationalSRSum(Rational a)
	{
		mTerms= new ArrayList<RSRTerm>();
		if (! a.isZero())
			mTerms.add(new RSRTerm(a));
	}

	/** Constructs the sum with single term a*SQRT(r) */
	public RationalSRSum(long a, long r)
	{
		mTerms= new ArrayList<RSRTerm>();
		if (a != 0)
			mTerms.add(new RSRTerm(a, r));
	}

	/** Constructs the sum with single term a*SQRT(r) */
	public RationalSRSum(Rational a, long r)
	{
		mTerms= new ArrayList<RSRTerm>();
		if (! a.isZero())
			mTerms.add(new RSRTerm(a, r));
	}

	/** Copy constructor */
	public RationalSRSum(RationalSRSum other)
	{
		mTerms= new ArrayList<RSRTerm>();
		ListIterator<RSRTerm> it= other.mTerms.listIterator();
		while (it.hasNext()) {
			mTerms.add(new RSRTerm(it.next()));
		}
	}
	
	/** Tests is it a null sum */
	public boolean isZero()
	{
		return mTerms.isEmpty();
	}

	/** Tests is it a rational number */
	public boolean isRational()
	{
		if (mTerms.isEmpty())
			return true;
		if (mTerms.size() > 1)
			return false;
		// Relies on the normal form: a single remaining term with radicand 1 is a plain rational.
		return mTerms.get(0).getR() == 1;
	}

	/** If it a rational number, return it as rational value */
	public Rational getRationalValue()
	{
		if (mTerms.isEmpty())
			return new Rational(0);
		if (mTerms.size() > 1)
			return null;
		if (mTerms.get(0).getR() != 1)
			return null;
		return new Rational(mTerms.get(0).getA());
	}
	
	/** This += k*args2; k == 0 leaves this unchanged */
	public void kadd(long k, RationalSRSum args2)
	{
		if (k == 0) {
			return;
		}
		ListIterator<RSRTerm> it= args2.mTerms.listIterator();
		Rational k1= new Rational(k);
		while (it.hasNext()) {
			RSRTerm t= it.next();
			// k == 1 copies the terms unchanged; any other k scales each coefficient, so k = -1
			// turns 3*SQRT(2) into -3*SQRT(2) for sub.
			if (k == 1)
				this.mTerms.add(new RSRTerm(t));
			else
				this.mTerms.add(new RSRTerm(Rational.mul(k1, t.getA()), t.getR()));
		}
		// The appended terms may share radicands with existing ones, so they must be merged here
		// to restore the normal form.
		this.normalize();
	}
	
	/** This += other */
	public void add(RationalSRSum other)
	{
		kadd(1, other);
	}

	/** This -= other */
	public void sub(RationalSRSum other)
	{
		kadd(-1, other);
	}

	/** this += other */
	public void add(RSRTerm other)
	{
		this.mTerms.add(new RSRTerm(other));
		this.normalize();
	}

	/** Make this= -this */
	public void neg()
	{
		if (mTerms.isEmpty())
			return;
		ListIterator<RSRTerm> it= this.mTerms.listIterator();
		while (it.hasNext()) {
			it.next().neg();
		}
	}

	/** Returns sum */
	public static RationalSRSum sum(RationalSRSum a, RationalSRSum b)
	{
		RationalSRSum sum= new RationalSRSum(a);
		sum.add(b);
		return sum;
	}

	/** Returns sum */
	public static RationalSRSum sum(RationalSRSum a, RSRTerm b)
	{
		RationalSRSum sum= new RationalSRSum(a);
		sum.add(b);
		return sum;
	}

	/** Returns product of a*b */
	public static RationalSRSum mul(RationalSRSum a, RationalSRSum b)
	{
		RationalSRSum mul= new RationalSRSum();
		ListIterator<RSRTerm> ai= a.mTerms.listIterator();
		while (ai.hasNext()) {
			RSRTerm t1= ai.next();
			ListIterator<RSRTerm> bi= b.mTerms.listIterator();
			while (bi.hasNext()) {
				RSRTerm t2= bi.next();
				// Every pair of terms is multiplied, so n and m terms give n*m raw terms before
				// normalize merges them.
				mul.mTerms.add(RSRTerm.mul(t1, t2));
			}
		}
		mul.normalize();
		return mul;
	}
	
	/**
	 *This *= q 
	 */
	public void mul(Rational q)
	{
		ListIterator<RSRTerm> it= this.mTerms.listIterator();
		while (it.hasNext()) {
			// The coefficient object returned by getA is changed in place; normalize then drops
			// any term that became zero, as when q is 0.
			it.next().getA().mul(q);
		}
		this.normalize();
	}

	/** result= a/b */
	public static RationalSRSum div(RationalSRSum a, RationalSRSum b)
	{
		RationalSRSum q= new RationalSRSum(a);
		RationalSRSum r= new RationalSRSum(b);
		while (! r.isRational()) {
			int l= r.mTerms.size();
			// Because the list is sorted, the last term has the largest radicand, and adding -2
			// times it gives the conjugate z with that term's sign flipped. For b = 1 + SQRT(2), z
			// = 1 - SQRT(2), r*z = -1 and q = a*(1 - SQRT(2)); the final inversion of -1 then
			// gives a*(SQRT(2) - 1).
			RSRTerm tz= RSRTerm.mul(new RSRTerm(-2), r.mTerms.get(l-1));
			RationalSRSum z= RationalSRSum.sum(r, tz);
			q= RationalSRSum.mul(q, z);
			r= RationalSRSum.mul(r, z);
		}
		// Once r is rational it holds either no terms or one term with radicand 1, and that term's
		// coefficient is inverted and multiplied into q.
		Rational r1= r.isZero() ? new Rational(0) : r.mTerms.get(0).getA();
		r1.invert();
		q.mul(r1);
		return q;
	}
	
	/**
	 * Output method 
	 */
	public String toString()
	{
		if (mTerms.isEmpty())
			return "0";
		String result= "";
		boolean flag= true;
		ListIterator<RSRTerm> it= this.mTerms.listIterator();
		while (it.hasNext()) {
			RSRTerm t= it.next();
			long na= t.getA().numerator();
			long da= t.getA().denominator();
			long r= t.getR();
			// Negative coefficients print with a spaced minus, even on the first term, so the
			// output can start with " - ". For the terms -1/2 and 3*SQRT(2) the result is " - 1/2
			// + 3*SQRT(2)"; a denominator is written after the root, as in 3*SQRT(2)/5.
			if (na < 0) {
				result+= " - "+ Long.toString(-na);
			}
			else if (flag) {
				result+= Long.toString(na);
			}
			else {
				result+= " + "+ Long.toString(na);
			}
			if (r > 1) {
				result+= "*SQRT("+ Long.toString(r) +")";
			}
			if (da > 1) {
				result+= "/"+ Long.toString(da);
			}
			flag= false;
		}
		return result;
	}

	/**
	 * Converts sum to expression 
	 */
	public Expression toExpression()
	{
		if (mTerms.isEmpty())
			return Expression.integer(0);
		ArrayList<Expression> elems= new ArrayList<Expression>();
		ListIterator<RSRTerm> it= this.mTerms.listIterator();
		while (it.hasNext()) {
			RSRTerm t= it.next();
			long na= t.getA().numerator();
			long da= t.getA().denominator();
			if (na == 0) // Skip zero coefficients
				continue;
			int sign= 1;
			if (na < 0) {
				sign=-1;
				na= -na;
			}
			long r= t.getR();
			Expression e;
			if (r <= 1) {
				e= Expression.rational(na, da);
			}
			else {
				e= Expression.root(Expression.integer(r), 2);
				// A coefficient of 1 is left out, so 1*SQRT(5) becomes the bare root.
				if (na > 1) {
					e= Expression.mul(Expression.integer(na), e);
				}
				if (da > 1) {
					e= Expression.div(e, Expression.integer(da));
				}
			}
			// A leading negative term is wrapped in Expression.neg; later negative terms are built
			// from the positive value and flagged with setInverted instead.
			if (sign < 0) {
				if (elems.isEmpty()) {
					e= Expression.neg(e);
				}
				else {
					e.setInverted(true);
				}
			}
			elems.add(e);
		}
		// 12 is the sum expression type
		Expression r= new Expression(Expression.SUM_NODE, elems);
		r.canonicalize();
		return r;
	}
	
	/** Normalize the sum */
	private void normalize()
	{
		ArrayList<RSRTerm> oterms= mTerms;
		mTerms= new ArrayList<RSRTerm>();
		// Sorting with compareTo groups equal radicands. The loop then accumulates each group in
		// tc and emits it when the radicand changes, skipping zero inputs and any group that sums
		// to zero, so 2*SQRT(3), -2*SQRT(3) and 1 yield just 1.
		Collections.sort(oterms);
		ListIterator<RSRTerm> it= oterms.listIterator();
		long r;
		RSRTerm tc= null;
		while (it.hasNext()) {
			RSRTerm t= it.next();
			r= t.getR();
			if (t.isZero())
				continue;
			if (tc == null) {
				// tc is a copy, so adding into it leaves the sorted input terms untouched.
				tc= new RSRTerm(t);
			}
			else {
				if (tc.getR() != r) {
					if (! tc.isZero())
						mTerms.add(tc);
					tc= new RSRTerm(t);
				}
				else {
					tc.add(t);
				}
			}
		}
		if (tc != null) {
			if (! tc.isZero())
				mTerms.add(tc);
		}
		oterms.clear();
	}

}
