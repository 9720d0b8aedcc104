/*
 * Rewrites equations and inequalities step by step while solving them, with each rule a nested
 * static class that extends AMRule or AMCompositeRule. In each rule, check inspects an Expression
 * tree and returns NO_MATCH or MATCH_NOARG, and apply builds a new Expression or returns null.
 * Most apply methods call check first. Comparison rules read operand 0 of a CMP_NODE as the left
 * side, operand 1 as the right side, and the node variant as the relation. Rules that take an
 * AppManager in their constructor keep it and use it for associated sets and for roots of integer
 * polynomials.
 */
package galrozo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Esta clase guarda reglas que se usan específicamente en la solución de
 * ecuaciones. La mayoría son transformaciones o simplificaciones
 * específicamente útiles en situaciones en las que hay variables en los
 * expressions.
 */
public class AMSolvingRules {

    /**
     * Replaces an expression by the set associated to it by the manager, when
     * that set matches the solution set of the expression.
     */
    public static class InsertSolutionSet extends AMRule {

        /**
         * Source of the associated set. It is queried again in apply after check has queried it,
         * so both calls must yield the same expression for the rule to be consistent.
         */
        private AppManager mManager;

        public InsertSolutionSet(AppManager m) {
            mManager = m;
        }

        @Override
        public String descriptionString() {
            return "rule_insert_sol_set";
        }

        @Override
        public Expression apply(Expression original) {
            // Null input yields null here, without going through the manager.
            if (original == null)
                return null;

            if (check(original) == NO_MATCH)
                return null;

            // Returns the whole associated expression, while check compared only its operand 1
            // against the solution set.
            return mManager.getALAssociatedSet(original);
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            // No associated expression means the manager has nothing to insert, so the rule cannot
            // fire.
            Expression associated = mManager.getALAssociatedSet(original);

            if (associated == null)
                return NO_MATCH;

            // Operand 1 of the associated expression is the set that the solution set must equal.
            Expression set = associated.getOp(1);

            // Expressions for which getSingleVariable yields '\0' are rejected before any solution
            // set is computed.
            if (original.getSingleVariable() == '\0')
                return NO_MATCH;

            // A null solution set from Utils means it could not be computed, which counts as no
            // match.
            Expression solutionSet = Utils.getSolutionSet(original);

            if (solutionSet == null)
                return NO_MATCH;

            // The rule fires only on structural equality of the two sets, as decided by
            // Expression.areEqual.
            if (!Expression.areEqual(set, solutionSet))
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Factors a polynomial by its rational roots or, failing that, by its
     * irrational roots.
     */

    public static class ReducePolyRoots extends AMCompositeRule {

        /**
         * The rational-root rule is added before the irrational-root rule, and both share the same
         * manager.
         */
        public ReducePolyRoots(AppManager m) {
            add(new ReduceRationalRoots(m));
            add(new ReduceIrrationalRoots(m));
        }

        @Override
        public String descriptionString() {
            return "rule_factor_roots";
        }
    }

    /**
     * Factors an integer polynomial whose roots are all irrational.
     */
    public static class ReduceIrrationalRoots extends AMRule {

        /**
         * Manager that supplies exact roots of the polynomial through getALRootsOf.
         */
        private AppManager mManager;

        public ReduceIrrationalRoots(AppManager manager) {
            mManager = manager;
        }

        @Override
        public String descriptionString() {
            return "rule_factor_irrational_roots";
        }

        @Override
        public Expression apply(Expression original) {
            // check rejects null and anything that is not an integer polynomial with only
            // irrational roots, so the checks below repeat only the conversion needed to get the
            // polynomial.
            if (check(original) == NO_MATCH)
                return null;
            IntPolynomial polynomial = null;

            if ((polynomial = original.isIntPolynomial()) == null)
                return null;

            // Builds the factored form from the polynomial in the expression's single variable.
            return Utils.getFactorizedForm(polynomial,
                    original.getSingleVariable());
        }

        @Override
        public int check(Expression original) {

            if (original == null)
                return NO_MATCH;

            // Only sums are considered, so a lone monomial or product never matches.
            if (!original.hasNodeType(Expression.SUM_NODE))
                return NO_MATCH;

            IntPolynomial polynomial = null;

            if ((polynomial = original.isIntPolynomial()) == null)
                return NO_MATCH;

            // Exact roots from the manager. Their count is later compared with the polynomial's
            // own numeric real roots.
            ArrayList<Expression> roots = mManager
                    .getALRootsOf(polynomial);

            // Values must be refreshed before isRational is asked. A single rational root hands
            // the case over to ReduceRationalRoots by not matching here.
            for (Expression e : roots) {
                e.updateValues(null);
                if (e.isRational())
                    return NO_MATCH;
            }

            // Check we're not missing any roots:
            //
            Collections.sort(roots, new Expression.ExpressionCmp());
            // After sorting, adjacent roots whose values lie within 1e-8 are merged. For example,
            // with values 2.0 and 2.000000005, 2.0 + 1e-8 exceeds the second value, so it is
            // removed, size drops to 1 and i stays put. Only the earlier of the two is kept.
            int size = roots.size();

            for (int i = 1; i < size;) {
                if (roots.get(i - 1).getRealValue() + 1e-8 > roots.get(i)
                        .getRealValue()) {
                    roots.remove(i);
                    size--;
                } else
                    i++;
            }

            // Numeric real roots computed by the polynomial itself, refreshed so that their values
            // are available.
            ArrayList<Expression> numRoots = polynomial.getRealRoots();

            for (Expression e : numRoots) {
                e.updateValues(null);
            }

            // If the manager found fewer distinct exact roots than the numeric count, factoring
            // would be incomplete. For example, 2 exact roots against 3 numeric ones gives no
            // match.
            if (roots.size() != numRoots.size())
                return NO_MATCH;

            // A polynomial with no real roots at all has nothing to factor.
            if (roots.size() == 0)
                return NO_MATCH;

            return MATCH_NOARG;
        }

    }

    /**
     * Factors an integer polynomial by its rational roots.
     */
    public static class ReduceRationalRoots extends AMRule {

        /**
         * Manager that decides whether rational roots are available and produces the reduced form.
         */
        private AppManager mManager;

        public ReduceRationalRoots(AppManager m) {
            mManager = m;
        }

        @Override
        public String descriptionString() {
            return "rule_factor_rational_roots";
        }

        @Override
        public Expression apply(Expression original) {
            // apply does its own gating instead of calling check. It needs an integer polynomial
            // for which the manager provides rational roots, and it uses the expression's single
            // variable for the result.
            IntPolynomial polynomial = null;

            if ((polynomial = original.isIntPolynomial()) == null)
                return null;

            if (!mManager.providesALRationalRoots(polynomial))
                return null;
            char variable = original.getSingleVariable();
            return mManager.reduceALRationalRoots(polynomial, variable);
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.SUM_NODE))
                return NO_MATCH;

            IntPolynomial polynomial = null;

            if ((polynomial = original.isIntPolynomial()) == null)
                return NO_MATCH;

            // A polynomial without real roots cannot have rational ones, so it is rejected before
            // the manager is asked.
            if (polynomial.getRealRoots().size() == 0)
                return NO_MATCH;

            // The manager has the final say on whether rational roots can be extracted.
            if (!mManager.providesALRationalRoots(polynomial))
                return NO_MATCH;

            return MATCH_NOARG;
        }

    }

    /**
     * '''T''' is a product of many terms<br/>
     * '''A''' is an expressions in a variable<br/>
     * '''O''' is one of {'''>''', '''>=''', '''<''', '''<=''', '''!=''',
     * '''=='''}<br/>
     * Then<br/>
     * <eqn>[T\cdot A \odot 0] \implies \bigvee_i[T_i \odot 0] \land [A \odot
     * 0]</eqn>
     */
    public static class ReduceZeroProductCMP extends AMRule {

        public ReduceZeroProductCMP() {
            setDescriptionExpression("[T*A ?= 0] &> T ?= 0 &O A ?= 0");
        }

        /**
         * Conjunction helper that tolerates a null second operand, as may come from
         * getExistenceConditions, and returns op1 unchanged in that case. Otherwise the
         * conjunction is canonicalized before it is returned.
         */
        private Expression and(Expression op1, Expression op2) {
            if (op2 == null)
                return op1;
            Expression ret = Expression.and(op1, op2);
            ret.canonicalize();
            return ret;
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // Works on a clone because removeOp mutates the node. The term is taken as the first
            // factor and the product keeps the remaining factors. For x*(x-1)*(x+2), the term is x
            // and the rest is (x-1)*(x+2).
            Expression product = original.getOp(0).clone();
            Expression term = product.getOp(0);
            product.removeOp(0);
            product.canonicalize();
            // If canonicalising leaves the rest as a PAREN_NODE, its first operand is used
            // instead.
            if (product.hasNodeType(Expression.PAREN_NODE))
                product = product.getOp(0);

            if (term.hasNodeType(Expression.PAREN_NODE))
                term = term.getOp(0);

            // Each side's existence conditions guard the branch where the other side is zero. For
            // the whole product they guard the sign branches.
            Expression termEx = term.getExistenceConditions();
            Expression productEx = product.getExistenceConditions();
            Expression originalConditions = original.getOp(0)
                    .getExistenceConditions();
            Expression eq0 = Expression.eq0(term);

            Expression ret1 = null;
            Expression ret2 = null;
            // Equality result: the term is 0 and the rest is defined, or the rest is 0 and the
            // term is defined. The GE and LE branches reuse it.
            ret1 = and(eq0, productEx);
            ret2 = and(Expression.eq0(product), termEx);
            Expression retME = Expression.or(ret1, ret2);

            // Relations other than the six handled below fall through and yield null.
            switch (original.getNodeVariant()) {
            case Expression.VARIANT_CMP_EQ:
                return retME;

            case Expression.VARIANT_CMP_NE:

                // A product is nonzero exactly when both parts are nonzero, together with the
                // existence conditions of the original product.
                ret1 = null;
                ret1 = Expression.and(Expression.ne0(term),
                        Expression.ne0(product));
                ret1 = and(ret1, originalConditions);

                return ret1;

            // Positive product means equal signs. For example, x*(x-1) > 0 gives (x > 0 and x-1 >
            // 0) or (x < 0 and x-1 < 0). GE also joins the equality result.
            case Expression.VARIANT_CMP_GT:
            case Expression.VARIANT_CMP_GE:
                ret1 = Expression.and(Expression.gt0(term),
                        Expression.gt0(product));
                ret1 = and(ret1, originalConditions);
                ret2 = Expression.and(Expression.lt0(term),
                        Expression.lt0(product));
                ret2 = and(ret2, originalConditions);
                ret1 = Expression.or(ret1, ret2);
                if (original.getNodeVariant() == Expression.VARIANT_CMP_GE)
                    ret1 = Expression.or(ret1, retME);

                return ret1;

            // Negative product means opposite signs. LE additionally joins the equality result.
            case Expression.VARIANT_CMP_LE:
            case Expression.VARIANT_CMP_LT:
                ret1 = Expression.and(Expression.gt0(term),
                        Expression.lt0(product));
                ret1 = and(ret1, originalConditions);
                ret2 = Expression.and(Expression.lt0(term),
                        Expression.gt0(product));
                ret2 = and(ret2, originalConditions);
                ret1 = Expression.or(ret1, ret2);
                if (original.getNodeVariant() == Expression.VARIANT_CMP_LE)
                    ret1 = Expression.or(ret1, retME);
                return ret1;

            }

            return null;

        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            // The rule applies only to comparisons whose left side is a product of at least two
            // factors and whose right side is the integer 0.
            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            Expression product = original.getOp(0);
            Expression rhs = original.getOp(1);

            if (!product.hasNodeType(Expression.PRODUCT_NODE))
                return NO_MATCH;

            if (product.getNOps() < 2)
                return NO_MATCH;

            // Only operand 1 is tested for inversion. A second factor that is inverted marks the
            // quotient form handled by ReduceZeroQuotientCMP.
            if (product.getOp(1).isInverted())
                return NO_MATCH;

            if (!rhs.isIntegerNode(0))
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * '''T''' is a quotient of terms of which one is in a variable<br/>
     * '''O''' is one of {'''>''', '''>=''', '''<''', '''<=''', '''!=''',
     * '''=='''}<br/>
     * Then<br/>
     * <eqn>[T \odot 0] \implies [A \odot 0] \land [B \ne 0]</eqn>
     */
    public static class ReduceZeroQuotientCMP extends AMRule {

        public ReduceZeroQuotientCMP() {
            setDescriptionExpression("[A/B ?= 0] &> A ?= 0 &A B ?= 0");
        }

        /**
         * Same null-tolerant, canonicalizing conjunction as in ReduceZeroProductCMP.
         */
        private Expression and(Expression op1, Expression op2) {
            if (op2 == null)
                return op1;
            Expression ret = Expression.and(op1, op2);
            ret.canonicalize();
            return ret;
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // The numerator is operand 0. After it is removed, the clone holds the inverted
            // factor, which is used as the other side of each sign test.
            Expression product = original.getOp(0).clone();
            Expression numerator = product.getOp(0);
            product.removeOp(0);
            product.canonicalize();

            if (numerator.hasNodeType(Expression.PAREN_NODE))
                numerator = numerator.getOp(0);

            if (product.hasNodeType(Expression.PAREN_NODE))
                product = product.getOp(0);

            Expression originalConditions = original.getOp(0)
                    .getExistenceConditions();
            Expression numEq0 = Expression.eq0(numerator);

            Expression ret1 = null;
            Expression ret2 = null;
            // Equality needs only a zero numerator, plus the existence conditions of the whole
            // quotient, which exclude the points where it is undefined.
            Expression retEq = and(numEq0, originalConditions);

            switch (original.getNodeVariant()) {
            case Expression.VARIANT_CMP_EQ:
                return retEq;

            // Nonzero quotient means a nonzero numerator, with the quotient still defined.
            case Expression.VARIANT_CMP_NE:
                ret2 = Expression.ne0(numerator);
                ret2 = and(ret2, originalConditions);

                return ret2;

            // Positive quotient means numerator and remaining factor of equal sign. GE adds the
            // zero case from retEq.
            case Expression.VARIANT_CMP_GT:
            case Expression.VARIANT_CMP_GE:
                ret1 = Expression.and(Expression.gt0(numerator),
                        Expression.gt0(product));
                ret1 = and(ret1, originalConditions);
                ret2 = Expression.and(Expression.lt0(numerator),
                        Expression.lt0(product));
                ret2 = and(ret2, originalConditions);
                ret1 = Expression.or(ret1, ret2);
                if (original.getNodeVariant() == Expression.VARIANT_CMP_GE)
                    ret1 = Expression.or(ret1, retEq);

                return ret1;

            // Negative quotient means opposite signs. LE adds the zero case from retEq.
            case Expression.VARIANT_CMP_LE:
            case Expression.VARIANT_CMP_LT:
                ret1 = Expression.and(Expression.gt0(numerator),
                        Expression.lt0(product));
                ret1 = and(ret1, originalConditions);
                ret2 = Expression.and(Expression.lt0(numerator),
                        Expression.gt0(product));
                ret2 = and(ret2, originalConditions);
                ret1 = Expression.or(ret1, ret2);
                if (original.getNodeVariant() == Expression.VARIANT_CMP_LE)
                    ret1 = Expression.or(ret1, retEq);
                return ret1;

            }

            return null;

        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            Expression product = original.getOp(0);
            Expression rhs = original.getOp(1);

            if (!product.hasNodeType(Expression.PRODUCT_NODE))
                return NO_MATCH;

            // Exactly two factors are required, the second inverted, so A/B matches while A*B/C
            // does not.
            if (product.getNOps() != 2)
                return NO_MATCH;

            if (!product.getOp(1).isInverted())
                return NO_MATCH;

            if (!rhs.isIntegerNode(0))
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * '''T''' is a product of terms<br/>
     * '''O''' is one of {'''>''', '''<''', '''=='''}<br/>
     * Then<br/>
     * <eqn>[T\cdot A \odot 0] \implies \bigvee_i[T_i \odot 0] \land [A \odot
     * 0]</eqn>
     */
    public static class SolveProductSign extends AMRule {

        public SolveProductSign() {
            setDescriptionExpression("[A_1*A_2*$ ?= 0] &> L_1 &O L_2");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // Splits the first factor from the rest, as ReduceZeroProductCMP does, but adds no
            // existence conditions to the branches.
            Expression product = original.getOp(0).clone();
            Expression term = product.getOp(0);
            product.removeOp(0);
            product.canonicalize();
            if (product.hasNodeType(Expression.PAREN_NODE))
                product = product.getOp(0);

            if (term.hasNodeType(Expression.PAREN_NODE))
                term = term.getOp(0);

            Expression ret1 = null;
            Expression ret2 = null;

            // The term is either zero or its sign is combined with the sign of the rest.
            switch (original.getNodeVariant()) {
            case Expression.VARIANT_CMP_EQ:

                ret1 = Expression.eq0(term);
                ret2 = Expression.eq0(product);

                break;

            // A product below 0 needs the two parts to have opposite signs.
            case Expression.VARIANT_CMP_LT:
                ret1 = Expression.and(Expression.gt0(term),
                        Expression.lt0(product));
                ret2 = Expression.and(Expression.lt0(term),
                        Expression.gt0(product));

                break;

            // A product above 0 needs the two parts to share a sign.
            case Expression.VARIANT_CMP_GT:
                ret1 = Expression.and(Expression.gt0(term),
                        Expression.gt0(product));
                ret2 = Expression.and(Expression.lt0(term),
                        Expression.lt0(product));

                break;

            // check admits only EQ, LT and GT, so the non-strict and NE relations never get here
            // through a matching check.
            default:
                return null;

            }

            return Expression.or(ret1, ret2);

        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            // Non-strict and NE comparisons are left to other rules.
            switch (original.getNodeVariant()) {
            case Expression.VARIANT_CMP_EQ:
            case Expression.VARIANT_CMP_LT:
            case Expression.VARIANT_CMP_GT:
                break;

            default:
                return NO_MATCH;
            }

            if (!original.getOp(0).hasNodeType(Expression.PRODUCT_NODE))
                return NO_MATCH;

            if (!original.getOp(1).isIntegerNode(0))
                return NO_MATCH;

            // Any inverted factor, meaning any quotient, disqualifies the comparison.
            int operands = original.getOp(0).getNOps();
            for (int i = 0; i < operands; i++)
                if (original.getOp(0).getOp(i).isInverted())
                    return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Merges memberships of one variable joined by a single connective into one membership of a
     * combined set.
     */
    public static class FactorInSet extends AMRule {

        /**
         * Node type of the connective that the rule matches. OR_NODE selects union, and any other
         * value selects intersection.
         */
        private int mType;

        /**
         * The description shown depends on the connective type given here.
         */
        public FactorInSet(int type) {
            mType = type;
            if (mType == Expression.OR_NODE)
                setDescriptionExpression("[ [x &I S_1] &O [x &I S_2] &O $] &> [x &I [S_1 &| S_2 &| $]]");
            else
                setDescriptionExpression("[ [x &I S_1] &A [x &I S_2] &A $] &> [x &I [S_1 && S_2 && $]]");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // The variable is read from the first operand. check has already ensured that every
            // operand tests the same variable.
            int nOps = original.getNOps();
            char var = '\0';
            ArrayList<Expression> ops = new ArrayList<Expression>();

            for (int i = 0; i < nOps; i++) {

                Expression newOp = original.getOp(i);
                if (var == '\0')
                    var = newOp.getOp(0).getVariable();
                // Operand 1 of each membership is its set, and the sets are kept in operand order.
                ops.add(newOp.getOp(1));

            }

            // Union for a disjunction, intersection for a conjunction
            int type;
            // A disjunction of memberships (OR_NODE) becomes membership in the union, and any
            // other type becomes membership in the intersection.
            if (mType == Expression.OR_NODE)
                type = Expression.UNION_NODE;
            else
                type = Expression.INTER_NODE;

            // For example, (x in [0,1]) or (x in [2,3]) becomes x in union([0,1], [2,3]).
            return Expression.inSet(Expression.variable(var),
                    new Expression(type, ops));
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            // The top node must be of the configured connective type.
            if (!original.hasNodeType(mType))
                return NO_MATCH;

            int nOps = original.getNOps();
            char var = '\0';

            // Every operand must be a membership whose operand 0 is a variable node, all with the
            // same variable. One mismatch rejects the whole node.
            for (int i = 0; i < nOps; i++) {
                Expression op = original.getOp(i);

                if (!op.hasNodeType(Expression.INSET_NODE))
                    return NO_MATCH;

                Expression set = op.getOp(0);

                if (!set.isVariableNode())
                    return NO_MATCH;

                // '\0' marks that no variable has been recorded yet, so the first operand fixes
                // it.
                if (var == '\0')
                    var = set.getVariable();
                else if (set.getVariable() != var)
                    return NO_MATCH;
            }

            return MATCH_NOARG;
        }
    }

    /**
     * Pairs the two conversions between a comparison on one variable and a set membership, so
     * either direction is offered.
     */
    public static class CMPToFromSet extends AMCompositeRule {

        public CMPToFromSet() {
            setDescriptionExpression("L &= [x &I S]");
            add(new CMPToSet());
            add(new CMPFromSet());
        }
    }

    /**
     * Turns a membership of a variable in a subset node back into comparisons on that variable.
     */
    public static class CMPFromSet extends AMRule {

        /**
         * Empty sets and singletons are answered directly. Otherwise each finite bound becomes one
         * comparison, with strictness taken from the interval variant.
         */
        @Override
        public Expression apply(Expression original) {
            if (check(original) == NO_MATCH)
                return null;

            char var = original.getOp(0).getVariable();
            Expression set = original.getOp(1);

            // Both bounds start non-strict, which is what a set variant outside the cases below
            // keeps.
            int lowerVariant = Expression.VARIANT_CMP_LE;
            int upperVariant = Expression.VARIANT_CMP_LE;

            // From CMPToSet, the empty set gives false and a singleton an equality.
            switch (set.getNodeVariant()) {
            case Expression.VARIANT_SUBSET_EMPTY:
                return Expression.bool(false);

            case Expression.VARIANT_SUBSET_SINGLETON:
                return Expression.cmp(Expression.VARIANT_CMP_EQ, Expression.variable(var),
                        set.getOp(0));

            // A closed-open interval keeps its lower bound inclusive and excludes the upper bound.
            case Expression.VARIANT_SUBSET_CO_INTERVAL:
                upperVariant = Expression.VARIANT_CMP_LT;
                break;
            // An open-closed interval excludes only the lower bound.
            case Expression.VARIANT_SUBSET_OC_INTERVAL:
                lowerVariant = Expression.VARIANT_CMP_LT;
                break;
            case Expression.VARIANT_SUBSET_OO_INTERVAL:
                lowerVariant = Expression.VARIANT_CMP_LT;
                upperVariant = Expression.VARIANT_CMP_LT;
                break;
            }

            // Lower bound gives bound ? x. An infinite bound contributes nothing. For example, x
            // in [1, +inf) with a closed-open variant yields only 1 <= x.
            ArrayList<Expression> products = new ArrayList<Expression>();
            Expression op = set.getOp(0);

            if (!op.isInfinite())
                products.add(Expression.cmp(lowerVariant, op, Expression.variable(var)));

            // Upper bound gives x ? bound.
            op = set.getOp(1);

            if (!op.isInfinite())
                products.add(Expression.cmp(upperVariant, Expression.variable(var), op));

            // Both bounds infinite means the whole line, so the membership is true.
            if (products.isEmpty())
                return Expression.bool(true);

            if (products.size() == 1)
                return products.get(0);

            // Two finite bounds are joined into one AND_NODE, for example 0 < x and x <= 5.
            return new Expression(Expression.AND_NODE, products);
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            // Operand 0 must be a variable and operand 1 a subset node.
            if (!original.hasNodeType(Expression.INSET_NODE))
                return NO_MATCH;

            Expression var = original.getOp(0);
            if (!var.isVariableNode())
                return NO_MATCH;

            Expression intrvl = original.getOp(1);
            if (!intrvl.hasNodeType(Expression.SUBSET_NODE))
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Converts a comparison between a variable and a variable-free expression into membership in
     * an interval, a union of rays or a singleton.
     */
    public static class CMPToSet extends AMRule {

        public CMPToSet() {
            setDescriptionExpression("[x = A] &> [x &I &{a&}]");

        }

        @Override
        public Expression apply(Expression original) {
            if (check(original) == NO_MATCH)
                return null;

            Expression var = null;
            Expression op2 = null;
            int nodeVariant = 0;

            // Normalizes so that the variable is on the left. When it is on the right, the
            // relation is replaced with the exchanged variant from Utils, the same mapping SwapCMP
            // uses when it swaps sides.
            if (original.getOp(0).isVariableNode()) {

                var = original.getOp(0);
                op2 = original.getOp(1);
                nodeVariant = original.getNodeVariant();
            } else {
                var = original.getOp(1);
                op2 = original.getOp(0);
                nodeVariant = Utils.exchangedCMPVariant(original
                        .getNodeVariant());
            }

            Expression set = null;

            // Each relation picks interval ends with matching openness, using infinity(-1) and
            // infinity(1) for unbounded ends. For example, x <= 4 becomes x in (-inf, 4] with the
            // open-closed variant.
            switch (nodeVariant) {
            case Expression.VARIANT_CMP_LT: // x < a
                set = Expression.interval(Expression.VARIANT_SUBSET_OO_INTERVAL,
                        Expression.infinity(-1), op2);
                break;
            case Expression.VARIANT_CMP_GT: // x > a
                set = Expression.interval(Expression.VARIANT_SUBSET_OO_INTERVAL, op2,
                        Expression.infinity(1));
                break;
            case Expression.VARIANT_CMP_LE: // x <= a
                set = Expression.interval(Expression.VARIANT_SUBSET_OC_INTERVAL,
                        Expression.infinity(-1), op2);
                break;
            case Expression.VARIANT_CMP_GE: // x >= a
                set = Expression.interval(Expression.VARIANT_SUBSET_CO_INTERVAL, op2,
                        Expression.infinity(1));
                break;
            case Expression.VARIANT_CMP_NE: // x != a
                // Not-equal becomes the union of the two open rays that meet at the value.
                set = Expression
                        .union(Expression.interval(Expression.VARIANT_SUBSET_OO_INTERVAL,
                                Expression.infinity(-1), op2), Expression
                                .interval(Expression.VARIANT_SUBSET_OO_INTERVAL, op2,
                                        Expression.infinity(1)));
                break;
            case Expression.VARIANT_CMP_EQ: // x = a
                set = Expression.singleton(op2);
                break;
            default:
                // Any other relation produces no set.
                return null;
            }

            return Expression.inSet(var, set);
        }

        @Override
        public int check(Expression original) {

            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            // One side must be a bare variable and the other side must have no variables at all,
            // checked for either orientation.
            if (original.getOp(0).isVariableNode()
                    && (original.getOp(1).getAllVariables() == 0))
                return MATCH_NOARG;

            if (original.getOp(1).isVariableNode()
                    && (original.getOp(0).getAllVariables() == 0))
                return MATCH_NOARG;

            return NO_MATCH;
        }
    }

    /**
     * Solves a comparison whose left side is a square by comparing the base with plus and minus
     * the square root of the right side.
     */
    public static class ReduceSquareCMP extends AMRule {

        public ReduceSquareCMP() {
            setDescriptionExpression("[A^2 ?= B] &> A ?= B@2");

        }

        @Override
        public Expression apply(Expression original) {
            if (check(original) == NO_MATCH)
                return null;

            // The base is unwrapped from parentheses. The root defaults to the symbolic root(rhs,
            // 2), which is used whenever the right side is not a known rational.
            int nodeVariant = original.getNodeVariant();
            Expression subexp = original.getOp(0).getOp(0);
            if (subexp.hasNodeType(Expression.PAREN_NODE))
                subexp = subexp.getOp(0);

            Expression rhs = original.getOp(1);
            boolean rational = false;
            int sign = 0;
            Expression irrRoot = Expression.root(rhs, 2);

            // A constant rational right side lets its sign decide statically which branches exist.
            // A positive rational also gets its root from Utils.sqrt on numerator and denominator.
            if (rhs.getAllVariables() == 0) {
                rhs.updateValues(null);
                if (rhs.isRational()) {
                    rational = true;
                    Rational r = rhs.getRationalValue();
                    sign = r.getSign();
                    if (sign > 0)
                        irrRoot = Utils.sqrt(r.numerator(), r.denominator());
                }
            }

            // Collects the alternative branches. Each branch handles one sign of the right side:
            // either guarded by a sign condition on rhs when it is not rational, or kept or
            // dropped by sign when it is.
            ArrayList<Expression> sols = new ArrayList<Expression>();

            // A^2 == B
            if (nodeVariant == 0) {

                // A^2 = B: B = 0 gives A = 0, and B > 0 gives A = -r or A = r. A negative rational
                // leaves no branch, so x^2 = -1 becomes false.
                Expression eq0 = Expression.eq0(subexp);
                if (!rational)
                    sols.add(Expression.and(Expression.eq0(rhs), eq0));
                else if (sign == 0)
                    sols.add(eq0);

                Expression childSol = Expression
                        .or(Expression.cmp(Expression.VARIANT_CMP_EQ, subexp,
                                Expression.neg(irrRoot)),
                                Expression.cmp(Expression.VARIANT_CMP_EQ, subexp,
                                        irrRoot));

                if (!rational)
                    sols.add(Expression.and(Expression.gt0(rhs), childSol));
                else if (sign > 0)
                    sols.add(childSol);
            }

            // A^2 >= B
            if (nodeVariant == 5) {

                // A^2 >= B holds for every A when B <= 0, so a rational B of that sign returns
                // true at once.
                if (!rational)
                    sols.add(Expression.le0(rhs));
                else if (sign <= 0)
                    return Expression.bool(true);

                Expression childSol = Expression.or(Expression.cmp(
                        Expression.VARIANT_CMP_LE, subexp, Expression.neg(irrRoot)),
                        Expression.cmp(Expression.VARIANT_CMP_GE, subexp, irrRoot));
                if (!rational)
                    sols.add(Expression.and(Expression.gt0(rhs), childSol));
                else if (sign > 0)
                    sols.add(childSol);
            }

            // A^2 > B
            if (nodeVariant == 3) {

                // A^2 > B holds for every A when B < 0. For B = 0 it needs A != 0, and for B > 0
                // it needs A < -r or A > r.
                if (!rational)
                    sols.add(Expression.lt0(rhs));
                else if (sign < 0)
                    return Expression.bool(true);

                Expression eq0 = Expression.ne0(subexp);
                if (!rational)
                    sols.add(Expression.and(Expression.eq0(rhs), eq0));
                else if (sign == 0)
                    sols.add(eq0);

                Expression childSol = Expression.or(Expression.cmp(
                        Expression.VARIANT_CMP_LT, subexp, Expression.neg(irrRoot)),
                        Expression.cmp(Expression.VARIANT_CMP_GT, subexp, irrRoot));
                if (!rational)
                    sols.add(Expression.and(Expression.gt0(rhs), childSol));
                else if (sign > 0)
                    sols.add(childSol);
            }

            // A^2 <= B
            if (nodeVariant == 4) {

                // A^2 <= B needs A = 0 when B = 0 and -r <= A <= r when B > 0. A negative rational
                // B leaves no branch and gives false.
                Expression eq0 = Expression.eq0(subexp);
                if (!rational)
                    sols.add(Expression.and(Expression.eq0(rhs), eq0));
                else if (sign == 0)
                    sols.add(eq0);

                Expression childSol = Expression
                        .and(Expression.cmp(Expression.VARIANT_CMP_GE, subexp,
                                Expression.neg(irrRoot)),
                                Expression.cmp(Expression.VARIANT_CMP_LE, subexp,
                                        irrRoot));

                if (!rational)
                    sols.add(Expression.and(Expression.gt0(rhs), childSol));
                else if (sign > 0)
                    sols.add(childSol);
            }

            // A^2 < B
            if (nodeVariant == 2) {

                // A^2 < B has solutions only for B > 0. For example, x^2 < 4 gives x > -s and x <
                // s, with s from Utils.sqrt(4, 1).
                Expression childSol = Expression
                        .and(Expression.cmp(Expression.VARIANT_CMP_GT, subexp,
                                Expression.neg(irrRoot)),
                                Expression.cmp(Expression.VARIANT_CMP_LT, subexp,
                                        irrRoot));

                if (!rational)
                    sols.add(Expression.and(Expression.gt0(rhs), childSol));
                else if (sign > 0)
                    sols.add(childSol);
            }

            // A^2 != B
            if (nodeVariant == 1) {

                // A^2 != B holds for every A when B < 0. For B = 0 it needs A != 0, and for B > 0
                // it needs A to differ from both roots.
                if (!rational)
                    sols.add(Expression.lt0(rhs));
                else if (sign < 0)
                    return Expression.bool(true);

                Expression eq0 = Expression.ne0(subexp);
                if (!rational)
                    sols.add(Expression.and(Expression.eq0(rhs), eq0));
                else if (sign == 0)
                    sols.add(eq0);

                Expression childSol = Expression
                        .and(Expression.cmp(Expression.VARIANT_CMP_NE, subexp,
                                Expression.neg(irrRoot)),
                                Expression.cmp(Expression.VARIANT_CMP_NE, subexp,
                                        irrRoot));

                if (!rational)
                    sols.add(Expression.and(Expression.gt0(rhs), childSol));
                else if (sign > 0)
                    sols.add(childSol);
            }

            // No surviving branch means no solution. A single branch is returned unwrapped, and
            // several branches are alternatives joined into one OR_NODE.
            if (sols.size() == 0)
                return Expression.bool(false);

            if (sols.size() == 1)
                return sols.get(0);

            return new Expression(Expression.OR_NODE, sols);
        }

        @Override
        public int check(Expression original) {

            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            // Matches only a power on the left side whose exponent evaluates to the integer 2.
            Expression pow = original.getOp(0);

            if (!pow.hasNodeType(Expression.POWER_NODE))
                return NO_MATCH;

            Expression exp = pow.getOp(1);
            // Values are refreshed before the exponent's integer value is read.
            exp.updateValues(null);

            if (exp.isInteger() && (exp.getIntegerValue() == 2))
                return MATCH_NOARG;

            return NO_MATCH;
        }
    }

    /**
     * Removes a fractional exponent p/q by raising both sides to the power q, adding sign
     * conditions when q is even.
     */
    public static class ReducePowerCMP extends AMRule {

        public ReducePowerCMP() {
            setDescriptionExpression("[A^[p/q] ?= B] &> A^p ?= B^q");

        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // Both sides are cloned so that the new power and the right-side power do not share
            // nodes with the original.
            Expression pow = original.getOp(0).clone();
            Expression rhs = original.getOp(1).clone();

            Expression exp = pow.getOp(1);
            Expression subexp = pow.getOp(0);

            exp.updateValues(null);
            Rational r = exp.getRationalValue();
            // The denominator q is the factor both sides are raised to. For x^(2/3), newPow is x^2
            // and the right side becomes B^3.
            long factor = r.denominator();

            int nodeVariant = original.getNodeVariant();

            // A numerator of 1 leaves the base without an exponent.
            Expression newPow = (r.numerator() == 1) ? subexp : Expression
                    .pow(subexp, Expression.integer(r.numerator()));
            Expression powRHS = Expression.pow(rhs,
                    Expression.integer(factor));

            Expression sols = null;

            // An odd q keeps the relation unchanged, with no sign conditions. For example, x^(1/3)
            // < 2 becomes x < 2^3.
            if (factor % 2 == 1) {
                sols = Expression.cmp(nodeVariant, newPow, powRHS);
                return sols;
            }

            // Even q uses the same raw variant numbers as ReduceSquareCMP's marked branches.
            // Equality additionally requires B >= 0.
            if (nodeVariant == 0)
                sols = Expression.and(Expression.cmp(nodeVariant, newPow, powRHS), Expression.ge0(rhs));

            else if (nodeVariant == 3 || nodeVariant == 5) {
                // For > and >=, a negative B is satisfied by any defined base, hence the
                // alternative A >= 0 and B < 0.
                Expression signCriteria = Expression.and(
                        Expression.ge0(subexp),
                        Expression.lt0(rhs));

                sols = Expression.or(
                        Expression.and(Expression.cmp(nodeVariant, newPow, powRHS), Expression.ge0(rhs)),
                        signCriteria);
            } else if (nodeVariant == 2 || nodeVariant == 4) {
                // For < and <=, both the base and B must be non-negative besides the powered
                // comparison.
                Expression signCriteria = Expression.and(
                        Expression.ge0(subexp),
                        Expression.ge0(rhs));

                sols = Expression.and(
                        Expression.cmp(nodeVariant, newPow, powRHS),
                        signCriteria);

            } else if (nodeVariant == 1) {
                // Not-equal holds whenever B < 0, or otherwise when the powered sides differ.
                sols = Expression.and(Expression.cmp(nodeVariant, newPow, powRHS), Expression.ge0(rhs));
                sols = Expression.or(Expression.lt0(rhs), sols);
            } else
                return null;

            return sols;
        }

        @Override
        public int check(Expression original) {

            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            Expression pow = original.getOp(0);

            if (!pow.hasNodeType(Expression.POWER_NODE))
                return NO_MATCH;

            Expression exp = pow.getOp(1);
            exp.updateValues(null);

            if (!exp.isRational())
                return NO_MATCH;

            // Only non-integer rational exponents match. A denominator of 1 is left to other
            // rules.
            long div = exp.getRationalValue().denominator();

            if (div < 2)
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Divides a comparison by the first factor of a left-side product, splitting on the factor's
     * sign when that sign is not known.
     */
    public static class ReduceProductCMP extends AMRule {

        public ReduceProductCMP() {
            setDescriptionExpression("[T*A ?= B] &> A ?= B/T");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // Works on clones. The remaining factors of the clone form the new left side.
            Expression product = original.getOp(0).clone();
            Expression rhs = original.getOp(1).clone();

            Expression coeff = product.getOp(0);
            product.removeOp(0);
            Expression newRHS = null;

            // Constant coefficient: the relation is multiplied by its reciprocal. For example, 2*x
            // < 6 becomes x < (1/2)*6, and a coefficient of -3 multiplies by -1/3 with the
            // relation exchanged.
            if (coeff.getAllVariables() == 0) {
                Rational r = coeff.getRationalValue();
                if (r == null || r.isZero() || r.isInfinite())
                    return null;
                // invert mutates r, turning the coefficient into its reciprocal in place before
                // its sign and value are used.
                r.invert();
                int cmp = original.getNodeVariant();

                // Inequalities flip if the coefficient is negative
                if (r.getSign() < 0)
                    cmp = Utils.exchangedCMPVariant(cmp);

                // A reciprocal equal to 1 leaves the right side as it is instead of wrapping it in
                // a product.
                newRHS = rhs;

                if (!r.isInteger(1))
                    newRHS = Expression.mul(Expression.rational(r), newRHS);

                return Expression.cmp(cmp, product, newRHS);
            }

            // Coefficient that is not an MVR polynomial: it is accepted only as a two-factor
            // product whose second factor is inverted, and anything else yields null.
            if (coeff.isMVRPolynomial() == null) {

                if (!coeff.hasNodeType(Expression.PRODUCT_NODE) || coeff.getNOps() != 2 ||
                        !coeff.getOp(1).isInverted()) {

                    return null;
                }

                Expression first = coeff.getOp(0);
                Expression second = coeff.getOp(1);

                // The reciprocal of the first factor scales the inverted second factor, and that
                // scaled factor multiplies the right side.
                Rational r = first.getRationalValue();
                if (r.isZero() || r.isInfinite())
                    return null;
                r.invert();
                Expression scaledSecond = second;
                if (!r.isInteger(1))
                    scaledSecond = Expression.mul(Expression.rational(r), scaledSecond);

                // The relation with the scaled factor as multiplier keeps its direction only where
                // that factor is nonzero. Its zero case keeps the original comparison.
                newRHS = Expression.mul(scaledSecond, rhs);

                int nodeVar = original.getNodeVariant();
                int newVar = Utils.exchangedCMPVariant(nodeVar);
                ArrayList<Expression> orOps = new ArrayList<Expression>();

                // Raw variants 0 and 1, marked in ReduceSquareCMP as equality and not-equal, need
                // no direction change: one branch for a nonzero multiplier, one for zero.
                if (nodeVar == 0
                        || nodeVar == 1) {
                    orOps.add(Expression.and(Expression.cmp(nodeVar, product,
                            newRHS), Expression.ne0(scaledSecond)));
                    orOps.add(Expression.and(original, Expression.eq0(scaledSecond)));
                } else {
                    // For order comparisons a negative multiplier reverses the relation (newVar),
                    // a positive one keeps it, and zero keeps the original comparison. The three
                    // branches are alternatives, so they are joined into one OR_NODE.
                    orOps.add(Expression.and(Expression.cmp(newVar, product,
                            newRHS), Expression.lt0(scaledSecond)));
                    orOps.add(Expression.and(Expression.cmp(nodeVar, product,
                            newRHS), Expression.gt0(scaledSecond)));
                    orOps.add(Expression.and(original, Expression.eq0(scaledSecond)));
                }

                if (orOps.size() == 1)
                    return orOps.get(0);

                return new Expression(Expression.OR_NODE, orOps);
            }

            // Polynomial coefficient a: its sign is unknown, so the result keeps one branch per
            // case. For a*x > b this is (x < b/a with a < 0) or (x > b/a with a > 0) or (a*x > b
            // with a = 0), the first using the exchanged relation.
            newRHS = Expression.div(rhs, coeff);
            int nodeVar = original.getNodeVariant();
            int newVar = Utils.exchangedCMPVariant(nodeVar);
            ArrayList<Expression> orOps = new ArrayList<Expression>();

            // Equality and not-equal only need to know whether a is zero.
            if (nodeVar == 0 || nodeVar == 1) {
                orOps.add(Expression.and(
                        Expression.cmp(nodeVar, product, newRHS),
                        Expression.ne0(coeff)));
                orOps.add(Expression.and(original, Expression.eq0(coeff)));

            } else {
                // An order relation branches on a < 0, a > 0 and a = 0, in that order.
                orOps.add(Expression.and(
                        Expression.cmp(newVar, product, newRHS),
                        Expression.lt0(coeff)));
                orOps.add(Expression.and(
                        Expression.cmp(nodeVar, product, newRHS),
                        Expression.gt0(coeff)));
                orOps.add(Expression.and(original, Expression.eq0(coeff)));
            }

            if (orOps.size() == 1)
                return orOps.get(0);

            return new Expression(Expression.OR_NODE, orOps);

        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            Expression product = original.getOp(0);

            if (!product.hasNodeType(Expression.PRODUCT_NODE))
                return NO_MATCH;

            if (product.getOp(1).isInverted())
                return NO_MATCH;

            Expression coeff = product.getOp(0);
            Expression rhs = original.getOp(1);

            // A zero right side is excluded from this rule.
            if (rhs.isIntegerNode(0))
                return NO_MATCH;

            // A constant coefficient must evaluate to a finite, nonzero rational before it may
            // divide the comparison.
            if (coeff.getAllVariables() == 0) {
                coeff.updateValues(null);
                if (!coeff.isRational())
                    return NO_MATCH;

                Rational r = coeff.getRationalValue();

                if (r.isZero() || r.isInfinite())
                    return NO_MATCH;

                return MATCH_NOARG;
            }

            // Any coefficient that is an MVR polynomial matches. apply then branches on its sign.
            if (coeff.isMVRPolynomial() != null) {

                return MATCH_NOARG;
            }

            return NO_MATCH;
        }
    }

    /**
     * Divides both sides by a constant first factor, judged by its real value rather than
     * requiring a rational.
     */
    public static class ReduceConstantProductCMP extends AMRule {

        public ReduceConstantProductCMP() {
            setDescriptionExpression("[a*B_1*B_2*$ ?= C] &> [B_1*B_2*$ ?= C/a]");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // Clones keep the original comparison intact while the coefficient is removed from the
            // product.
            Expression product = original.getOp(0).clone();
            Expression rhs = original.getOp(1).clone();

            Expression coeff = product.getOp(0);
            coeff.updateValues(null);
            // The real value decides the flip. For example, -2*x*y > 4 becomes x*y ? 4/(-2) with
            // the exchanged relation.
            double value = coeff.getRealValue();
            int nodeVar = original.getNodeVariant();
            product.removeOp(0);

            // Inequalities flip if the coefficient is negative
            if (value < 0.0)
                nodeVar = Utils.exchangedCMPVariant(nodeVar);

            // A zero right side stays 0 instead of becoming 0/a, so -2*x*y = 0 becomes x*y = 0.
            if (!rhs.isIntegerNode(0))
                rhs = Expression.div(rhs, coeff);

            return Expression.cmp(nodeVar, product, rhs);
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            Expression product = original.getOp(0);

            if (!product.hasNodeType(Expression.PRODUCT_NODE))
                return NO_MATCH;

            if (product.getOp(1).isInverted())
                return NO_MATCH;

            Expression coeff = product.getOp(0);

            if (coeff.getAllVariables() != 0)
                return NO_MATCH;

            coeff.updateValues(null);

            // Coefficients within 1e-8 of zero are treated as zero and never divided by.
            if (Math.abs(coeff.getRealValue()) < 1e-8)
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Moves the last term of a left-side sum to the right side, changing its sign.
     */
    public static class UnreduceSumCMP extends AMRule {

        public UnreduceSumCMP() {
            setDescriptionExpression("[A + T ?= B] &> [A ?= B - T]");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // Cloning matters because setInverted mutates the removed term.
            Expression sum = original.getOp(0).clone();
            Expression rhs = original.getOp(1).clone();
            Expression term = null;

            int initialNOps = sum.getNOps();

            // Only the last operand of the sum is moved.
            term = sum.getOp(initialNOps - 1);
            sum.removeOp(initialNOps - 1);

            Expression newRHS = null;
            // With a zero right side the result is just the negated term. A term flagged inverted
            // moves with its flag cleared. For example, x + 3 < 0 becomes x < -3.
            if (rhs.isIntegerNode(0)) {
                if (term.isInverted()) {
                    term.setInverted(false);
                    newRHS = term;
                } else
                    newRHS = Expression.neg(term);
            } else {
                // Otherwise the term is subtracted from the right side, or added when it was
                // flagged inverted. For example, x + 3 = 5 becomes x = 5 - 3.
                if (term.isInverted()) {
                    term.setInverted(false);
                    newRHS = Expression.add(rhs, term);
                } else
                    newRHS = Expression.sub(rhs, term);
            }

            Expression ret = Expression.cmp(original.getNodeVariant(), sum,
                    newRHS);

            return ret;
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            // Any comparison with a sum on the left matches, whatever the relation.
            if (!original.getOp(0).hasNodeType(Expression.SUM_NODE))
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Moves the last left-side term to the right side, or the whole left side when it is not a sum
     * of at least two terms.
     */
    public static class MoveLastTermRightCMP extends AMRule {

        public MoveLastTermRightCMP() {
            setDescriptionExpression("[A + T ?= B] &> [A ?= B - T]");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // The right side is reused without cloning, while the left sum is cloned before a term
            // is taken out.
            Expression first = original.getOp(0);
            Expression newRHS = original.getOp(1);
            int nOps = first.getNOps();

            Expression lastOp = null;

            // A sum with two or more terms is split like UnreduceSumCMP, with the same handling of
            // inverted terms and of a zero right side.
            if (first.hasNodeType(Expression.SUM_NODE) && (nOps >= 2)) {

                Expression first2 = first.clone();
                Expression ret = null;

                lastOp = first2.getOp(nOps - 1);
                first2.removeOp(nOps - 1);

                // The clone's last term has its flag cleared, so the original sum keeps its flag.
                if (lastOp.isInverted()) {
                    lastOp.setInverted(false);
                    if (newRHS.isIntegerNode(0))
                        ret = lastOp;
                    else
                        ret = Expression.add(newRHS, lastOp);
                } else {
                    if (newRHS.isIntegerNode(0))
                        ret = Expression.neg(lastOp);
                    else
                        ret = Expression.sub(newRHS, lastOp);
                }

                return Expression.cmp(original.getNodeVariant(), first2, ret);
            } else {
                // A left side that is not a sum moves as a whole. For example, 2*x < 5 becomes 0 <
                // 5 - 2*x.
                Expression sub = Expression.sub(original.getOp(1),
                        original.getOp(0));
                return Expression.cmp(original.getNodeVariant(),
                        Expression.integer(0), sub);
            }
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            // A left side that is already 0 has nothing to move.
            if (original.getOp(0).isIntegerNode(0))
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Mirror of MoveLastTermRightCMP: moves the last right-side term to the left side.
     */
    public static class MoveLastTermLeftCMP extends AMRule {

        public MoveLastTermLeftCMP() {
            setDescriptionExpression("[A ?= B + T] &> [A - T ?= B]");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // The left side is reused as is, and only the right side is cloned before removal.
            Expression first = original.getOp(0);
            Expression oldRhs = original.getOp(1);
            int nOps = oldRhs.getNOps();

            Expression lastOp = null;

            // For example, 3 = x + 1 becomes 3 - 1 = x, and 0 < y + z becomes -z < y.
            if (oldRhs.hasNodeType(Expression.SUM_NODE) && (nOps >= 2)) {

                Expression oldRhs2 = oldRhs.clone();
                Expression ret = null;
                lastOp = oldRhs2.getOp(nOps - 1);
                oldRhs2.removeOp(nOps - 1);

                if (lastOp.isInverted()) {
                    lastOp.setInverted(false);
                    if (first.isIntegerNode(0))
                        ret = lastOp;
                    else
                        ret = Expression.add(first, lastOp);
                } else {
                    if (first.isIntegerNode(0))
                        ret = Expression.neg(lastOp);
                    else
                        ret = Expression.sub(first, lastOp);
                }
                // The shortened right side stays on the right and the relation is unchanged.
                return Expression.cmp(original.getNodeVariant(), ret, oldRhs2);

            } else {
                // A right side that is not a sum of at least two terms moves entirely. For
                // example, x < 3 becomes x - 3 < 0.
                Expression sub = Expression.sub(original.getOp(0),
                        original.getOp(1));
                return Expression.cmp(original.getNodeVariant(), sub,
                        Expression.integer(0));
            }
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            // A right side that is already 0 leaves nothing to move.
            if (original.getOp(1).isIntegerNode(0))
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Brings a comparison into the form difference ? 0 in one step.
     */
    public static class MoveAllTermsLeftCMP extends AMRule {

        public MoveAllTermsLeftCMP() {
            setDescriptionExpression("[A ?= B] &> [A-B ?= 0]");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            int newNodeVar = original.getNodeVariant();
            // The relation is kept, and the subtraction places the right side behind the left. For
            // example, x <= 2*y becomes x - 2*y <= 0.
            Expression subtraction = Expression.sub(original.getOp(0),
                    original.getOp(1));
            Expression newNode = Expression.cmp(newNodeVar, subtraction,
                    Expression.integer(0));
            return newNode;
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            // Comparisons already against 0 are left alone, so the rule cannot reapply to its own
            // output.
            if (original.getOp(1).isIntegerNode(0))
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Replaces a variable-free boolean expression with its evaluated truth value.
     */
    public static class EvalConstantCMP extends AMRule {

        public EvalConstantCMP() {
            setDescriptionExpression("[a = a] &> [&T]");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // Values are refreshed on the original node before the boolean value is read. For
            // example, 2 < 3 becomes true.
            original.updateValues(null);
            return Expression.bool(original.getBooleanValue());

        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            // Only boolean-typed expressions qualify, and any variable prevents evaluation.
            if (!original.hasType(Expression.BOOLEAN_TYPE_BIT))
                return NO_MATCH;

            if (original.getAllVariables() != 0)
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

    /**
     * Splits a zero-equality of a quotient into a zero numerator and a nonzero denominator.
     */
    public static class SolveZeroQuotient extends AMRule {

        public SolveZeroQuotient() {
            setDescriptionExpression("[A/B = 0] &> [A = 0 &A B != 0]");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // The last factor of the cloned product is the denominator, and the remaining factors
            // form the numerator compared with 0.
            Expression product = original.getOp(0).clone();
            Expression denominator = null;
            int nOps = product.getNOps();

            denominator = product.getOp(nOps - 1);
            product.removeOp(nOps - 1);

            // For example, x*(x+1)/(x-1) = 0 gives x*(x+1) = 0 and the removed factor != 0. The
            // removed factor keeps its inverted flag.
            Expression ret1 = Expression.cmp(Expression.VARIANT_CMP_EQ, product,
                    Expression.integer(0));
            Expression ret2 = Expression.cmp(Expression.VARIANT_CMP_NE, denominator,
                    Expression.integer(0));
            return Expression.and(ret1, ret2);
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            if (!original.hasNodeVariant(Expression.VARIANT_CMP_EQ))
                return NO_MATCH;

            Expression product = original.getOp(0);
            Expression rhs = original.getOp(1);

            if (!product.hasNodeType(Expression.PRODUCT_NODE))
                return NO_MATCH;

            if (!rhs.isIntegerNode(0))
                return NO_MATCH;

            // For example, x*y/z passes because only z is inverted, while x/y*z fails.
            int operands = product.getNOps();

            // Only the last factor may be inverted
            for (int i = 0; i < operands; i++) {
                boolean inverted = i == operands - 1;
                if (product.getOp(i).isInverted() != inverted)
                    return NO_MATCH;
            }

            return MATCH_NOARG;
        }
    }

    /**
     * Swaps the two sides of any comparison.
     */
    public static class SwapCMP extends AMRule {

        public SwapCMP() {
            setDescriptionExpression("[A ?= B] &= [B ?= A]");
        }

        @Override
        public Expression apply(Expression original) {

            if (check(original) == NO_MATCH)
                return null;

            // The relation is replaced with its exchanged variant, so 3 < x turns into x compared
            // with 3 under that variant.
            int NodeVar = Utils.exchangedCMPVariant(original.getNodeVariant());
            return Expression.cmp(NodeVar, original.getOp(1), original.getOp(0));
        }

        @Override
        public int check(Expression original) {
            if (original == null)
                return NO_MATCH;

            if (!original.hasNodeType(Expression.CMP_NODE))
                return NO_MATCH;

            return MATCH_NOARG;
        }
    }

}
