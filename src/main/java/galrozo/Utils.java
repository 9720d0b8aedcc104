/*
 * Static helpers used across the package: comparison-variant algebra, factoring an integer
 * polynomial over its real roots, turning a polynomial comparison into a solution set, integer
 * number theory, exact square roots, drawing a caption box and reading numbers from a Reader. No
 * method keeps state between calls. getSolutionSet tests each interval with sign and getCmpValue,
 * and sqrt builds on gcd and sqp. skipSpaces and parseLong step back one character with mark and
 * reset, so they need a Reader that supports both.
 */
package galrozo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.filechooser.FileFilter;

/**
 * Various utility methods
 * 
 */
public class Utils {
	/**
	 * Accumulates the size of items stacked vertically: width is the widest item and height is the
	 * running sum, so update(30,10) then update(50,5) leaves w=50, h=15; update never touches x or
	 * y, and clear zeroes all four.
	 */
	public static class VStack {
		public int y = 0, h = 0, w = 0, x = 0;

		public void update(int w, int h) {
			this.w = Math.max(this.w, w);
			this.h += h;
		}

		public void clear() {
			this.h = this.w = this.y = this.x = 0;
		}
	}

	/**
	 * Height of the coloured caption band drawn above y; CAPTION_BOX_BOTTOM is where the
	 * square-cornered fill starts, so the band's lower corners come out square.
	 */
	public static final int CAPTION_BOX_TOP = 20;
	public static final int CAPTION_BOX_BOTTOM = 4;

	/**
	 * Accepts every directory, so a chooser can still navigate, plus files whose lowercased
	 * extension equals mExt exactly; since getExtension lowercases, only a lowercase mExt can ever
	 * match a file.
	 */
	static class ExtFileFilter extends FileFilter {
		private String mComment, mExt;

		public ExtFileFilter(String comment, String ext) {
			mComment = new String(comment);
			mExt = new String(ext);
		}

		public String getDescription() {
			return mComment + " (*." + mExt + ")";
		}

		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			String ext = getExtension(f);
			if (ext == null)
				return false;
			if (ext.equals(mExt))
				return true;
			return false;
		}

		/**
		 * Null when there is no dot, when the dot is the first character (".cfg") or when it is
		 * the last ("a."); "Data.TXT" gives "txt".
		 */
		public static String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');
			if (i > 0 && i < s.length() - 1)
				ext = s.substring(i + 1).toLowerCase();
			return ext;
		}
	}

	/**
	 * Variant that keeps the meaning when the two operands are swapped: a<b is b>a, while EQ and
	 * NE are symmetric; unknown variants pass through unchanged.
	 */
	public final static int exchangedCMPVariant(int t) {
		switch (t) {
		case Expression.VARIANT_CMP_EQ:
		case Expression.VARIANT_CMP_NE:
			return t;
		case Expression.VARIANT_CMP_LT:
			return Expression.VARIANT_CMP_GT;
		case Expression.VARIANT_CMP_GT:
			return Expression.VARIANT_CMP_LT;
		case Expression.VARIANT_CMP_LE:
			return Expression.VARIANT_CMP_GE;
		case Expression.VARIANT_CMP_GE:
			return Expression.VARIANT_CMP_LE;
		default:
			return t;
		}
	}

	/**
	 * Logical negation of the variant, e.g. not(a<b) is a>=b; unknown variants pass through
	 * unchanged.
	 */
	public final static int notCMPVariant(int t) {
		switch (t) {
		case Expression.VARIANT_CMP_EQ:
			return Expression.VARIANT_CMP_NE;
		case Expression.VARIANT_CMP_NE:
			return Expression.VARIANT_CMP_EQ;
		case Expression.VARIANT_CMP_LT:
			return Expression.VARIANT_CMP_GE;
		case Expression.VARIANT_CMP_GT:
			return Expression.VARIANT_CMP_LE;
		case Expression.VARIANT_CMP_LE:
			return Expression.VARIANT_CMP_GT;
		case Expression.VARIANT_CMP_GE:
			return Expression.VARIANT_CMP_LT;
		default:
			return t;
		}
	}

	/**
	 * Decides the comparison from a three-way result cmp (negative, zero, positive), e.g. LE with
	 * cmp=-1 is true; an unknown variant yields false.
	 */
	public final static boolean getCmpValue(int v, int cmp) {
		switch (v) {
		case Expression.VARIANT_CMP_EQ:
			return cmp == 0;
		case Expression.VARIANT_CMP_NE:
			return cmp != 0;
		case Expression.VARIANT_CMP_LT:
			return cmp < 0;
		case Expression.VARIANT_CMP_GT:
			return cmp > 0;
		case Expression.VARIANT_CMP_LE:
			return cmp <= 0;
		case Expression.VARIANT_CMP_GE:
			return cmp >= 0;
		default:
			return false;
		}
	}

	/**
	 * Builds the factorized form of a polynomial from its real roots; the
	 * remaining part without real roots is kept as a single factor.
	 * 
	 * @param input
	 *            the polynomial to be factorized
	 * @param par
	 *            the variable to use in the factorized form
	 * @return the factorized polynomial as an Expression
	 */
	public static Expression getFactorizedForm(IntPolynomial input, char par) {
		// c[i] holds the coefficient of par^i, and k is the degree of the quotient still left to
		// factor.
		int deg = input.getDegree();
		BigDecimal[] c = new BigDecimal[deg + 1];
		for (int i = 0; i <= deg; i++)
			c[i] = new BigDecimal(input.getCoef(i));
		ArrayList<Expression> factors = new ArrayList<Expression>();
		ArrayList<Expression> v = input.getRealRoots();
		int k = deg;
		BigDecimal r = null;
		// Each root is retried in the inner loop until it stops dividing the quotient, so a double
		// root yields two equal factors.
		for (Expression e : v) {
			// The exact BigDecimal value is preferred; the double value is only a fallback.
			e.updateValues(null);
			r = e.getBigDecimalValue();
			if (r == null)
				r = new BigDecimal(e.getRealValue());
			while (true) {
				BigDecimal P = new BigDecimal(0);
				// Horner evaluation of the current quotient at r; a result above 1e-8 in magnitude
				// means r no longer divides it.
				for (int i = k; i >= 0; i--)
					P = P.multiply(r).add(c[i]);
				if (Math.abs(P.stripTrailingZeros().doubleValue()) > 0.00000001)
					break;
				Expression f = null;
				// A negative real root r gives par + |r| rather than par - (-|r|), and a negated
				// root -x gives par + x.
				if (e.isRealNode()) {
					if (r.signum() < 0)
						f = Expression.add(Expression.variable(par),
								Expression.real(r.negate(), true));
					else
						f = Expression.sub(Expression.variable(par),
								Expression.real(r, true));
				} else if (e.hasNodeType(Expression.NEGATE_NODE))
					f = Expression.add(Expression.variable(par), e.getOp(0));
				else
					f = Expression.sub(Expression.variable(par), e);
				f.canonicalize();
				factors.add(f);
				// synthetic division of the coefficients by (par - r)
				P = c[k];
				BigDecimal prev = null;
				// Each new coefficient is the old one plus r times the previous new one, and the
				// remainder is dropped; e.g. x^2-3x+2 with r=1 turns c[1],c[0] into 1,-2, i.e.
				// x-2.
				for (int i = k - 1; i >= 0; i--) {
					BigDecimal q = P;
					if (prev != null)
						q = q.add(r.multiply(prev));
					P = c[i];
					prev = q.stripTrailingZeros();
					// Caps the scale at 20 digits so repeated divisions by an inexact root don't
					// grow the BigDecimal without bound.
					if (prev.scale() > 20)
						prev = prev.setScale(20, BigDecimal.ROUND_HALF_DOWN);
					c[i] = prev;
				}
				k--;
				// Degree 0 means every root was split off and only the constant leading
				// coefficient remains.
				if (k == 0)
					break;
			}
			if (k == 0)
				break;
		}
		// The leading coefficient becomes the first factor unless it is 1.
		if (k == 0) {
			long l = input.getCoef(input.getDegree());
			if (l != 1)
				factors.add(0, Expression.integer(l));
		} else {
			// Otherwise the leftover quotient is rebuilt term by term from the highest power,
			// skipping coefficients under 1e-8; a negative coefficient is stored by magnitude with
			// the inverted flag set.
			ArrayList<Expression> e = new ArrayList<Expression>();
			Expression f = null;
			for (int i = k; i >= 0; i--) {
				if (Math.abs(c[i].doubleValue()) < 0.00000001)
					continue;
				boolean neg = false;
				if (c[i].signum() < 0) {
					neg = true;
					f = Expression.real(c[i].negate(), true);
				} else
					f = Expression.real(c[i], true);
				if (i == 1)
					f = Expression.mul(f, Expression.variable(par));
				else if (i > 1)
					f = Expression.mul(f, Expression.pow(Expression
							.variable(par), Expression.integer(i)));
				e.add(f);
				f.setInverted(neg);
			}
			if (e.size() == 1)
				factors.add(e.get(0));
			else if (e.size() > 1)
				factors.add(new Expression(Expression.SUM_NODE, e));
		}
		// A lone factor is returned bare rather than wrapped in a one-element product.
		if (factors.size() == 1)
			return factors.get(0);
		Expression f = new Expression(Expression.PRODUCT_NODE, factors);
		f.canonicalize();
		return f;
	}

	/**
	 * Goes down in the expression tree and replaces every node equal to one
	 * of the stored factorized forms by the expanded polynomial.
	 * 
	 * @param e
	 *            the Expression to be unfactorized
	 * @param h
	 *            the polynomials with their factorized forms
	 */
	static void unfactorPolynomials(Expression e, HashMap<IntPolynomial, Expression> h) {
		// Post-order walk: children are replaced before the node itself is compared.
		int n = e.getNOps();
		for (int i = 0; i < n; i++)
			unfactorPolynomials(e.getOp(i), h);
		if (!e.hasNodeType(Expression.PRODUCT_NODE))
			return;
		char par = e.getSingleVariable();
		// A zero char from getSingleVariable skips the node; only the first entry in h that
		// matches replaces it, in place via setTo.
		if (par == 0)
			return;
		for (IntPolynomial p : h.keySet()) {
			if (Expression.areEqual(e, h.get(p))) {
				e.setTo(p.toExpression(par));
				return;
			}
		}
	}

	/**
	 * Returns null unless input is a CMP_NODE and the difference of its sides is a polynomial
	 * that scales to integer coefficients.
	 */
	public static Expression getSolutionSet(Expression input) {
		if (!input.hasNodeType(Expression.CMP_NODE))
			return null;
		// Moves everything to one side, so the question becomes left(x) t 0.
		Expression left = Expression.sub(input.getOp(0), input.getOp(1));
		RealPolynomial POL = new RealPolynomial();
		if (!left.isRealPolynomial(POL))
			return null;
		IntPolynomial ipol = POL.scalesToIntPolynomial();
		if (ipol == null)
			return null;
		ArrayList<Expression> roots = ipol.getRealRoots();
		Expression rootsExpression = ipol.toExpression('Z');
		for (Expression r : roots) {
			// Each root is rewritten as a rootof over the same polynomial written in 'Z'.
			r.setTo(Expression.rootof(r, rootsExpression));
			r.updateValues(null);
		}
		// Ascending order makes consecutive roots bound the intervals, visited left to right.
		Collections.sort(roots, new Expression.ExpressionCmp());
		int t = input.getNodeVariant();
		// -1e100 stands for minus infinity; e.g. x^2-1<0 has roots -1 and 1, test points near
		// -5e99, 0 and 5e99 give signs +,-,+, so only the interval holding 0 is inverted and both
		// roots stay excluded because LT is false at 0.
		double lastval = -1.0E100;
		Subset subset = new Subset(false);
		for (Expression r : roots) {
			double newval = r.getRealValue();
			// the boundary is included when equality satisfies the comparison
			subset.insertBoundary(r, Utils.getCmpValue(t, 0));
			double t0 = 0.5 * (lastval + newval);
			double u0 = ipol.eval(t0);
			// sign applies a 1e-8 tolerance, so a test point where the polynomial is nearly zero
			// counts as equality.
			if (Utils.getCmpValue(t, sign(u0))) {
				subset.invertInterval(t0);
			}
			lastval = newval;
		}
		double t0 = 0.5 * (lastval + 1.0E100);
		double u0 = ipol.eval(t0);
		if (Utils.getCmpValue(t, sign(u0)))
			subset.invertInterval(t0);
		return subset.toExpression();
	}

	public static void renderCaptionBox(Graphics2D g2d, int x, int y, int w,
			int h, String caption, float hue) {
		// The outline is 24 pixels taller than h; it starts CAPTION_BOX_TOP above y and so ends at
		// y+h+4.
		int dh = 10 + 14;
		g2d.setColor(Color.getHSBColor(hue, 1f, 0.7f));
		g2d.fill(new RoundRectangle2D.Float(x - 1, y - CAPTION_BOX_TOP, w + 1,
				CAPTION_BOX_TOP, 8, 8));
		g2d.fill(new Rectangle2D.Float(x - 1, y - CAPTION_BOX_TOP
				+ CAPTION_BOX_BOTTOM, w + 1, CAPTION_BOX_TOP
				- CAPTION_BOX_BOTTOM));
		RoundRectangle2D.Float rect = new RoundRectangle2D.Float(x - 1, y
				- CAPTION_BOX_TOP, w + 1, h + dh, 8, 8);
		g2d.setColor(Color.black);
		g2d.draw(rect);
		g2d.setFont(new Font("SansSerif", Font.BOLD, 12));
		TextLayout tl = new TextLayout(caption, g2d.getFont(), g2d
				.getFontRenderContext());
		float deltaX = (float) tl.getBounds().getWidth();
		g2d.setColor(Color.white);
		// Centres the caption horizontally by its measured width, with the baseline 5 pixels above
		// y.
		tl.draw(g2d, x + (w - deltaX) * 0.5f, y - 5);
	}

	/**
	 * Fills v with the prime factors, smallest first, with -1 first for a negative n; e.g. -60
	 * gives [-1,2,2,3,5], while 0, 1 and -1 give [0], [1] and [-1].
	 */
	public static void factor(long n, ArrayList<Long> v) {
		v.clear();
		if (n < 0) {
			v.add(-1L);
			n = -n;
		}
		if (n <= 1) {
			if (v.isEmpty())
				v.add(n);
			return;
		}
		long p = 2;
		while (n % p == 0) {
			n /= p;
			v.add(p);
		}
		p = 3;
		while (n % p == 0) {
			n /= p;
			v.add(p);
		}
		p = 5;
		while (n % p == 0) {
			n /= p;
			v.add(p);
		}
		// After 2, 3 and 5, trial divisors are b plus 1, 7, 11, 13, 17, 19, 23 and 29 for b = 0,
		// 30, 60, and so on, the residues coprime to 30; the first pass skips 1. Composite
		// divisors such as 49 never divide, because their prime factors are already gone.
		long b = 0;
		while (true) {
			p = b + 1;
			if (p > 1) {
				while (n % p == 0) {
					n /= p;
					v.add(p);
				}
				// Once p*p exceeds what is left, the remainder is 1 or a prime, and it is added
				// after the loop.
				if (p * p > n)
					break;
			}
			p = b + 7;
			while (n % p == 0) {
				n /= p;
				v.add(p);
			}
			if (p * p > n)
				break;
			p = b + 11;
			while (n % p == 0) {
				n /= p;
				v.add(p);
			}
			if (p * p > n)
				break;
			p = b + 13;
			while (n % p == 0) {
				n /= p;
				v.add(p);
			}
			if (p * p > n)
				break;
			p = b + 17;
			while (n % p == 0) {
				n /= p;
				v.add(p);
			}
			if (p * p > n)
				break;
			p = b + 19;
			while (n % p == 0) {
				n /= p;
				v.add(p);
			}
			if (p * p > n)
				break;
			p = b + 23;
			while (n % p == 0) {
				n /= p;
				v.add(p);
			}
			if (p * p > n)
				break;
			p = b + 29;
			while (n % p == 0) {
				n /= p;
				v.add(p);
			}
			if (p * p > n)
				break;
			b += 30;
		}
		if (n > 1)
			v.add(n);
	}

	/**
	 * Calculates the gcd of the two parameters
	 * 
	 * @param a
	 *            one number
	 * @param b
	 *            another number
	 * @return the Greatest Common Divisor of a and b
	 */
	public static long gcd(long a, long b) {
		// Euclid on absolute values, so gcd(-12,18)=6 and gcd(0,0)=0.
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;
		if (a == 0L)
			return b;
		if (b == 0L)
			return a;
		long da = a, db = b, dc;
		while (db != 0L) {
			dc = da % db;
			da = db;
			db = dc;
		}
		return da;
	}

	/* sign: 0, 1 or -1 */
	public static int sign(long a) {
		if (a < 0)
			return -1;
		else if (a > 0)
			return 1;
		return 0;
	}

	/**
	 * Values within 1e-8 of zero count as zero.
	 */
	public static int sign(double a) {
		if (a < -0.00000001)
			return -1;
		else if (a > 0.00000001)
			return 1;
		return 0;
	}

	public static long abs(long a) {
		return (a < 0) ? -a : a;
	}

	/**
	 * Computes a raised to the power p by repeated squaring.
	 * 
	 * @return a to the power p, 1 when p is not positive, 0 when a is 0
	 */
	public static long pow(long a, int p) {
		long a_q, a_s;
		if (a == 0)
			return 0;
		if (p <= 0)
			return 1;
		a_q = a;
		a_s = 1;
		// Binary exponentiation: pow(3,5) multiplies a_s by 3, then by 81, for 243.
		while (true) {
			if ((p & 1) != 0)
				a_s *= a_q;
			p >>= 1;
			if (p == 0)
				break;
			a_q *= a_q;
		}
		return a_s;
	}

	/**
	 * Calculates the largest s such that s * s divides the input argument.
	 * For example the result for 24 is 2.
	 * 
	 * @param input
	 *            - the input argument
	 * @return the square root of the square part of input
	 */
	public static long sqp(long input) {
		if (input < 0)
			input = -input;
		// Everything up to 3, zero included, has no square factor above 1.
		if (input <= 3)
			return 1;
		long p, b, result = 1;
		p = 4;
		// Divides out whole squares, multiplying result by each root; 72 gives 72/4=18 (result 2),
		// then 18/9=2 (result 6).
		while (input % p == 0) {
			input /= p;
			result *= 2;
		}
		p = 9;
		while (input % p == 0) {
			input /= p;
			result *= 3;
		}
		p = 25;
		while (input % p == 0) {
			input /= p;
			result *= 5;
		}
		b = 0;
		while (true) {
			long p1 = (b + 1) * (b + 1);
			if (b + 1 > 1) {
				while (input % p1 == 0) {
					input /= p1;
					result *= (b + 1);
				}
				// Once the square exceeds the remaining input, no larger square can divide it.
				if (p1 > input)
					break;
			}
			p = (b + 7) * (b + 7);
			while (input % p == 0) {
				input /= p;
				result *= (b + 7);
			}
			if (p > input)
				break;
			p = (b + 11) * (b + 11);
			while (input % p == 0) {
				input /= p;
				result *= (b + 11);
			}
			if (p > input)
				break;
			p = (b + 13) * (b + 13);
			while (input % p == 0) {
				input /= p;
				result *= (b + 13);
			}
			if (p > input)
				break;
			p = (b + 17) * (b + 17);
			while (input % p == 0) {
				input /= p;
				result *= (b + 17);
			}
			if (p > input)
				break;
			p = (b + 19) * (b + 19);
			while (input % p == 0) {
				input /= p;
				result *= (b + 19);
			}
			if (p > input)
				break;
			p = (b + 23) * (b + 23);
			while (input % p == 0) {
				input /= p;
				result *= (b + 23);
			}
			if (p > input)
				break;
			p = (b + 29) * (b + 29);
			while (input % p == 0) {
				input /= p;
				result *= (b + 29);
			}
			if (p > input)
				break;
			b += 30;
		}
		return result;
	}

	/**
	 * Same principle as sqp, with cubes
	 * 
	 * @param input
	 *            - the input argument
	 * @return the largest c such that c * c * c divides input
	 */
	public static long cbp(long input) {
		if (input < 0)
			input = -input;
		if (input <= 3)
			return 1;
		long p, b, result = 1;
		// Same wheel as sqp with cubes; 432 gives 432/8=54 (result 2), then 54/27=2 (result 6).
		p = 8;
		while (input % p == 0) {
			input /= p;
			result *= 2;
		}
		p = 27;
		while (input % p == 0) {
			input /= p;
			result *= 3;
		}
		p = 125;
		while (input % p == 0) {
			input /= p;
			result *= 5;
		}
		b = 0;
		while (true) {
			long p1 = (b + 1) * (b + 1) * (b + 1);
			if (b + 1 > 1) {
				while (input % p1 == 0) {
					input /= p1;
					result *= (b + 1);
				}
				if (p1 > input)
					break;
			}
			p = (b + 7) * (b + 7) * (b + 7);
			while (input % p == 0) {
				input /= p;
				result *= (b + 7);
			}
			if (p > input)
				break;
			p = (b + 11) * (b + 11) * (b + 11);
			while (input % p == 0) {
				input /= p;
				result *= (b + 11);
			}
			if (p > input)
				break;
			p = (b + 13) * (b + 13) * (b + 13);
			while (input % p == 0) {
				input /= p;
				result *= (b + 13);
			}
			if (p > input)
				break;
			p = (b + 17) * (b + 17) * (b + 17);
			while (input % p == 0) {
				input /= p;
				result *= (b + 17);
			}
			if (p > input)
				break;
			p = (b + 19) * (b + 19) * (b + 19);
			while (input % p == 0) {
				input /= p;
				result *= (b + 19);
			}
			if (p > input)
				break;
			p = (b + 23) * (b + 23) * (b + 23);
			while (input % p == 0) {
				input /= p;
				result *= (b + 23);
			}
			if (p > input)
				break;
			p = (b + 29) * (b + 29) * (b + 29);
			while (input % p == 0) {
				input /= p;
				result *= (b + 29);
			}
			if (p > input)
				break;
			b += 30;
		}
		return result;
	}

	/**
	 * Simplified square root of n/d with a rational denominator, or null when d is 0 or n/d is not
	 * positive.
	 */
	static Expression sqrt(long n, long d) {
		if (d == 0)
			return null;
		if (d < 0) {
			n = -n;
			d = -d;
		}
		if (n <= 0)
			return null;
		long p;
		Expression e = null, r = null;
		long g = gcd(n, d);
		if (g != 1) {
			n /= g;
			d /= g;
		}
		// Pulls square parts out of both sides; e.g. sqrt(8,3) gives d1=2, n=2, d2=1, d=3.
		long d1 = sqp(n);
		n /= (d1 * d1);
		long d2 = sqp(d);
		d /= (d2 * d2);
		// rationalize the denominator
		if (d != 1) {
			// Multiplying top and bottom by the square-free d clears the root below the line; for
			// 8/3 this gives d2=3, n=6, so the result is 2*sqrt(6)/3.
			d2 *= d;
			n *= d;
			d = 1;
		}
		if (n == 1)
			e = Expression.integer(d1);
		else if (d1 == 1)
			e = Expression.root(Expression.integer(n), 2L);
		else {
			e = Expression.integer(d1);
			p = n;
			e = Expression.mul(e, Expression.root(Expression.integer(p), 2L));
		}
		if (d != 1 || d2 != 1) {
			if (d == 1)
				r = Expression.integer(d2);
			else if (d2 == 1)
				r = Expression.root(Expression.integer(d), 2L);
			else {
				r = Expression.integer(d2);
				p = d;
				r = Expression.mul(r, Expression.root(Expression.integer(p), 2L));
			}
		}
		if (r != null)
			e = Expression.div(e, r);
		return e;
	}

	static void skipSpaces(Reader r) throws IOException {
		int c;
		while (true) {
			// Marking before each read lets reset step back exactly the one non-space character;
			// only ' ' is skipped, and end of stream just stops.
			r.mark(1);
			c = r.read();
			if (c < 0)
				break;
			if (c != ' ') {
				r.reset();
				break;
			}
		}
	}

	// base 10 digits; -1 when no digit is read
	static long parseLong(Reader r) throws IOException {
		long n = -1;
		while (true) {
			r.mark(1);
			int c = r.read();
			if (c >= '0' && c <= '9')
				n = ((n < 0) ? 0 : (10 * n)) + (c - '0');
			else
				break;
		}
		// Steps back over the character that ended the number, so the caller reads it next; "42+"
		// returns 42 and leaves '+'.
		r.reset();
		return n;
	}
}
