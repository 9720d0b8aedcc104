package galrozo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  This class represents a mathematical expression
 *
 *  An expression is represented by a tree-structure
 *  Leaves consist of numerical values or variables
 *  Internal nodes consist of operators which can have 1 to n operands
 */
public class Expression implements Cloneable
{
	private int     mType = 0;         //  the node type
	private long    mIntValue;         //  the associated numerical value for type integer
	private double  mRealValue;        //  the associated numerical value for type real
	private char    mCharValue;        //  the associated character
	private BigDecimal mBigDecimalValue; //  bigdecimal value
	private Rational   mRationalValue;   //  the associated rational value for rational nodes

	private double	mPickingDistance; 	//the real distance to hot point

	private boolean mInverted;              // if true: the operand is negated in sums and inverted in products

	private int     mVariant;          //  variant of the node type
	private ArrayList<Expression> mOps;  //  the operands
	public long mTimestamp;            //  this is general purpose
	public int mBits;                  //  this is general purpose

	private int mAllowedTypes;         //  a bit set of all applicable types
	private int mGraphVariables;       //  a bitwise representation of all variables to be shown in graphs
	private int mGraphColor;


	/**
	 * MVRPolynomial related methods for fast computations of member expressions
	 */

	/**
	 * This method converts a sub-tree to a Rational multi-variate polynomial
	 * @return null if the expression cannot be converted to a Rational multi-variate polynomial.
	 */
	public MVRPolynomial isMVRPolynomial()
	{
		// Only nodes whose type includes bit 1 can be polynomials.
		if (hasType(1) == false) return null;
		// A constant subtree is evaluated. If its value is not rational, the subtree is not a
		// polynomial.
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
			case 11:
			{
				MVRPolynomial p = new MVRPolynomial();
				p.add(new Rational(1L), new MVKey());
				for (int i = 0; i < mOps.size(); i++) {
					Expression op = mOps.get(i);
					MVRPolynomial q = op.isMVRPolynomial();
					if (q == null) return null;

					// A divisor is accepted only when it is a nonzero constant. Its reciprocal
					// scales the product, so x/4 becomes 1/4 * x.
					if (op.mInverted) {
						if (q.getDegree() > 0)
						{
							return null;
						}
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
			case 12:
			{
				MVRPolynomial p = new MVRPolynomial();
				for (int i = 0; i < mOps.size(); i++) {
					Expression op = mOps.get(i);
					MVRPolynomial q = op.isMVRPolynomial();
					if (q == null) return null;
					if (op.mInverted) {
						// An inverted summand is subtracted.
						q.neg();
					}
					p.add(q);
				}
				return p;
			}
			case 10:
			{
				Expression op = mOps.get(0);
				MVRPolynomial q = op.isMVRPolynomial();
				if (q == null) return null;
				q.neg();
				return q;
			}
			case 8:
			{
				Expression op0 = mOps.get(0);
				MVRPolynomial q = op0.isMVRPolynomial();
				if (q == null) return null;
				Expression op1 = mOps.get(1);
				if(op1.isInteger() == false)
				{
					return null;
				}

				long n = op1.getIntegerValue();
				MVRPolynomial p = new MVRPolynomial();
				// Starts from 1 and multiplies n times. Exponent 3 gives q*q*q, and exponent 0
				// gives 1.
				p.add(new Rational(1L), new MVKey());
				for (int i = 0; i < n; i++)
				{
					p = MVRPolynomial.product(p, q);
				}
				return p;
			}
			case 4:
			{
				MVRPolynomial p = new MVRPolynomial();
				// A variable becomes the monomial 1 * var^1.
				p.add(new Rational(1L), new MVKey(this.mCharValue, 1));
				return p;
			}
			case 6:
			{
				Expression formula = mOps.get(0);
				MVRPolynomial p = formula.isMVRPolynomial();
				return p;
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
		int n = 0;
		if(mOps != null)
		{
			n = mOps.size();
		}

		switch (mType)
		{
			case 1:
				return new RationalSRSum(mIntValue);
			case 4:
				return null;
			case 6:
				RationalSRSum ps = mOps.get(0).isRationalSRSum();
				return ps;

			case 12:
				RationalSRSum q = new RationalSRSum();
				for (int i = 0; i < n; i++) {
					Expression op = mOps.get(i);
					RationalSRSum p = op.isRationalSRSum();
					if (p == null) return null;
					if (op.isInverted()) q.sub(p);
					else q.add(p);
				}
				return q;
			case 10:
				RationalSRSum p = mOps.get(0).isRationalSRSum();
				if (p == null) return null;
				p.neg();
				return p;
			case 11:
				RationalSRSum r = new RationalSRSum(1L);
				for (int i = 0; i < n; i++) {
					Expression op = mOps.get(i);
					RationalSRSum p0 = op.isRationalSRSum();
					if (p0 == null) return null;
					if (op.isInverted()) r = RationalSRSum.div(r,p0);
					else r = RationalSRSum.mul(r, p0);
				}
				return r;
			case 8:
			case 9:
			{
				RationalSRSum p0 = mOps.get(0).isRationalSRSum();
				if (p0 == null) return null;

				mOps.get(1).updateValues(null);
				Rational s = mOps.get(1).getRationalValue();
				if (s == null) return null;
				// Type 9 uses the reciprocal of its second operand as the exponent.
				if (mType == 9) {
					s.invert();
				}
				// Only square roots are kept. A half exponent needs a rational base, and exponent
				// denominators above 2 give up.
				if (s.denominator() >= 2L && p0.isRational() == false)
				{
					return null;
				}
				else if (s.denominator() > 2L) {
					return null;
				}
				int numerator = (int) s.numerator();
				int exponent = (numerator > 0) ? numerator : -numerator;
				// Integer exponents are repeated products. For s = -2 the result is 1/(p0*p0).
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

				// A negative exponent swaps numerator and denominator, so a^(-k/2) is evaluated as
				// sqrt((den/num)^k).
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
				long freeNum = div_numerator/(baseSquareNum*baseSquareNum);

				long baseSquareDen = Utils.sqp(div_denominator);
				long freeDen = div_denominator/(baseSquareDen*baseSquareDen);

				// Multiplying inside and outside the root by freeDen keeps the radicand an
				// integer: sqrt(N/D) = baseSquareNum/(baseSquareDen*freeDen) *
				// sqrt(freeNum*freeDen). For example, base 1/2 with exponent 1/2 gives N = 1 and D
				// = 2, so the result is 1/2 * sqrt(2).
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
		if(mType == 12) {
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
		if(this.mType == 4)
			return true;

		if(this.mType == 1)
			return true;

		if(this.mType == 8)
		{
			if(mOps.get(0).isVariableNode() && mOps.get(1).isIntegerNode())
				return true;
			else
				return false;
		}
		else if(this.mType == 11)
		{
			int ops = mOps.size();
			for (int i = 0; i < ops; i++)
			{
				Expression op = mOps.get(i);
				// Integer factors may be inverted, so x/2 still counts as a monomial. Any other
				// inverted factor does not.
				if(op.isIntegerNode())
					continue;
				else if(op.isInverted() == true)
				{
					return false;
				}
				else if(op.isVariableNode())
					continue;
				else if (op.mType == 10 && op.mOps.get(0).isIntegerNode())
					continue;
				else if(op.mType == 8 && op.mOps.get(0).isVariableNode() && op.mOps.get(1).isIntegerNode())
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
		MVRPolynomial p = this.isMVRPolynomial();
		if (p != null)
		{
			return p.isZero();
		} else {
			// A power whose base surely reduces to zero is treated as zero, whatever its exponent.
			if (mType == 8)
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
		if (areEqual(e1, e2)){
			return true;
		}

		MVRPolynomial p1 = e1.isMVRPolynomial();
		MVRPolynomial p2 = e2.isMVRPolynomial();
		if (p1 != null && p2 != null) {
			p1.kadd(new Rational(-1L), p2);
			return p1.isZero();
		} else if (e1.getType() == 2 && e2.getType() == 2){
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
		// A numeric node is classified by its value when it has no variables, or when values for
		// them are given.
		if (hasType(1) == true && (getAllVariables() == 0 || variables != null)) {
			this.updateValues(variables);


			if(this.isNatural() == true)
			{
				return 0;
			}
			else if(this.isInteger() == true)
			{
				return 1;
			}
			else if(this.isRational() == true)
			{
				return 2;
			}
			else {
				return 3;
			}
		}
		switch (mType) {
			case 8:
				int domain0 = mOps.get(0).getMinimalDomain(variables);
				int domain1 = mOps.get(1).getMinimalDomain(variables);
					/**
					 * A natural exponent keeps the domain of the base
					 */
				if(domain1 == 0)
				{
					return domain0;
				}

				else if(domain1 == 1)
				{
					/**
					 * An integer exponent may give a rational
					 */

					return Math.max(domain0, 2);
				}
				else
				{
					return 3;
				}

			case 9:
				// Type 9 is always taken as real.
				return 3;
			case 4:
				// Without values, a variable is assumed natural.
				return 0;
			case 3:
				return mOps.get(0).getMinimalDomain(variables);
			case 11:
				int domain = 0;
				int n = mOps.size();
				for (int i = 0; i < n; i++) {
					Expression op = mOps.get(i);
					int opDomain = op.getMinimalDomain(variables);
					// An inverted factor is a divisor, so the product is at least rational even
					// for integer operands, as in 1 divided by 3.
					if(opDomain < 2 && op.isInverted())
					{
						opDomain = 2;
					}
					domain =  Math.max(domain, opDomain);
				}
				return domain;

			default:
				// Leaves not handled above need no larger domain.
				if(mOps == null)
				{
					return 0;
				}
				domain = 0;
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
		// 0 means no variable, as returned by getSingleVariable.
		if(var == 0)
		{
			return false;
		}
		if (mType == 4) {
			return (mCharValue == var);
		}

		switch (mType) {
			// These types report no variable without looking at their operands.
			case 1:
			case 2:
			case 3:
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
		if(mType == 4)
		{
			// A variable without an index contributes no bit.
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
		long variables = getAllVariables();
		if(variables == 0)
		{
			return 0;
		}


		// Bit k stands for the letter 'a' + k. A mask of 4 gives 'c', while a mask of 5 has two
		// bits and gives 0.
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

	public void toggleGraphVariable(int index)
	{
		// XOR flips one bit, so toggling twice restores the mask.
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
		// Only type 2 nodes take a real value.
		if(mType != 2)
		{
			return;
		}
		mRealValue = value;
	}

	public void setBigDecimalValue(BigDecimal value)
	{
		if(value==null)
		{
			return;
		}
		mBigDecimalValue = value;
		// The double copy is kept in step with the BigDecimal value. A null value is ignored.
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

		// Operands are compared only when both nodes have operand lists.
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
				if(a.mType == 3 && i == 1)
				{
					IntPolynomial p = c.isIntPolynomial();
					if(p == null) return false;
					IntPolynomial q = d.isIntPolynomial();
					if(q == null) return false;
					IntPolynomial pq = null;
					// With equal degrees, q is divided by p.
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
				// Operands that match as trees but differ in inversion make the nodes unequal.
				if(c.mInverted != d.mInverted)
				{
					return false;
				}
			}
		}

		switch(a.mType)
		{
			case 1:
			case 5:
				{
					if (a.mIntValue != b.mIntValue) {
						return false;
					}
					break;
				}
			case 2:
			{
				// Reals within 1e-13 count as equal. matches uses the looser 1e-11.
				if (Math.abs(a.mRealValue - b.mRealValue) > 1e-13) {
					return false;
				}
				break;
			}
			case 4:
			{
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
	 * of type 19 is compared by its first operand.
	 *
	 * @param n the node to compare to
	 * @param map any map that matches a symbol to a node tree
	 */
	public boolean matchesEx(Expression n, HashMap<Integer, Expression> map)
	{
		if (n == null ){
			return false;
		}
		Expression lhs = this;
		// A two-operand type 19 node is compared by its first operand, on either side.
		if (mType == 19) {
			if (mOps.size()==2){
				lhs = mOps.get(0);
			}
		}
		Expression target = n;
		if (n.mType == 19) {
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
		if (n == null )
		{
			return false;
		}

		// Inversion flags must agree even for a pattern variable, so x does not match a negated
		// operand.
		if (mInverted != n.mInverted) {
			return false;
		}

		// A pattern variable binds a copy of any subtree on first use, and later uses must equal
		// that binding. Bindings added before a mismatch stay in the map.
		if(mType == 4)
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

		// Types are compared only after the variable case, because a variable matches a node of
		// any type.
		if(mType != n.mType)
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
			case 1:
				match = (mIntValue == n.mIntValue);
				break;
			case 2:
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
		if(mType == 4)
		{
			Integer c = new Integer((int) mCharValue);
			if(map.containsKey(c) == true)
			{
				Expression e = map.get(c).clone();
				// The substituted copy takes over the variable's own inversion flag.
				e.mInverted = this.mInverted;
				return e;
			}
		}

		try
		{
			// super.clone copies fields shallowly, so the operand list is replaced below to keep
			// the source tree unshared.
			Expression instanceTree = (Expression)	super.clone();
			// The general purpose fields start at zero in every copy.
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
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError();
		}
	}
	/**
	 *  Returns an expression tree for the conditions where the expression tree is defined
	 */
	public Expression getExistenceConditions()
	{
		ArrayList<Expression> exists = new ArrayList<Expression>();
		appendExistenceConditions(exists);

		int n = exists.size();

		// Returns null when there are no conditions, a single condition directly, and otherwise
		// all of them under one type 17 node.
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
			return new Expression(17,  exists);
		}
	}


	private void appendExistenceConditions(ArrayList<Expression> list)
	{
		if(mOps == null || mOps.size() == 0)
		{
			return;
		}
		int n = mOps.size();

		switch(mType) {
			case 8:
			case 9:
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

		if (mType == 8) {

			Expression op1 = mOps.get(1);
			// The exponent is evaluated without variable values, and its rational value decides
			// which condition is added.
			op1.updateValues(null);
			/**
			 * A negative integer exponent needs a nonzero base, a non-integer exponent
			 * a nonnegative base, or a positive one if the exponent is negative
			 */
			Rational r = op1.getRationalValue();
			if (r.isInteger()) {
				if (r.getSign() < 0) {

					list.add(ne0(mOps.get(0)));
				}
				/**
				 * A nonnegative integer power is defined for all values of the base
				 */
			} else {

				if (r.getSign() >= 0) {
					list.add(ge0(mOps.get(0)));
				} else {
					list.add(gt0(mOps.get(0)));
				}
			}
		} else if (mType == 9) {
			list.add(ge0(mOps.get(0)));
		} else if (mType == 11 && n == 2 && mOps.get(1).isInverted()) {
			list.add(ne0(mOps.get(1)));
		}

		return;
	}

	/**
	 *  gets the operators
	 */
	public ArrayList<Expression> getOps()
	{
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

	public Expression deref()
	{
		if (mType != 6) {
			return this;
		} else {
			// Chains of type 6 nodes are followed to the first node of another type.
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
		if(mOps == null)
		{
			return;
		}
		// The operand is cloned, so the caller keeps its own copy. A node without an operand list
		// ignores the call.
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

	public void setInverted( boolean invert)
	{
		mInverted = invert;
	}

	public void setPickingDistance(double pickingDistance)
	{
		// Stores the distance from the picked point to the node's real value. A value of 2.5
		// picked at 3 gives 0.5.
		mPickingDistance = Math.abs(pickingDistance - mRealValue);

	}

	public double getPickingDistance()
	{
		return mPickingDistance;
	}

	/**
	 * @return true iff the expression is of type 4
	 */
	public boolean isSet()
	{
		return getType() == 4;
	}


	public boolean isNumerical()
	{
		return getType() == 1 && Double.isNaN(mRealValue) == false;
	}

	/**
	 * This method checks which types are allowed for the operands of the node
	 */

	public void updateAllowedTypes(int allowed)
	{
		mAllowedTypes = allowed;
		if(mOps == null)
		{
			return;
		}
		int ops = allowed; //By default pass on the same type, if there is no fixed typing constraint

		switch(mType) {
			case 2:
			case 3:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 16:
				// These node types force numeric operands of type 1.
				ops = 1;
				break;
			case 6:
				ops = allowed;
				break;
			case 13:
			case 14:
				// Types 13 and 14 take operands of type 4, and types 17 and 18 take operands of
				// type 2.
				ops = 4;
				break;
			case 15:
				// Type 15 mixes operand types: the first is numeric and the second is type 4. Both
				// are set directly, so the loop is skipped.
				mOps.get(0).updateAllowedTypes(1);
				mOps.get(1).updateAllowedTypes(4);
				return; //There is not need to continue
			case 17:
			case 18:
				ops = 2;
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
		switch(mType)
		{
			//Numerical types

			case 1:
			case 2:
			case 3:
			case 4:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 19:
				return  1;
			case 5:
			case 15:
			case 16:
			case 17:
			case 18:
				return 2;
			case 6:
				// A type 6 node has the type of its operand.
				Expression t = mOps.get(0);
				return t.getType();
			case 7:
			case 13:
			case 14:
				return 4;
			default:
				return 0;
		}
	}

	public boolean hasType(int r)
	{
		int type = getType();
		// Types are single bits (1, 2, 4), so the argument is tested as a set.
		if( (type & r) != 0) return true;
		else return false;
	}
}
