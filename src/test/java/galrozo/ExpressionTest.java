/*
 * Unit tests for Expression and its helpers that need no window: exact arithmetic, real roots,
 * bitmap rendering, pattern rules, existence conditions and typed insertion. Values are read only
 * after updateValues(null), which evaluated() and the tests call before any get...Value call.
 */
package galrozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.junit.Test;

public class ExpressionTest {
	private static Expression evaluated(String s) {
		Expression e = Expression.parse(s);
		e.updateValues(null);
		return e;
	}

	private static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	public void cubicWithoutMiddleTermsSolvesToItsNegativeRealRoot() {
		// The only real root of x^3+2 is -∛2, about -1.26. Both the polynomial's root list and the
		// equation's solution set must reach it within 1e-9.
		Expression root = IntPolynomial.parse("x^3+2").getRealRoots().get(0);
		root.updateValues(null);
		assertEquals(-Math.cbrt(2), root.getRealValue(), 1e-9);

		Expression equal = Utils.getSolutionSet(Expression.parse("x^3+2=0")).getOp(0);
		equal.updateValues(null);
		assertEquals(-Math.cbrt(2), equal.getRealValue(), 1e-9);
	}

	@Test
	public void powersKeepExactValuesForNegativeBasesAndExponents() {
		// (-2)^2 must stay exact, with numerator 4 and flagged as an integer. 2.5^-1 is exactly
		// 0.4, so the equation with 0.4 is true and the one with 0 is false.
		Expression square = evaluated("(-2)^2");
		assertEquals(4, square.getRationalValue().numerator());
		assertTrue(square.isInteger());

		VariableValues values = new VariableValues();
		values.setValue('x', Expression.integer(-2), Expression.FULL_DOMAIN);
		assertTrue(Expression.parse("x^2").isInDomain(Expression.RELATIVE_INT_DOMAIN, values));

		assertTrue(evaluated("[2.5]^[-1]=0.4").getBooleanValue());
		assertFalse(evaluated("[2.5]^[-1]=0").getBooleanValue());
	}

	@Test
	public void askingForARootsExactSumLeavesItsIndexAlone() {
		Expression root = Expression.parse("8@3");
		// The call is made only for its side effect, and the root's index operand must still read
		// 3 afterwards.
		root.isRationalSRSum();
		assertEquals(3, root.getOp(1).getIntegerValue());
	}

	@Test
	public void redrawingGivesTheSameImageAndBox() {
		ExpressionRenderContext context = new ExpressionRenderContext(12);
		Expression root = Expression.parse("x@2");
		int[] first = pixels(root.getBitmap(context));
		// Clearing the cached bitmap and drawing again must give identical pixels.
		root.clearBitmap();
		assertArrayEquals(first, pixels(root.getBitmap(context)));

		Expression indexed = Expression.parse("x_12");
		BufferedImage image = indexed.getBitmap(context);
		// The x_12 image must be 12 pixels wider than the reported width, within one pixel.
		assertEquals(image.getWidth() - 12, indexed.width(), 1.0);
	}

	@Test
	public void buttonIconHoldsAnExpressionTallerThanItsMinimum() {
		Expression e = Expression.parse("a/b");
		Icon icon = new MenuFactory(AppTranslator.createTranslator("en")).insertButton(new JPanel(), null,
				MenuFactory.MenuCommand.EDITOR_DIV, e, 0.0, 0.0).getIcon();
		BufferedImage image = e.getBitmap(new ExpressionRenderContext(14));
		BufferedImage shown = (BufferedImage) ((ImageIcon) icon).getImage();
		// The button's icon must equal the expression's size-14 bitmap cropped from row 6 down to
		// the icon's width and height.
		assertArrayEquals(pixels(image.getSubimage(0, 6, shown.getWidth(), shown.getHeight())), pixels(shown));
	}

	@Test
	public void fractionBarLiesAtTheMiddleOfTheEqualSign() {
		ExpressionRenderContext context = new ExpressionRenderContext(12);
		ExpressionRenderBox eq = context.getGlyphBox(ExpressionRenderContext.EQ_GLYPH);
		// The bar offset must be half of the = glyph's ascent minus its descent, within a pixel,
		// and above one pixel.
		assertEquals((eq.ascent - eq.descent) / 2, context.getBarOffset(), 1.0);
		assertTrue(context.getBarOffset() > 1.0);
	}

	@Test
	public void copyingANodeKeepsTheVariableIndex() {
		Expression e = Expression.parse("(x_1)+(A_2)");
		// Removing parentheses copies nodes, and the indices 1 and 2 must survive the copy.
		e.removeParentheses();
		assertEquals(Expression.parse("x_1+A_2").toString(), e.toString());
	}

	@Test
	public void userRulesMatchOnlyTheirOwnComparisonAndBoolean() {
		Expression swap = Expression.parse("A<B&=B>A");
		AMPatternRule rule = new AMPatternRule(swap.getOp(0), swap.getOp(1));
		// The rule maps its left operand to its right one, so x>y becomes y<x. The true-and rule
		// must not fire on a false operand and must reduce the true one to x=1.
		assertEquals(Expression.parse("y<x").toString(), rule.apply(Expression.parse("x>y")).toString());

		Expression and = Expression.parse("&T&AC&=C");
		AMPatternRule trueAnd = new AMPatternRule(and.getOp(0), and.getOp(1));
		assertFalse("[x]=[1]".equals(trueAnd.apply(Expression.parse("&F&Ax=1")).toString()));
		assertEquals("[x]=[1]", trueAnd.apply(Expression.parse("&T&Ax=1")).toString());
	}

	@Test
	public void undefinedConstantsAndNegativePowersAreNoPolynomials() {
		// x^-2 is built directly, without parsing, and must not count as equivalent to 1. The
		// equation with a square root of -4 must have no solution set.
		Expression xToMinusTwo = Expression.pow(Expression.variable('x'), Expression.integer(-2));
		assertFalse(Expression.areEquivalent(xToMinusTwo, Expression.integer(1)));
		assertNull(Utils.getSolutionSet(Expression.parse("x+[-4]@2=0")));
	}

	@Test
	public void existenceConditionsAndNegationsCoverEveryOperand() {
		// For x*y/z, only z needs a condition. The negation of that membership conjunction is
		// null. The comparator ranks x and y equal.
		assertEquals("[z]!=[0]", Expression.parse("x*y/z").getExistenceConditions().toString());
		assertNull(Expression.not(Expression.parse("x&I&[1,2&]&Ax=1")));
		assertEquals(0, new Expression.ExpressionCmp().compare(Expression.parse("x"), Expression.parse("y")));
	}

	@Test
	public void insertionKeepsTheTypeThatTheSlotAllows() {
		Expression e = Expression.parse("?&Ax=1");
		ExpressionCursor slot = new ExpressionCursor(new ExpressionCursor(null, 0), 0);
		// The slot is operand 0 of the root. Inserting the integer 3 returns null and changes
		// nothing, while the boolean fills the slot, giving [&T]&A[[x]=[1]].
		assertNull(e.insertExpression(slot, Expression.integer(3)));
		e.insertExpression(slot, Expression.bool(true));
		assertEquals("[&T]&A[[x]=[1]]", e.toString());
	}
}
