/*
 * Groups the AMRule subclasses used as computation steps. Each one pairs a check, which returns
 * NO_MATCH, MATCH_NOARG, MATCH_VAR_ARG or MATCH_SPECIAL, with an apply, applyVar or applySpecial
 * that builds the rewritten expression. Most checks build the rewritten form themselves,
 * canonicalize it and compare it with areEqual, so a rule whose result would equal its input is
 * not offered. Many apply methods call check first and return null on NO_MATCH. EliminateVariable
 * and InstanciateVariable work on an ExpressionSubset rather than a bare expression. SimplifyFull
 * chains polynomial expansion and RationalSRSum reduction as one composite rule.
 */
package galrozo;

import java.util.ArrayList;
import java.util.HashMap;

public class AMComputationRules {

    /**
     ** Simplifying a set expression
     **/

    public static class SimplifySetExp extends AMRule {
        @Override public String descriptionString() { return "rule_simplify_set"; } // Simplification de l'Ensemble

        @Override public Expression apply(Expression e) {
            if(e == null) return null;
            // A null from fromExpression means the expression has no Subset form, and that null is
            // passed back as the result.
            Subset s = Subset.fromExpression(e);
            if(s == null) return null;
            return s.toExpression();
        }
        
        /**
         * Offered only for set expressions that change when rebuilt through Subset. An
         * unchanged round trip returns NO_MATCH, so the rule never shows up as a no-op.
         */
        @Override public int check(Expression e) {
            if(e == null) return NO_MATCH;
            if(!e.hasType(Expression.SET_TYPE_BIT)) return NO_MATCH;
            Subset s = Subset.fromExpression(e);
            if(s == null) return NO_MATCH;
            Expression se = s.toExpression();
            if(se == null) return NO_MATCH;
            if(Expression.areEqual(e, se)) return NO_MATCH;
            return MATCH_NOARG;
        }
    }
    
    /**
     ** Simplifying a boolean expression
     **/

    public static class SimplifyBooleanExp extends AMRule {
        @Override public String descriptionString() { return "rule_simplify_bool_exp"; } // Simplification booléenne/binaire

        /**
         * There is no null test or check call here. Cloning first keeps simplifyBoolean, whose
         * result is read back from the same object, from altering the caller's expression.
         */
        @Override public Expression apply(Expression e) {
            e = e.clone();
            e.simplifyBoolean();
            return e;
        }
        
        @Override public int check(Expression e) {
            if(e == null) return NO_MATCH;
            if(!e.hasType(Expression.BOOLEAN_TYPE_BIT)) return NO_MATCH;
            // check simplifies a clone in the same way as apply, so the comparison matches what
            // apply would return.
            Expression ce = e.clone();
            ce.simplifyBoolean();
            if(Expression.areEqual(e, ce)) return NO_MATCH;
            return MATCH_NOARG;
        }
    }
    
    /**
     ** Absorbtion of a constant in a boolean operator
     **/

    public static class AbsorbBoolean extends AMRule {
        /**
         * Node type the rule acts on; the constructor chooses the description from it, and check
         * and apply derive the absorbing constant from it.
         */
        private int mType;

        public AbsorbBoolean(int type) {
            mType = type;
            // AND_NODE selects the first description; any other type gets the second.
            if(mType == Expression.AND_NODE) {
                setDescriptionExpression("[C_1 &A C_2 &A $ &A &F] &> [&F]");
            } else {
                setDescriptionExpression("[C_1 &O C_2 &O $ &O &T] &> [&T]");
            }
        }

        @Override public Expression apply(Expression e) {
            if(check(e) == NO_MATCH) return null;
            // The result is the absorbing constant alone, whatever the other operands are: true
            // for OR_NODE, false otherwise. For example, x &O y &O &T gives true.
            return Expression.bool(mType == Expression.OR_NODE);
        }
        
        @Override public int check(Expression e) {
            if(e == null) return NO_MATCH;
            if(!e.hasNodeType(mType)) return NO_MATCH;
            // With OR_NODE the absorbing constant is true; otherwise it is false. apply must use
            // the same test.
            boolean a = (mType == Expression.OR_NODE);
            int nops = e.getNOps();
            for(int i = 0; i < nops; i++) {
                Expression op = e.getOp(i);
                // One absorbing operand anywhere in the list is enough for a match.
                if(op.isBooleanNode(a)) return MATCH_NOARG;
            }
            return NO_MATCH;
        }
    }

    /**
     ** Remove an expression from a boolean operator
     **/

    public static class RemoveBoolean extends AMRule {
        /**
         * Node type the rule acts on; its neutral constant is true for AND_NODE and false for any
         * other type.
         */
        private int mType;

        public RemoveBoolean(int type) {
            mType = type;
            if(mType == Expression.AND_NODE) {
                setDescriptionExpression("[C_1 &A C_2 &A $ &A &T] &> [C_1 &A C_2 &A $]");
            } else {
                setDescriptionExpression("[C_1 &O C_2 &O $ &O &F] &> [C_1 &O C_2 &O $]");
            }
        }

        @Override public Expression apply(Expression e) {
            if(check(e) == NO_MATCH) return null;
            ArrayList<Expression> ops = new ArrayList<Expression>();
            // a is the neutral constant, which is dropped: true for AND, false otherwise. This
            // test must stay the same as the one in check.
            boolean a = (mType == Expression.AND_NODE);
            int nops = e.getNOps();
            for(int i = 0; i < nops; i++) {
                Expression op = e.getOp(i);
                if(!op.isBooleanNode(a)) {
                    ops.add(op);
                }
            }
            // When every operand was neutral, the neutral constant itself is returned. For
            // example, true AND true gives true.
            if(ops.isEmpty()) return Expression.bool(a); 
            // A single survivor is returned bare rather than as a one-operand node. For example, x
            // AND true gives x.
            if(ops.size() == 1) return ops.get(0); 
            // Two or more survivors keep the original node type, in their original order.
            return new Expression(mType, ops);
        }
        
        /**
         * Matches when at least one operand is the neutral constant of mType.
         */
        @Override public int check(Expression e) {
            if(e == null) return NO_MATCH;
            if(!e.hasNodeType(mType)) return NO_MATCH;
            boolean a = (mType == Expression.AND_NODE);
            int nops = e.getNOps();
            for(int i = 0; i < nops; i++) {
                Expression op = e.getOp(i);
                if(op.isBooleanNode(a)) return MATCH_NOARG;
            }
            return NO_MATCH;
        }
    }

    /**
     ** Eliminating a variable
     **/

    public static class EliminateVariable extends AMRule {
        @Override public String descriptionString() { return "rule_eliminate_var"; }

        AppManager mManager;
        
        EliminateVariable(AppManager manager) {
            mManager = manager;
        }

        /**
         * Holds the AND_NODE found on the subset path together with the index of the operand, the
         * equation, that the path goes into.
         */
        private static class SystemAndIndex {
            Expression system;
            int index;
        }
        
        /**
         * Recurses first, so the deepest AND_NODE on the subset path wins. Only a node whose
         * subset step has a child qualifies, and the index is the operand that path goes into.
         */
        private SystemAndIndex getSystemAndIndex(Expression e, ExpressionSubset s) {
            SystemAndIndex si = null;
            // Each subset step picks operand s.index, and s.child continues the path one level
            // down.
            if(s.child != null) {
                si = getSystemAndIndex(e.getOp(s.index), s.child);
                if(si != null) return si;
            }
            if(e.hasNodeType(Expression.AND_NODE) && s.child != null) {
                si = new SystemAndIndex();
                si.system = e;
                si.index = s.index;
            }
            return si;
        }

        @Override public Expression applySpecial(ExpressionSubset s) {
            if(checkSpecial(s) != MATCH_SPECIAL) return null;
            
            // The root is cloned so that the substitution does not alter the expression on
            // display. getSystemAndIndex then walks the clone with the same subset path, which
            // works because the clone has the same structure.
            Expression e = s.root.clone();
            // si is not null here, because checkSpecial has just passed on the same path.
            SystemAndIndex si = getSystemAndIndex(e, s);
            Expression system = si.system;
            int systemix = si.index;
            Expression eq = system.getOp(systemix);
            Expression var_exp = eq.getOp(0);
            Expression val_exp = eq.getOp(1);
            char var = var_exp.getVariable();
            
            int nops = system.getNOps();
            ArrayList<Expression> ops = system.getOps();
            
            HashMap<Integer,Expression> variables = new HashMap<Integer,Expression>();
            // The map is keyed by the variable's character code and sends it to the right-hand
            // side. For example, with x=2 AND x+y=5 and the equation at index 0, the other operand
            // becomes 2+y=5 and is then canonicalized.
            variables.put(new Integer(var),val_exp);
            
            // The chosen equation is skipped, so x=2 stays in the system while its variable is
            // removed from the other operands.
            for(int i = 0; i < nops; i++) if(i != systemix) {
                Expression op = ops.get(i).instanciate(variables);
                op.canonicalize();
                ops.set(i, op);
            }
            return e;
        }
        
        /**
         * A bare expression never matches; this rule is offered only through checkSpecial on a
         * selected subset.
         */
        public int check(Expression e) {
            return NO_MATCH;
        }

        /**
         * Returns MATCH_SPECIAL only when the chosen operand is a CMP_NODE with VARIANT_CMP_EQ,
         * has a lone variable on the left, and has a right side free of that variable. That
         * variable must also appear in another operand of the system, or the substitution would
         * change nothing.
         */
        @Override public int checkSpecial(ExpressionSubset s) {
            if(s == null) return NO_MATCH;
            SystemAndIndex si = getSystemAndIndex(s.root, s);

            if(si == null || si.system == null) return NO_MATCH;
            Expression eq = si.system.getOp(si.index);
            
            if(!eq.hasNodeType(Expression.CMP_NODE)) return NO_MATCH;
            if(!eq.hasNodeVariant(Expression.VARIANT_CMP_EQ)) return NO_MATCH;
            
            Expression var_exp = eq.getOp(0);
            Expression val_exp = eq.getOp(1);
            
            if(!var_exp.isVariableNode()) return NO_MATCH;
            
            // The variable sets are bit masks, so the overlap tests below use & and the union uses
            // |.
            int vars = var_exp.getAllVariables();
            
            // For example, x = y+1 passes, while x = x+1 is refused because x appears on both
            // sides.
            if((val_exp.getAllVariables() & vars) != 0) return NO_MATCH;
            
            // Union of the variables in every operand of the system other than the equation.
            int oldvars = 0;
            int nops = si.system.getNOps();
            for(int i = 0; i < nops; i++) if(i != si.index) {
                oldvars |= si.system.getOp(i).getAllVariables();
            }
            
            if((oldvars & vars) == 0) return NO_MATCH;
            
            return MATCH_SPECIAL;
        }
    }

    /**
     ** Instanciating a variable
     **/

    public static class InstanciateVariable extends AMRule {
        @Override public String descriptionString() { return "rule_instanciate_var"; }

        AppManager mManager;
        
        InstanciateVariable(AppManager manager) {
            mManager = manager;
        }

        @Override public Expression applySpecial(ExpressionSubset s) {
            if(checkSpecial(s) == NO_MATCH) return null;
            
            // checkSpecial has ensured that the selected expression is a VARIABLE_NODE and that
            // the manager holds a value for it.
            Expression var_exp = s.getExpression();
            Expression e2 = s.root;
            
            char var = var_exp.getVariable();
            HashMap<Integer,Expression> variables = new HashMap<Integer,Expression>();
            Expression val_exp = mManager.getALVariableValue(var);
            variables.put(new Integer(var),val_exp);
            
            // Builds a four-operand CASE_NODE. The first pair is the instantiated root with the
            // condition var = value, and the second is the unchanged root with var ≠ value. For
            // example, root x+1 with a stored value 3 for x gives 3+1 when x=3 and x+1 when x≠3.
            ArrayList<Expression> ops = new ArrayList<Expression>();
            Expression valEq = Expression.variable(var);
            
            // The substitution is applied to s.root, the whole expression, not only to the
            // selected variable node.
            ops.add(e2.instanciate(variables));
            ops.add(Expression.cmp(Expression.VARIANT_CMP_EQ, valEq, val_exp));
            // The root itself is added here, not a clone.
            ops.add(e2);
            ops.add(Expression.cmp(Expression.VARIANT_CMP_NE, valEq, val_exp));
            return new Expression(Expression.CASE_NODE, ops);
        }
        
        public int check(Expression e) {
            return NO_MATCH;
        }

        /**
         * Offered only on a VARIABLE_NODE whose variable has a stored value in the manager.
         */
        @Override public int checkSpecial(ExpressionSubset s) {
            if(s == null) return NO_MATCH;
            
            Expression var_exp = s.getExpression();
            if(!var_exp.hasNodeType(Expression.VARIABLE_NODE)) return NO_MATCH;

            char var = var_exp.getVariable();
            if(mManager.getALVariableValue(var) == null) return NO_MATCH;
            
            return MATCH_SPECIAL;
        }
    }

    /**
     ** Simplify an expression combining RSRS and MVRPolynomial
     **/

    public static class SimplifyFull extends AMCompositeRule {
        @Override public String descriptionString() { return "rule_simplify_full"; }

        /**
         * The parts are added in this order: polynomial expansion first, then reduction to a
         * RationalSRSum.
         */
        public SimplifyFull() {
            add(new ExpandMVRPolynomial());
            add(new EvalToRSRS());
        }
    }

    /**
     ** Evaluating to a Rational
     **/

    public static class EvalToRational extends AMRule {
        @Override public String descriptionString() { return "rule_simplify_num_exp"; }
        public static final int NO_RESTRICTION = 0;
        public static final int RESTRICT_TO_SUM = 1;
        public static final int RESTRICT_TO_PRODUCT = 2;
        /**
         * Selects which node type check requires: SUM_NODE, PRODUCT_NODE, or none for
         * NO_RESTRICTION.
         */
        private int mRestriction;
        
        public EvalToRational(int restriction) {
            mRestriction = restriction;
            // NO_RESTRICTION and any other value leave the description expression unset here.
            switch(mRestriction) {
                case RESTRICT_TO_SUM:
                    setDescriptionExpression("a_1+a_2+$ &> x");
                    break;
                case RESTRICT_TO_PRODUCT:
                    setDescriptionExpression("a_1*a_2*$ &> x");
                    break;
            }
        }

        @Override public Expression apply(Expression e) {
            if(check(e) == NO_MATCH) return null;
            // check has already run updateValues on e, so the value read here is the refreshed
            // one.
            Rational val = e.getRationalValue();
            if(val == null) return null;
            // The result is rebuilt as a plain rational from the numerator and the denominator.
            return Expression.rational(val.numerator(), val.denominator());
        }

        /**
         * Calls updateValues on the argument itself, not on a copy, before reading its value. A
         * value that is already in canonical form gives NO_MATCH.
         */
        @Override public int check(Expression e) {
            if(e == null) return NO_MATCH;
            if(mRestriction == RESTRICT_TO_SUM && !e.hasNodeType(Expression.SUM_NODE)) return NO_MATCH;
            if(mRestriction == RESTRICT_TO_PRODUCT && !e.hasNodeType(Expression.PRODUCT_NODE)) return NO_MATCH;
            // The values are recomputed on e before getRationalValue is read, and apply relies on
            // the value left in place by this call.
            e.updateValues(null);
            Rational r = e.getRationalValue();
            if(r == null) return NO_MATCH;
            // For example, 1/2+1/2 evaluates to 1, which differs from the sum, so the rule
            // matches. A node already written as the canonical rational gives NO_MATCH.
            Expression ce = Expression.rational(r.numerator(), r.denominator());
            ce.canonicalize();
            if(Expression.areEqual(e, ce)) return NO_MATCH;
            return MATCH_NOARG;
        }
    }

    /**
     ** Rearranging the expression in a polynomial with respect to any variable
     **/

    public static class CollectMVRPolynomial extends AMRule {
    	@Override public String descriptionString() { return "rule_collect"; } // Ordonner selon les puissances des variables

        /**
         * Terms run from the highest power of var down to the constant. Zero coefficients are
         * dropped, power 1 multiplies by var and higher powers by var^i. Example: 3x^2 + 5 in x
         * gives [3*x^2, 5] as a SUM_NODE.
         */
        @Override public Expression applyVar(Expression e, char var) {
    	    MVRPolynomial mvr = e.isMVRPolynomial();
    	    if(mvr == null) return null;
    	    
    	    // A degree of 0 means var does not occur, so there is nothing to collect and the
    	    // result is null.
    	    int degree = mvr.getDegree(var);
    	    if(degree == 0) return null;
    	    
    	    ArrayList<Expression> ops = new ArrayList<Expression>();
    	    for(int i = degree; i >= 0; i--) {
    	        // The coefficient of var^i is itself an MVRPolynomial in the remaining variables,
    	        // and terms whose coefficient is zero are skipped.
    	        MVRPolynomial mi = mvr.getCoef(var, i);
    	        if(mi.isZero()) continue;
                Expression ei = mi.toExpression();
                if(i == 1) ei = Expression.mul(ei, Expression.variable(var));
                if(i > 1) ei = Expression.mul(ei, Expression.pow(Expression.variable(var), Expression.integer(i)));
                ops.add(ei);
    	    }
    	    int nops = ops.size();
    	    // No nonzero coefficient is left, so null is returned rather than an empty sum.
    	    if(nops == 0) return null;
    	    // A single term is returned without wrapping it in a SUM_NODE.
    	    if(nops == 1) return ops.get(0);
    	    return new Expression(Expression.SUM_NODE, ops);
    	}

        /**
         * Returns MATCH_VAR_ARG, so the caller must supply the variable through applyVar. The
         * expression must already be an expanded polynomial with at least one variable.
         */
        public int check(Expression e) {
    	    if(e == null) return NO_MATCH;
    	    MVRPolynomial mvr = e.isMVRPolynomial();
    	    if(mvr == null) return NO_MATCH;
    	    if(!e.isExpandedMVRPolynomial()) return NO_MATCH;
    	    // A polynomial with no variables is a constant and has nothing to collect.
    	    if(mvr.getAllVariables() == 0) return NO_MATCH;
    	    return MATCH_VAR_ARG;
    	}
    }

    /**
     ** Expanding an expression in order to represent it as a MVRPolynomial
     **/

    public static class ExpandMVRPolynomial extends AMRule {
    	@Override public String descriptionString() { 	return "rule_expand"; } // Développer

        /**
         * There is no null test or check call; null comes back when the expression has no
         * MVRPolynomial form.
         */
        public Expression apply(Expression e) {
    		MVRPolynomial mvr = e.isMVRPolynomial();
    		if(mvr == null) return null;
    		return mvr.toExpression();
    	}

        public int check(Expression e) {
    		if(e == null) return NO_MATCH;
    		MVRPolynomial mvr = e.isMVRPolynomial();
    		if(mvr == null) return NO_MATCH;
    		// The expanded form is canonicalized before the comparison, so an expression already
    		// in expanded canonical form gives NO_MATCH.
    		Expression oe = mvr.toExpression();
    		oe.canonicalize();
    		if(Expression.areEqual(e, oe)) return NO_MATCH;
    		return MATCH_NOARG;
    	}
    }

    /**
     ** Reducing an expression in order to represent it as a RationalSRSum
     **/

    public static class EvalToRSRS extends AMRule {
        @Override public String descriptionString() { return "rule_simplify_rsrs"; }

        /**
         * Returns null when the expression has no RationalSRSum form; check uses the same
         * conversion.
         */
        public Expression apply(Expression e) {
    		RationalSRSum rsrs = e.isRationalSRSum();
    		if(rsrs == null) return null;
    		return rsrs.toExpression();
    	}

        public int check(Expression e) {
    		if(e == null) return NO_MATCH;
    		RationalSRSum rsrs = e.isRationalSRSum();
    		if(rsrs == null) return NO_MATCH;
    		// The reduced form is canonicalized before the comparison, so a rule with no visible
    		// effect is not offered.
    		Expression oe = rsrs.toExpression();
    		oe.canonicalize();
    		if(Expression.areEqual(e, oe)) return NO_MATCH;
    		return MATCH_NOARG;
    	}
    }

    /**
     ** Reducing an expression in order to represent it as a unidimensional polynomial of a single variable
     **/

    public static class EvalToPolynomial extends AMRule {
        @Override public String descriptionString() { return "rule_simplify_poly"; }

        @Override public Expression apply(Expression e) {
            // '\0' from getSingleVariable is treated as having no single variable, and then no
            // polynomial is built.
            char var = e.getSingleVariable();
            if(var == '\0') return null;
            IntPolynomial p = null;
            if((p = e.isIntPolynomial()) == null) return null;
            return p.toExpression(var);
        }

        @Override public int check(Expression e) {
            if(e == null) return NO_MATCH;
            char var = e.getSingleVariable();
            if(var == '\0') return NO_MATCH;
            IntPolynomial p = null;
            if((p = e.isIntPolynomial()) == null) return NO_MATCH;
            // The polynomial is rebuilt in var and canonicalized. An expression that already has
            // that form gives NO_MATCH.
            Expression pe = p.toExpression(var);
            pe.canonicalize();
            if(Expression.areEqual(e, pe)) return NO_MATCH;
            return MATCH_NOARG;
        }
    }

    /**
     ** Evaluating to an Integer
     **/

    public static class EvalToInteger extends AMRule {
        @Override public String descriptionString() { return "rule_simplify_num_exp"; }
        public static final int NO_RESTRICTION = 0;
        public static final int RESTRICT_TO_SUM = 1;
        public static final int RESTRICT_TO_PRODUCT = 2;
        private int mRestriction;
        /**
         * When set, results below zero are refused in check, so apply returns null for them.
         */
        private boolean mNoNegative;
        
        public EvalToInteger(int restriction, boolean no_negative) {
            mRestriction = restriction;
            mNoNegative = no_negative;
            switch(mRestriction) {
                case RESTRICT_TO_SUM:
                    setDescriptionExpression("a_1+a_2+$ &> n");
                    break;
                case RESTRICT_TO_PRODUCT:
                    setDescriptionExpression("a_1*a_2*$ &> n");
                    break;
            }
        }

        @Override public Expression apply(Expression e) {
            if(check(e) == NO_MATCH) return null;
            // check has refreshed the values of e, so getIntegerValue reads the updated value.
            return Expression.integer(e.getIntegerValue());
        }

        @Override public int check(Expression e) {
            if(e == null) return NO_MATCH;
            if(mRestriction == RESTRICT_TO_SUM && !e.hasNodeType(Expression.SUM_NODE)) return NO_MATCH;
            if(mRestriction == RESTRICT_TO_PRODUCT && !e.hasNodeType(Expression.PRODUCT_NODE)) return NO_MATCH;
            // An expression that is already an integer node is rejected before updateValues runs
            // on it.
            if(e.isIntegerNode()) return NO_MATCH;
            e.updateValues(null);
            if(!e.isInteger()) return NO_MATCH;
            // For example, 2-5 evaluates to -3 and is refused when mNoNegative is set.
            if(mNoNegative && e.getIntegerValue() < 0) return NO_MATCH;
            // The integer result is canonicalized and compared with e, so an expression already
            // equal to its integer form gives NO_MATCH.
            Expression ce = Expression.integer(e.getIntegerValue());
            ce.canonicalize();
            if(Expression.areEqual(e, ce)) return NO_MATCH;
            return MATCH_NOARG;
        }
    }

    /**
     ** Inserting parentheses
     **/

    public static class InsertParentheses extends AMRule {
    	public InsertParentheses() {
    		setDescriptionExpression("A &> (A)");
    	}

    	@Override public Expression apply(Expression e) {
    		if(check(e) == NO_MATCH) return null;
    		// The argument is wrapped directly without cloning it first.
    		return Expression.par(e);
    	}

    	/**
    	 * Only numerical expressions are wrapped, and a PAREN_NODE is never wrapped again.
    	 */
    	@Override public int check(Expression e) {
    		if(e == null) return NO_MATCH;
    		if(e.hasNodeType(Expression.PAREN_NODE)) return NO_MATCH;
    		if(!e.hasType(Expression.NUMBER_TYPE_BIT)) return NO_MATCH;
    		return MATCH_NOARG;
    	}
    }

    /**
     ** Removing duplicated parentheses
     **/

    public static class CleanupParentheses extends AMRule {
    	@Override public String descriptionString() { return "rule_remove_extra_par"; } // Supprimer les parenthèses en trop

    	@Override public Expression apply(Expression e) {
    		if(e == null) return null;
    		// The expression is cloned so that removeParentheses does not alter the caller's
    		// expression.
    		e = e.clone();
    		e.removeParentheses();
    		return e;
    	}
    	
    	@Override public int check(Expression e) {
    		if(e == null) return NO_MATCH;
    		Expression out = e.clone();
    		out.removeParentheses();
    		// When e is a PAREN_NODE and the removal stripped its outer pair, one pair is added
    		// back before the comparison. So ((a)) matches, because (a) differs from it, while (a)
    		// gives NO_MATCH.
    		if(e.hasNodeType(Expression.PAREN_NODE) && !out.hasNodeType(Expression.PAREN_NODE)) out = Expression.par(out);
    		if(Expression.areEqual(e, out)) return NO_MATCH;
    		return MATCH_NOARG;
    	}
    }
}
