package galrozo;

/**
 * Class representing rational numbers. A rational number consists of numerator and
 * denominator and it is reduced to a unique normal form.
 */
public class Rational
{
    /**
     * The standard constructor. 
     * Sets the number to zero.
     */
    public Rational()
    {
        this.num = 0;
        this.den = 1;
    }
    
    /**
     * Constructor from integer number
     * @param value The integer number to initialize to. 
     */
    public Rational(long value)
    {
        // An integer over 1 is already in normal form, so normalize is not called.
        this.num = value;
        this.den = 1;
    }
    
    /**
     * Constructor from a fraction
     * @param numerator  Numerator of the fraction
     * @param denominator Denominator of the fraction 
     */
    public Rational(long numerator, long denominator)
    {
        set(numerator,denominator);
    }
    
    /**
     * Copy constructor
     * @param r the rational number to copy
     */
    public Rational(Rational r)
    {
        set(r);
    }
    
    /**
     * Sets the rational number to a fraction
     * @param numerator  Numerator of the fraction
     * @param denominator Denominator of the fraction
     */
    public void set(long numerator, long denominator)
    {
        this.num = numerator;
        this.den = denominator;
        normalize();
    }

    /**
     * Sets the rational number to an integer
     * @param numerator  Integer value
     */    
    public void set(long numerator)
    {
        this.num = numerator;
        this.den = 1;
    }
    
    /**
     * Sets the number to another rational number
     * @param r The number to set to
     */
    public void set(Rational r)
    {
        // Copies without normalizing, since r is expected to be in normal form already.
        this.num = r.num;
        this.den = r.den;
    }
    
    /**
     * Tests whether the denominator is one.
     * @return True if and only if the denominator is one, false otherwise.
     */
    public final boolean isInteger()
    {
        return this.den == 1;
    }

    /**
     * Tests whether the number is equal to a certain integer.
     * @param c the integer to test against.
     * @return True if and only if the denominator is 1 and numerator equals c.
     */
    public final boolean isInteger(long c)
    {
        return this.den == 1 && this.num == c;
    }
    
    /**
     * Tests whether the number is a natural number.
     * @return True if and only if the denominator is 1 and numerator is greater equal 0.
     */
    public final boolean isNatural()
    {
        return this.den == 1 && this.num >= 0;
    }
    
    /**
     * Is this rational a zero? I.e. is the fraction equal to 0/X where X is non zero.
     * @return True if and only if the numerator is zero.
     */
    public final boolean isZero()
    {
        return this.num == 0;
    }

    /**
     * Is this rational nonsensical? I.e. does it represent the fraction 0/0 
     * @return True is and only if the numerator and the denominater are zero.
     */
    public final boolean isNaN()
    {
        return this.num == 0 && this.den == 0;
    }

    /**
     * Is this rational infinite? I.e. does it represent the fraction X/0 for a non zero X.
     * @return True if and only if the denominater is zero.
     */
    public final boolean isInfinite()
    {
        // Also true for NaN, since 0/0 has a zero denominator.
        return this.den == 0;
    }
    
    /**
     * @return 0 if the number is 0, 1 if the number is positive, -1 if the number is 
     * negative. 
     */
    public final int getSign()
    {
        // After normalize every infinity is 1/0, so it reports 1, and NaN reports 0.
        if (this.num == 0)
            return 0;
        else if (this.num > 0)
            return 1;
        else
            return -1;
    }
    
    /**
     * @return The numerator of the reduced fraction
     */
    public final long numerator()
    {
        return this.num;
    }
    
    /**
     * @return The denominator of the reduced fraction
     */
    public final long denominator()
    {
        return this.den;
    }

    /**
     * Compares to rational numbers by comparing the cross products
     * of numerators and denominators.
     * @param r1 the first rational number to compare.
     * @param r2 the second rational number to compare.
     * @return -1 if r1 < r2, 0 if r1 == r2, 1 if r1 > r2.
     */
    public static int cmp( Rational r1, Rational r2 )
    {
        // Example: 1/2 against 2/3 gives 1*3 - 2*2 = -1, so the result is -1. Infinity 1/0
        // compares above every finite value, and NaN compares equal to everything. The products
        // are plain long arithmetic and wrap silently outside the long range.
        long x = r1.num*r2.den - r2.num*r1.den;
        if (x < 0)
            return -1;
        else if (x > 0)
            return 1;
        else
            return 0;
    }
    
    /**
     * Negates the number and keeps it in normal form.
     */
    public void negate()
    {
        // The denominator stays positive and the gcd is unchanged, so no normalize is needed. 1/0
        // becomes -1/0 and stays that way.
        this.num = -this.num;
    }
        
    /**
     * Adds another rational number to this. The result is reduced to a normal form.
     * @param r The rational number to add.
     */
    public void add(Rational r)
    {
        // Must run before the denominator is replaced, because it reads the old value. Example:
        // 1/2 + 1/3 gives 5/6.
        this.num = this.num*r.den + r.num*this.den;
        this.den = this.den * r.den;
        normalize();
    }

    /**
     * Subtracts another rational number from this. The result is reduced to a normal form.
     * @param r The rational number to subtract.
     */
    public void sub(Rational r)
    {
        this.num = this.num*r.den - r.num*this.den;
        this.den = this.den * r.den;
        normalize();
    }
    
    /**
     * Adds a integer number to this. The result is reduced to a normal form.
     * @param c The integer number to add.
     */
    public void add(long c)
    {
        // Example: 1/2 + 3 gives num 1 + 3*2 = 7, so the result is 7/2.
        this.num += c*this.den;
        normalize();
    }
    
    /**
     * Returns the sum of two rational numbers. The result is reduced.
     * @param r1 The first number to add.
     * @param r2 The second number to add.
     * @return The sum.
     */
    public static Rational add(Rational r1, Rational r2)
    {
        // Returns a new object and leaves both operands unchanged.
        return new Rational(r1.num*r2.den + r2.num*r1.den, r1.den*r2.den);
    }

    /**
     * Multiplies two rational numbers. The result is reduced to a normal form.
     * @param r The rational number to multiply with.
     */
    public void mul(Rational r)
    {
        this.num = (this.num) * r.num;
        this.den = (this.den) * r.den;
        normalize();
    }
    
    /**
     * Returns the product of two rational numbers. The result is reduced.
     * @param r1 the first factor.
     * @param r2 the second factor.
     * @return the product.
     */
    public static Rational mul(Rational r1, Rational r2)
    {
        return new Rational(r1.num*r2.num, r1.den*r2.den);
    }
    
    /**
     * Divides by another rational number. The result is reduced to a normal form.
     * @param r The rational number to divide by.
     */
    public void div(Rational r)
    {
        // Dividing by zero puts 0 into the denominator, which normalize turns into 1/0.
        this.num = (this.num) * r.den;
        this.den = (this.den) * r.num;
        normalize();
    }

    /**
     * Multiply with a integer number. This is done more efficiently than
     * with multiplying by the integer with denominator 1.
     * @param c the integer number to multiply with.
     */
    public void mul(long c)
    {
        // Multiplying by 0 yields 0/1 through normalize.
        this.num *= c;
        normalize();
    }

    /**
     * Inverts the fraction (takes the inverse element with respect to multiplication). Works even for zero,
     * the inverse of zero is infinity represented as 1/0.
     */
    public void invert()
    {
        // normalize moves any sign to the numerator: -2/3 becomes 3/-2 and then -3/2. 0/1 becomes
        // 1/0, and 1/0 becomes 0/1.
        long x = this.num;
        this.num = this.den;
        this.den = x;
        normalize();
    }
    
    /**
     * A print of the number as a fraction "numerator/denominator".
     */
    public String toString()
    {
        return Long.toString(num)+"/"+Long.toString(den);
    }
    
    
    //~~//~~ PRIVATE PART ~~//~~
    
    private long num;
    private long den;
    
    /**
     * Normalizes the rational number, i.e. makes denominator greater zero
     * and divides both numerator and denominator il possible by the
     * greatest common divisor.
     */
    private void normalize()
    {
        // NaN is checked first so that the zero and infinity rules below do not turn 0/0 into 0/1
        // or 1/0.
        if (this.num == 0 && this.den == 0)
            return;

        if (this.num == 0)
        {
            this.den = 1;
            return;
        }

        // Every X/0 becomes 1/0, so the sign of an infinity is dropped.
        if (this.den == 0)
        {
            this.num = 1;
            return;
        }
        
        // The sign lives in the numerator, so 3/-4 becomes -3/4.
        if (this.den < 0)
        {
            this.num = -this.num;
            this.den = -this.den;
        }
        // A denominator of 1 needs no reduction.
        if (this.den  <= 1)
            return;
        
        long g = Utils.gcd(this.num,this.den);
        this.num /= g;
        this.den /= g;
    }

}
