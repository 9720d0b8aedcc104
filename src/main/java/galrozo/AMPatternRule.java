/*
 * Works as a two-way rewrite between patterns mA and mB. apply first matches mA against a clone of
 * the input and instantiates mB with the bindings. If that fails, it matches mB and instantiates
 * mA. check reports whether either direction matches. Inversion is cleared on both patterns and on
 * the cloned input, so it plays no part in matching.
 */
package galrozo;

import java.util.HashMap;

public class AMPatternRule extends AMRule {
	private Expression mA;
	private Expression mB;

	@Override public Expression apply(Expression e) {
		HashMap<Integer,Expression> vars = new HashMap<Integer,Expression>();
		e = e.clone();
		e.setInverted(false);
		Expression cond = null;
		// The second operand of a two-operand CASE_NODE input is reattached as the condition of the
		// result.
		if(e.hasNodeType(Expression.CASE_NODE) && e.hasNOps(2)) cond = e.getOp(1);
		Expression b = null;
		if(mA.matchesEx(e, vars)) b = mB.instanciate(vars);
		if(b == null) {
			// The bindings are cleared before the reverse match, so the failed first attempt
			// leaves none behind.
			vars.clear();
			if(mB.matchesEx(e, vars)) b = mA.instanciate(vars);
		}
		if(b == null) return null;
		return Expression.condition(b, cond);
	}

	@Override public int check(Expression e) {
		HashMap<Integer,Expression> vars = new HashMap<Integer,Expression>();
		e = e.clone();
		e.setInverted(false);
		if(mA.matchesEx(e, vars)) return MATCH_NOARG;
		vars.clear();
		if(mB.matchesEx(e, vars)) return MATCH_NOARG;
		return NO_MATCH;
	}
	
	AMPatternRule(Expression a, Expression b) {
		super();
		mA = a;
		mA.setInverted(false);
		mB = b;
		mB.setInverted(false);
		setDescriptionExpression(Expression.arrow(Expression.VARIANT_ARROW_LR, mA, mB));
	}
}
