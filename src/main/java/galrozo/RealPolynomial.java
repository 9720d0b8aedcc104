package galrozo;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Container class for real polynomials stored in dense form */
public class RealPolynomial implements Cloneable {
	
	/**
	 * Highest degree kept. Products that go beyond it lose their higher terms.
	 */
	static final int MAX_DEGREE= 10;
	
	private BigDecimal coef[];
	private int degree;
	
	public RealPolynomial()
	{
		coef= new BigDecimal[MAX_DEGREE+1];
		this.setToConstant(0);
	}

	public RealPolynomial(IntPolynomial p)
	{
		coef= new BigDecimal[MAX_DEGREE+1];
		this.setToConstant(0);
		degree= p.getDegree();
		for (int i=0; i <= degree; ++i)
			coef[i]= new BigDecimal(p.getCoef(i));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override public RealPolynomial clone()
	{
		RealPolynomial poly= null;
		try {
			poly = (RealPolynomial) super.clone();
			// A new array is needed so the clone's coefficients can be changed on their own. The
			// BigDecimal values can be shared because they are immutable.
			poly.coef= new BigDecimal[MAX_DEGREE+1];
			for (int i= 0; i<= RealPolynomial.MAX_DEGREE; ++i)
				poly.coef[i]= this.coef[i];
			poly.degree= this.degree;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(); // should not happen since we implement Cloneable
		}
		return poly;
	}

	/** Sets p= K 
	 * @param K Decimal constant */
	public void setToConstant(BigDecimal K)
	{
		setToMonomial(K, 0);
	}

	/** Sets p= K 
	 * @param K Integer constant */
	public void setToConstant(long K)
	{
		setToMonomial(new BigDecimal(K), 0);
	}

	/** Set p=kx^n 
	 * @param kK coefficient
	 * @param n degree */
	public void setToMonomial(BigDecimal kK, int n)
	{
		for (int i= 0; i <= MAX_DEGREE; ++i)
			coef[i]= new BigDecimal(0);
		// A zero coefficient gives the zero polynomial of degree 0, whatever n is. Otherwise n
		// must be 0..MAX_DEGREE.
		if (kK.signum() == 0)
			degree= 0;
		else {
			coef[n]= kK;
			degree= n;
		}
	}

	/** Set p=kx^n 
	 * @param kK coefficient
	 * @param n degree */
	public void setToMonomial(long kK, int n)
	{
		setToMonomial(new BigDecimal(kK), n);
	}

	/** Gets current degree
	 * @return current degree */
	public int getDegree()
	{
		return degree;
	}

	/** Gets k-th coefficient
	 * @param k number of coefficient 
	 * @return k-th coefficient */
	public BigDecimal getCoef(int k)
	{
		return coef[k];
	}

	/**
	 * Evaluate p(x)
	 * @param x - value of argument
	 * @return P(x)
	 */
	public BigDecimal eval(BigDecimal x)
	{
		BigDecimal s= new BigDecimal(0);
		// Horner's scheme, starting from the highest coefficient.
		for (int k= degree; k >= 0; k--)
			s= s.multiply(x).add(coef[k]);
		return s.stripTrailingZeros();
	}

	public String toString()
	{
		String s= new String("");
		if (degree < 0)
			return s+ "[INVALID POLYNOMIAL]";
		boolean flag= true;
		for (int i= degree; i >= 0; --i) {
			// Rounds to 10 places for display only; the stored coefficients are unchanged.
			BigDecimal ar= coef[i].setScale(10, RoundingMode.HALF_DOWN);
			int sign= ar.signum();
			if (sign != 0) {
				if (sign < 0) {
					s+= " - ";
					ar= ar.negate();
				}
				else if (! flag) {
					s+= " + ";
				}
				s+= ar.toString();
				if (i > 1)
					s+= "*X^"+ Integer.toString(i);
				else if (i > 0)
					s+= "*X";
				flag= false;
			}
		}
		if (flag)
			s+= "0";
		return s;
	}

	/** Unary minus operation on p */
	public void negate()
	{
		for (int n=0; n<=degree; ++n) {
			coef[n]= coef[n].negate();
		}
	}

	/** Addition operator */
	public void add(RealPolynomial q)
	{
		for (int k= 0; k <= RealPolynomial.MAX_DEGREE; ++k) {
			coef[k]= coef[k].add(q.coef[k]);
		}
		degree= Math.max(degree, q.degree);
		rescale();
	}

	/** Multiplication operator */
	public void mul(RealPolynomial q)
	{
		// Keeps the old coefficients because coef is rebuilt while products are accumulated.
		BigDecimal a[]= coef;
		coef= new BigDecimal[MAX_DEGREE+1];
		for (int k= 0; k <= RealPolynomial.MAX_DEGREE; ++k)
			coef[k]= new BigDecimal(0);
		for (int i= 0; i <= degree; ++i) {
			for (int j= 0; j <= q.degree; ++j) {
				// Products of degree above MAX_DEGREE are dropped.
				if (i+j > RealPolynomial.MAX_DEGREE)
					break;
				coef[i+j]= coef[i+j].add(a[i].multiply(q.coef[j]));
			}
		}
		degree= Math.min(RealPolynomial.MAX_DEGREE, degree + q.degree);
		rescale();
	}
	
	/** Try rescale coefficients to integer one
	 * @return IntPolynomial - result coefficients */
	public IntPolynomial scalesToIntPolynomial()
	{
		IntPolynomial ipoly= new IntPolynomial();
		// Tries integer multipliers 1..100 and returns null if none makes every coefficient an
		// integer within 1e-8. Example: 0.5x+0.25 fails at scales 1 to 3 and becomes 2x+1 at scale
		// 4.
		for (long scale= 1; scale <= 100; scale+= 1) {
			BigDecimal Scale= new BigDecimal(scale);
			ipoly.setToConstant(0);
			boolean scale_found= true;
			for (int k= 0; k <= degree; k++) {
				// Goes through double, so the check only holds to double precision.
				double s1= coef[k].multiply(Scale).doubleValue();
				double s2= Math.floor(s1 + 0.5);
				if (Math.abs(s1 - s2) > 1e-8) {
					scale_found= false;
					break;
				}
				ipoly.setCoef(k, (long)s2);
			}
			if (scale_found)
				return ipoly;
		}
		return null;
	}
	
	/**
	 * Rounds the coefficients below the leading one to 30 decimal places
	 */
	private void rescale()
	{
		for (int k= 0; k < degree; k++)
			coef[k]= coef[k].setScale(MAX_DEGREE*3, RoundingMode.HALF_DOWN);
	}
	
}
