/*
 * Rewrite rules for sums and products, each built from a check() that classifies a node and an
 * apply variant that turns a matching node into a new Expression. check() returns NO_MATCH or one
 * of MATCH_NOARG, MATCH_EXP_ARG and MATCH_INT_ARG, and the kind returned pairs with apply(exp),
 * applyExp(exp, node) or applyInt(exp, a) respectively. Every apply variant reruns check() first
 * and returns null when it fails, so callers may invoke it on any node. Division and subtraction
 * show up as an inverted flag on an operand of a product or sum, and many checks reject inverted
 * operands. AMCompositeRule subclasses pair a rule with its reverse under one description
 * expression.
 */
package galrozo;

import java.util.ArrayList;

/**
A collection of rules that modify addition and multiplication operators.
Node types used here: 6 parenthesis, 10 opposite, 11 product, 12 sum.
*/
public class AMAddMulRules {

    /** Combines a product of inverses into the inverse of the product, or expands it:
    1/[A_1*A_2*...] <-> [1/A_1]*[1/A_2]*... */
    public static class CombineExpandInverseProduct extends AMCompositeRule {
        /**
         * Registers both directions under one description: the first rule matches a product whose
         * factors are all explicit inverses, the second an inverse whose inner node is a product.
         */
        public CombineExpandInverseProduct() {
            setDescriptionExpression("1/[A_1*A_2*$] &= [1/A_1]*[1/A_2]*$");
            add(new AMAddMulRules.CombineInverseProduct());
            add(new AMAddMulRules.ExpandInverseProduct());
        }
    };
    /** Replaces a product of inverses with the inverse of the product. */
    public static class CombineInverseProduct extends AMRule {
        /**
         * Unwraps each factor's inverse into a list of plain factors, then wraps the product of
         * that list in one inverse, e.g. [1/a]*[1/b] becomes 1/[a*b].
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final ArrayList<Expression> mul = new ArrayList<>();
            final int n = exp.getNOps();
            for (int i=0; i<n; i++) {
                // The inner node is cloned because the next line mutates its flag, and clearing it
                // on the shared node would also change the input tree.
                final Expression x = exp.getOp(i).isInverse().clone();
                // The unwrapped node must enter the new product as a plain multiplicand, not as a
                // divisor.
                x.setInverted(false);
                mul.add(x);
            }
            return Expression.inv(new Expression(Expression.PRODUCT_NODE, mul));
        }
        /**
         * Matches only when every operand is a plain (non-divisor) operand whose isInverse() is
         * non-null; one operand that fails either test rejects the whole product.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            final int n = exp.getNOps();
            for (int i=0; i<n; i++) {
                final Expression op = exp.getOp(i);
                if (op.isInverted()==true) return NO_MATCH;
                if (op.isInverse()==null) return NO_MATCH;
            }
            return MATCH_NOARG;
        }
    };
    /** Replaces the inverse of a product with the product of the inverses. */
    public static class ExpandInverseProduct extends AMRule {
        /**
         * Reads the product inside the inverse and wraps each of its factors in its own inverse,
         * e.g. 1/[a*b*c] becomes [1/a]*[1/b]*[1/c].
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final Expression prod = exp.isInverse().deref();
            final ArrayList<Expression> mul = new ArrayList<>();
            final int n = prod.getNOps();
            for (int i=0; i<n; i++) {
                mul.add(Expression.inv(prod.getOp(i)));
            }
            return new Expression(Expression.PRODUCT_NODE, mul);
        }
        /**
         * Mirrors apply: the node must be an explicit inverse, and its deref'd inner node must be
         * a product with no divisor factors, so every factor apply wraps is a plain multiplicand.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            final Expression inv = exp.isInverse();
            if (inv==null) return NO_MATCH;
            // deref() is applied here just as in apply, so check and apply inspect the same inner
            // node.
            final Expression prod = inv.deref();
            if (prod.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            final int n = prod.getNOps();
            for (int i=0; i<n; i++) {
                if (prod.getOp(i).isInverted()==true) return NO_MATCH;
            }
            return MATCH_NOARG;
        }
    };
    /** Converts a division into the product with the inverse, or back: A/B <-> A*[1/B]. */
    public static class ADivB extends AMRule {
        public ADivB() {
            setDescriptionExpression("A/B &= A*[1/B]");
        }
        /**
         * The three branches follow the same order as check(): a/b becomes a*[1/b]; a*[1/b]
         * becomes a/b; [1/a]*b becomes b/a, which puts the plain operand first, e.g. [1/x]*y gives
         * y/x.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(1);
            if (op2.isInverted()==true) {
                return Expression.mul(op1, Expression.inv(op2));
            }
            final Expression inv2 = op2.isInverse();
            if (inv2 != null) {
                return Expression.div(op1, inv2);
            }
            final Expression inv1 = op1.isInverse();
            if (inv1 != null) {
                return Expression.div(op2, inv1);
            }
            return null;
        }
        /**
         * Needs a product of exactly two operands with a plain first operand, plus one of three
         * forms: a divisor second operand, an explicit inverse second operand, or an explicit
         * inverse first operand.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(1);
            // A divisor in first place fits none of the forms that apply rebuilds, so it is
            // rejected before the other tests.
            if (op1.isInverted()==true) return NO_MATCH;
            if (op2.isInverted()==true) return MATCH_NOARG;
            if (op2.isInverse() != null) return MATCH_NOARG;
            if (op1.isInverse() != null) return MATCH_NOARG;
            return NO_MATCH;
        }
    };

    /** Replaces an opposite with a multiplication by (-1), or back;
     e.g., -x = (-1)*x.*/
    public static class RemoveInsertMinusOne extends AMCompositeRule {
        // -x <-> (-1)*x.
        public RemoveInsertMinusOne() {
            setDescriptionExpression("-A &= [-1]*A");
            add(new AMAddMulRules.RemoveMinusOne());
            add(new AMAddMulRules.InsertMinusOne());
        }
    };
    /** Replaces an opposite with a multiplication by (-1),
    e.g., -x => (-1)*x.*/
    public static class InsertMinusOne extends AMRule {
        public String descriptionString() {
            return "-A => (-1)*A";
        }
        /**
         * Takes the sole operand of the negate node and builds (-1)*x, writing -1 as the negation
         * of integer 1, the same shape RemoveMinusOne looks for.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final Expression x = exp.getOp(0);
            return Expression.mul(Expression.neg(Expression.integer(1)), x);
        }
        /**
         * Any negate node matches, whatever its operand.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.NEGATE_NODE)==true)return MATCH_NOARG;
            return NO_MATCH;
        }
    };
    /** Replaces a multiplication by (-1) with the opposite,
    e.g., (-1)*x => -x.*/
    public static class RemoveMinusOne extends AMRule {
        public String descriptionString() {
            return "(-1)*A => -A";
        }
        /**
         * Looks only at the first and last factors, and a -1 on the left wins when both ends are
         * -1. With two factors the other one is negated directly; with more, the -1 is dropped
         * from a clone, e.g. (-1)*a*b becomes -(a*b).
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final int nops = exp.getNOps();
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(nops-1);
            if (op1.hasNodeType(Expression.NEGATE_NODE)==true
                    && op1.getOp(0).isIntegerNode(1)==true) { // op1 == -1.
                if (nops==2) {
                    return Expression.neg(op2);
                }
                // Works on a clone because removing an entry from getOps() changes that operand
                // list in place.
                final Expression res = exp.clone();
                res.getOps().remove(0);
                return Expression.neg(res);
            } else if (op2.hasNodeType(Expression.NEGATE_NODE)==true
                    && op2.getOp(0).isIntegerNode(1)==true) { // op2 == -1.
                if (nops==2) {
                    return Expression.neg(op1);
                }
                final Expression res = exp.clone();
                // Index nops-1 is the last operand, the position where check found the -1.
                res.getOps().remove(nops-1);
                return Expression.neg(res);
            }
            return null;
        }
        /**
         * A -1 matches only as negate-of-integer-1 at either end of the product; a middle factor
         * such as in a*(-1)*b is not detected.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            final int nops = exp.getNOps();
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(nops-1);
            if (op1.hasNodeType(Expression.NEGATE_NODE)==true
                    && op1.getOp(0).isIntegerNode(1)==true) { // op1 == -1.
                return MATCH_NOARG;
            } else if (op2.hasNodeType(Expression.NEGATE_NODE)==true
                    && op2.getOp(0).isIntegerNode(1)==true) { // op2 == -1.
                return MATCH_NOARG;
            }
            return NO_MATCH;
        }
    };
    /** Add or remove the redundant (-1)*(-1)=1. */
    public static class DoubleMinusOne extends AMRule {
        // 1 <-> (-1)*(-1).
        public DoubleMinusOne() {
            setDescriptionExpression("1 &= [-1]*[-1]");
        }
        /**
         * The direction comes from the node itself: integer 1 grows into (-1)*(-1), and a matching
         * product shrinks back to integer 1.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            if (exp.isIntegerNode(1)==true) {
                return Expression.mul(
                    Expression.neg(Expression.integer(1)),
                    Expression.neg(Expression.integer(1)));
            } else {
                return Expression.integer(1);
            }
        }
        /**
         * Integer 1 always matches, so every 1 in a tree is a candidate for expansion.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.isIntegerNode(1)==true) return MATCH_NOARG;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(1);
            // Both factors must be plain multiplicands; a form such as (-1)/(-1) is not accepted.
            if (op1.isInverted()==true) return NO_MATCH;
            if (op2.isInverted()==true) return NO_MATCH;
            // Each opposite is looked up on the deref'd operand and must wrap exactly integer 1.
            final Expression opp1 = op1.deref().isOpposite();
            final Expression opp2 = op2.deref().isOpposite();
            if (opp1==null || opp2==null) return NO_MATCH;
            if (opp1.isIntegerNode(1)==false) return NO_MATCH;
            if (opp2.isIntegerNode(1)==false) return NO_MATCH;
            return MATCH_NOARG;
        }

    };
    /** Converts the subtraction of the last operand of a sum into the addition of
    its opposite, or back: A-B <-> A+[-B]. */
    public static class AMinusB extends AMRule {
        public AMinusB() {
            setDescriptionExpression("A-B &= A+[-B]");
        }
        /**
         * Rewrites only the last term of a sum, working on clones. A subtracted term B becomes
         * +(-B). A negate term -B becomes the subtracted term B. A product whose first factor is a
         * negate, such as a+(-2)*b, has that negate replaced in place by its operand and the whole
         * product marked as subtracted, giving a-2*b.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final int nops = exp.getNOps();
            Expression x = exp.getOp(nops-1).clone();
            final Expression res = exp.clone();
            // The old last term is removed before appendOp, so the rewritten term takes the same
            // last position.
            res.removeOp(nops-1);
            if (x.isInverted()==true) {
                x.setInverted(false);
                x = Expression.neg(x);
            } else if (x.hasNodeType(Expression.NEGATE_NODE)==true) {
                // The negate's operand is taken out and flagged as subtracted; it comes from the
                // clone made above, so the input is not touched.
                x = x.getOp(0);
                x.setInverted(true);
            } else {
                final Expression xx = x.getOp(0);
                // setTo overwrites the first factor with the negate's operand in place.
                xx.setTo(xx.getOp(0));
                x.setInverted(true);
            }
            res.appendOp(x);
            return res;
        }
        /**
         * Needs a sum of at least two terms whose last term is subtracted, a negate, or a product
         * that starts with a negate; these are the three cases apply handles.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.SUM_NODE)==false) return NO_MATCH;
            final int nops = exp.getNOps();
            if (nops<2) return NO_MATCH;
            final Expression op2 = exp.getOp(nops-1);
            if (op2.isInverted()==true) return MATCH_NOARG;
            if (op2.hasNodeType(Expression.NEGATE_NODE)==true) return MATCH_NOARG;
            if (op2.hasNodeType(Expression.PRODUCT_NODE)==true) {
                final Expression xp = op2.getOp(0);
                if (xp.hasNodeType(Expression.NEGATE_NODE)==true) return MATCH_NOARG;
            }
            return NO_MATCH;
        }
    };
    /** Removes a redundant +(-x) in a sum, or inserts x+(-x) at a node
    of value 0 in the expression tree. */
    public static class RemoveInsertAPlusMinusA extends AMCompositeRule {
        public RemoveInsertAPlusMinusA() {
            setDescriptionExpression("A+[-A] &= 0");
            add(new AMAddMulRules.RemoveAPlusMinusA());
            add(new AMAddMulRules.InsertAPlusMinusA());
        }
    };
    /** Inserts A+(-A) at any node of value 0 in the expression. */
    public static class InsertAPlusMinusA extends AMRule {
        /**
         * MATCH_EXP_ARG means the caller supplies the node to use as A; exp only has to be integer
         * 0. A sum is put in parentheses first, so the negation covers all of it, e.g. node a+b
         * gives (a+b)+(-(a+b)).
         */
        public Expression applyExp(final Expression exp, final Expression node) {
            if (check(exp)==NO_MATCH) return null;
            if (node==null) return null;
            Expression x = node;
            if (x.hasNodeType(Expression.SUM_NODE)==true) {
                x = Expression.par(x);
            }
            final Expression sum = Expression.add(x, Expression.neg(x));
            return sum;
        }
        /**
         * Only integer 0 matches, since A+(-A) may only replace a node of value 0.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.isIntegerNode(0)==true) return MATCH_EXP_ARG;
            return NO_MATCH;
        }
    };
    /** Removes a redundant (-x)+x i.e., when x and -x are the two operands of the sum.
    x may be a sum itself, kept inside parenthesis.*/
    public static class RemoveAPlusMinusA extends AMRule {
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            return Expression.integer(0);
        }
        /**
         * Needs a two-term sum with no subtracted terms. The first operand is unwrapped from its
         * negate if it has one, otherwise the second. Both sides then lose all their parentheses
         * before areEqual, e.g. (a+b)+(-(a+b)) reduces to a+b against a+b and matches. For
         * (-x)+(-x) only the first negate is unwrapped, so x is compared with -x and there is no
         * match.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.SUM_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            Expression op1 = exp.getOp(0);
            Expression op2 = exp.getOp(1);
            if (op1.isInverted()==true) return NO_MATCH;
            if (op2.isInverted()==true) return NO_MATCH;
            if (op1.hasNodeType(Expression.NEGATE_NODE)==true) {
                op1 = op1.getOp(0);
            } else if (op2.hasNodeType(Expression.NEGATE_NODE)==true) {
                op2 = op2.getOp(0);
            } else {
                return NO_MATCH;
            }
            while (op1.hasNodeType(Expression.PAREN_NODE)==true) {
                op1 = op1.getOp(0);
            }
            while (op2.hasNodeType(Expression.PAREN_NODE)==true) {
                op2 = op2.getOp(0);
            }
            if (Expression.areEqual(op1, op2)==true) return MATCH_NOARG;
            return NO_MATCH;
        }
    };

    /** Removes redundant A-A or add it.
    A-A <-> 0.*/
    public static class RemoveInsertAMinusA extends AMCompositeRule {
        public RemoveInsertAMinusA() {
            setDescriptionExpression("A-A &= 0");
            add(new AMAddMulRules.RemoveAMinusA());
            add(new AMAddMulRules.InsertAMinusA());
        }
    };
    /** Removes a redundant A-A when they are adjacent operands of a subtraction. */
    public static class RemoveAMinusA extends AMRule {
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            return Expression.integer(0);
        }
        /**
         * Needs exactly two terms with a plain first term and a subtracted second term, e.g. a-a.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.SUM_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(1);
            if (op1.isInverted()==true) return NO_MATCH;
            if (op2.isInverted()==false) return NO_MATCH;
            if (Expression.areEqual(op1, op2)==true) return MATCH_NOARG;
            return NO_MATCH;
        }
    };
    /** Inserts the redundant A-A. */
    public static class InsertAMinusA extends AMRule {
        /**
         * Like InsertAPlusMinusA, but builds A-A; a sum node is put in parentheses so the
         * subtraction covers the whole sum, e.g. a+b gives (a+b)-(a+b).
         */
        public Expression applyExp(final Expression exp, final Expression node) {
            if (check(exp)==NO_MATCH) return null;
            if (node==null) return null;
            Expression x = node;
            if (x.hasNodeType(Expression.SUM_NODE)==true) {
                x = Expression.par(x);
            }
            final Expression diff = Expression.sub(x, x);
            return diff;
        }
        /**
         * Only integer 0 matches, and the caller supplies the node for A.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.isIntegerNode(0)==true) return MATCH_EXP_ARG;
            return NO_MATCH;
        }
    };
    /** Removes a redundant zero product, i.e., the presence of operand 0 in a product. */
    public static class ZeroProduct extends AMRule {
        public ZeroProduct() {
            setDescriptionExpression("A*0 &= 0");
        }
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            return Expression.integer(0);
        }
        /**
         * At least two factors are needed, and a 0 in any position, divisor or not, makes the
         * whole product match.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            final int nops = exp.getNOps();
            if (nops<2) return NO_MATCH;
            for (int i=0; i<nops; i++) {
                if (exp.getOp(i).isIntegerNode(0)==true) return MATCH_NOARG;
            }
            return NO_MATCH;
        }
    };
    /** Removes a multiplication by 1 or inserts a superfluous 'A*1'. */
    public static class RemoveInsertOne extends AMCompositeRule {
        // x = x*1.
        public RemoveInsertOne() {
            setDescriptionExpression("A &= A*1");
            add(new AMAddMulRules.RemoveOne());
            add(new AMAddMulRules.InsertOne());
        }
    };
    /** Inserts a multiplication by 1 on the right side of an expression node. */
    public static class InsertOne extends AMRule {
        // x = x*1.
        public String descriptionString() {
            return "A \u21d2 A * 1";
        }
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            // The whole node becomes the left factor, with 1 added on the right.
            return Expression.mul(exp, Expression.integer(1));
        }
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            // Only expressions whose hasType(Expression.NUMBER_TYPE_BIT) holds can get a factor 1.
            if (exp.hasType(Expression.NUMBER_TYPE_BIT)==false) return NO_MATCH;
            return MATCH_NOARG;
        }
    };
    /** Removes a multiplication by 1. */
    public static class RemoveOne extends AMRule {
        // x = x*1.
        public String descriptionString() {
            return "A * 1 \u21d2 A";
        }
        /**
         * Integer 1 on the left is tested first, so for 1*1 the second operand is returned; a
         * clone is returned in each case.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            if (exp.getOp(0).isIntegerNode(1)==true) {
                return exp.getOp(1).clone();
            }
            if (exp.getOp(1).isIntegerNode(1)==true) {
                return exp.getOp(0).clone();
            }
            return null;
        }
        /**
         * Exactly two plain factors are needed, one of them integer 1; a/1 is not matched because
         * the 1 would be a divisor.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            if (exp.getOp(0).isInverted()==true) return NO_MATCH;
            if (exp.getOp(1).isInverted()==true) return NO_MATCH;
            if (exp.getOp(0).isIntegerNode(1)==true) return MATCH_NOARG;
            if (exp.getOp(1).isIntegerNode(1)==true) return MATCH_NOARG;
            return NO_MATCH;
        }
    };
    /** Removes a sum with 0 or inserts a superfluous 'A+0'. */
    public static class RemoveInsertZero extends AMCompositeRule {
        // x = x+0.
        public RemoveInsertZero() {
            setDescriptionExpression("A &= A+0");
            add(new AMAddMulRules.RemoveZero());
            add(new AMAddMulRules.InsertZero());
        }
    };
    /** Inserts a sum with 0 */
    public static class InsertZero extends AMRule {
        public String descriptionString() {
            return "A \u21d2 A + 0";
        }
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            // The whole node becomes the left term, with 0 added on the right.
            return Expression.add(exp,Expression.integer(0));
        }
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            // Only expressions whose hasType(Expression.NUMBER_TYPE_BIT) holds can get a term 0.
            if (exp.hasType(Expression.NUMBER_TYPE_BIT)==false) return NO_MATCH;
            return MATCH_NOARG;
        }
    };
    /** Removes a sum with 0 */
    public static class RemoveZero extends AMRule {
        public String descriptionString() {
            return "A + 0 \u21d2 A";
        }
        /**
         * 0 on the left is tested first, and a clone of the other term is returned.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            if (exp.getOp(0).isIntegerNode(0)==true) {
                return exp.getOp(1).clone();
            }
            if (exp.getOp(1).isIntegerNode(0)==true) {
                return exp.getOp(0).clone();
            }
            return null;
        }
        /**
         * Exactly two unsubtracted terms are needed, one of them integer 0; a-0 is not matched.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.SUM_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            if (exp.getOp(0).isInverted()==true) return NO_MATCH;
            if (exp.getOp(1).isInverted()==true) return NO_MATCH;
            if (exp.getOp(0).isIntegerNode(0)==true) return MATCH_NOARG;
            if (exp.getOp(1).isIntegerNode(0)==true) return MATCH_NOARG;
            return NO_MATCH;
        }
    };

    /** Swaps the grouping of a sum (A+B)+C <-> A+(B+C), or of a product. */
    public static class Associative extends AMRule {
        /**
         * Selector values for the constructor; any value other than SWAP_PRODUCT makes both check
         * and apply work on sums.
         */
        public static final int SWAP_SUM     = 1;
        public static final int SWAP_PRODUCT = 2;
        /**
         * The selector fixed at construction; check uses it to choose the node type and apply uses
         * it to choose add or mul.
         */
        private int mType;
        public Associative(final int type) {
            mType = type;
            switch (mType) {
            case SWAP_PRODUCT:
                setDescriptionExpression("A*(B*C) &= (A*B)*C");
                break;
            default:
                setDescriptionExpression("A+(B+C) &= (A+B)+C");
                break;
            }
        }
        /**
         * Exactly one operand is a parenthesis, and the regrouping moves it to the other side. A
         * left group turns (B op C) op A into B op (C op A). A right group turns A op (B op C)
         * into (A op B) op C, e.g. x+(y+z) becomes (x+y)+z.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(1);
            Expression A = null;
            if (op1.hasNodeType(Expression.PAREN_NODE)==true && op2.hasNodeType(Expression.PAREN_NODE)==false) {
                final Expression p = op1.getOp(0);
                Expression B = p.getOp(0);
                Expression C = p.getOp(1);
                A = op2;
                if (mType == SWAP_PRODUCT) {
                    return Expression.mul(B, Expression.par(Expression.mul(C, A)));
                } else {
                    return Expression.add(B, Expression.par(Expression.add(C, A)));
                }
            }
            if (op2.hasNodeType(Expression.PAREN_NODE)==true && op1.hasNodeType(Expression.PAREN_NODE)==false) {
                final Expression p = op2.getOp(0);
                Expression B = p.getOp(0);
                Expression C = p.getOp(1);
                A = op1;
                if (mType == SWAP_PRODUCT) {
                    return Expression.mul(Expression.par(Expression.mul(A, B)), C);
                } else {
                    return Expression.add(Expression.par(Expression.add(A, B)), C);
                }
            }
            return null;
        }
        /**
         * Needs a two-operand node of the selected type, with exactly one parenthesized side.
         * Inside the parenthesis there must be a node of the same type with exactly two operands.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            int type = Expression.SUM_NODE;
            if (mType == SWAP_PRODUCT) type = Expression.PRODUCT_NODE;
            if (exp.hasNodeType(type)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(1);
            // A subtracted or divisor second operand is rejected, so a-(b+c) is never regrouped as
            // a term-by-term (a+b)+c, which would change its value.
            if (op2.isInverted()==true) return NO_MATCH;
            Expression p = null;
            if (op1.hasNodeType(Expression.PAREN_NODE)==true && op2.hasNodeType(Expression.PAREN_NODE)==false) {
                p = op1.getOp(0);
            }
            if (op2.hasNodeType(Expression.PAREN_NODE)==true && op1.hasNodeType(Expression.PAREN_NODE)==false) {
                p = op2.getOp(0);
            }
            if (p==null) return NO_MATCH;
            if (p.hasNodeType(type)==false) return NO_MATCH;
            if (p.hasNOps(2)==false) return NO_MATCH;
            final Expression op2p = p.getOp(1);
            // The same guard applies inside the group: a+(b-c) is not regrouped.
            if (op2p.isInverted()==true) return NO_MATCH;
            return MATCH_NOARG;
        }
    };
    /** Swap the product A*B <-> B*A. */
    public static class SwapProduct extends AMRule {
        public SwapProduct() {
            setDescriptionExpression("A*B &= B*A");
        }
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            // Both operands are passed to mul in reverse order; check has already ensured neither
            // is a divisor, so the swap keeps the value.
            return Expression.mul(exp.getOp(1), exp.getOp(0));
        }
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            if (exp.getOp(0).isInverted()==true) return NO_MATCH;
            if (exp.getOp(1).isInverted()==true) return NO_MATCH;
            return MATCH_NOARG;
        }
    };
    /** Swap the sum A+B <-> B+A. */
    public static class SwapSum extends AMRule {
        public SwapSum() {
            setDescriptionExpression("A+B &= B+A");
        }
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            // Reverses the two terms; check has already ensured neither is subtracted.
            return Expression.add(exp.getOp(1), exp.getOp(0));
        }
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.SUM_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            if (exp.getOp(0).isInverted()==true) return NO_MATCH;
            if (exp.getOp(1).isInverted()==true) return NO_MATCH;
            return MATCH_NOARG;
        }
    };

    /** Replace factor rule (A1*B+A2*B+...) -> (A1+A2+...)*B. */
    public static class FactorSumProductRight extends AMRule {
        public FactorSumProductRight() {
        }
        public String descriptionString() {
            return "B1*A+B2*A+... \u21d2 (B1+B2+...)*A";
        }
        /**
         * The common last factor is cloned once from the first term. Each term is cloned and loses
         * its last factor, and the remaining factors are gathered into a new sum that is
         * multiplied by the common factor, e.g. a*c + b*c becomes (a+b)*c.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final int n = exp.getNOps();
            final ArrayList<Expression> prod = new ArrayList<>();
            prod.ensureCapacity(n);
            Expression x = null;
            for (int i=0; i<n; i++) {
                Expression mop = exp.getOp(i);
                Expression op = mop;
                // The term's subtraction flag is read from the input term before cloning.
                final boolean invert = op.isInverted();
                if (x == null) {
                    x = op.getOp(op.getNOps()-1).clone();
                }
                op = op.clone();
                op.removeOp(op.getNOps()-1);
                // That flag is reapplied to the shortened term, so a subtracted term keeps its
                // sign: a*c - b*c gives (a-b)*c.
                op.setInverted(invert);
                prod.add(op);
            }
            // A common factor that was a divisor, as in a/c + b/c, becomes an explicit inverse,
            // giving (a+b)*[1/c].
            if (x.isInverted()) {
                x = Expression.inv(x);
            }
            // (B1+B2+...)*A.
            Expression sum = new Expression(Expression.SUM_NODE, prod);
            Expression res = Expression.mul(sum,x);
            return res;
        }
        /**
         * Every term of a sum with at least two terms must be a product whose last factor equals
         * the first term's last factor by areEqual and has the same divisor flag, so a*c + b/c
         * does not match. The terms' own subtraction flags are not tested.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.SUM_NODE)==false) return NO_MATCH;
            final int n = exp.getNOps();
            if (n<2) return NO_MATCH;
            Expression x = null;
            for (int i=0; i<n; i++) {
                Expression mop = exp.getOp(i);
                Expression op = mop;
                if (op.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
                Expression lastOp = op.getOp(op.getNOps()-1);
                if (x == null) x = lastOp;
                else {
                    if (Expression.areEqual(x,lastOp)==false) return NO_MATCH;
                    if (x.isInverted()!=lastOp.isInverted()) return NO_MATCH;
                }
            }
            return MATCH_NOARG;
        }
    };
    /** Replace factor rule (A*B1+A*B2+...) -> A*(B1+B2+...). */
    public static class FactorSumProductLeft extends AMRule {
        public FactorSumProductLeft() {
        }
        public String descriptionString() {
            return "A*B1+A*B2+... \u21d2 A*(B1+B2+...)";
        }
        /**
         * The mirror of the right-hand factoring: the first factor of the first term is cloned as
         * the common factor. Each term is cloned, loses its first factor and keeps its subtraction
         * flag, e.g. a*b - a*c becomes a*(b-c).
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final int n = exp.getNOps();
            final ArrayList<Expression> prod = new ArrayList<>();
            prod.ensureCapacity(n);
            Expression x = null;
            for (int i=0; i<n; i++) {
                Expression mop = exp.getOp(i);
                Expression op = mop;
                final boolean invert = op.isInverted();
                if (x == null) {
                    x = op.getOp(0).clone();
                }
                op = op.clone();
                op.removeOp(0);
                // A single remaining divisor becomes an explicit inverse.
                Expression rest = op.getOp(0);
                // For a/b + a*c the first term shrinks to the lone divisor b, which is rewritten
                // as 1/b, so the sum becomes 1/b + c.
                if (op.getNOps()==1 && rest.isInverted()==true) {
                    rest.setTo(Expression.inv(rest));
                }
                op.setInverted(invert);
                prod.add(op);
            }
            // A*(B1+B2+...).
            Expression sum = new Expression(Expression.SUM_NODE, prod);
            Expression res = Expression.mul(x, sum);
            return res;
        }
        /**
         * Every term of a sum with at least two terms must be a product whose first factor equals
         * the first term's first factor by areEqual.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.SUM_NODE)==false) return NO_MATCH;
            final int n = exp.getNOps();
            if (n<2) return NO_MATCH;
            Expression x = null;
            for (int i=0; i<n; i++) {
                Expression mop = exp.getOp(i);
                Expression op = mop;
                if (op.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
                if (x == null) x = op.getOp(0);
                else {
                    Expression xx = op.getOp(0);
                    if (Expression.areEqual(x,xx)==false) {
                        return NO_MATCH;
                    }
                }
            }
            return MATCH_NOARG;
        }
    };
    /** Expand rule A*(B+C) -> A*B+A*C. */
    public static class ExpandSumProduct extends AMRule {
        public ExpandSumProduct() {
        }
        public String descriptionString() {
            return "A*(B1+B2+...) \u21d2 A*B1+A*B2+...";
        }
        /**
         * A parenthesized sum on the right is preferred (side 1, giving x*op); otherwise the sum
         * is on the left (side 0, giving op*x). Each term of the sum becomes one product, e.g.
         * a*(b+c) becomes a*b+a*c.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            Expression sum;
            Expression x;
            int side;
            Expression op1 = exp.getOp(1);
            if (op1.hasNodeType(Expression.PAREN_NODE) == true
                    && op1.getOp(0).hasNodeType(Expression.SUM_NODE)==true) {
                x = exp.getOp(0);
                sum = exp.getOp(1).getOp(0);
                side = 1;
            } else { // Guaranteed by check().
                x = exp.getOp(1);
                sum = exp.getOp(0).getOp(0);
                side = 0;
            }
            final int n = sum.getNOps();
            final ArrayList<Expression> prod = new ArrayList<>();
            prod.ensureCapacity(n);
            for (int i=0; i<n; i++) {
                final Expression op = sum.getOp(i);
                Expression p;
                if (side != 0) { // x*op
                    p = Expression.mul(x,op);
                } else { // op*x
                    p = Expression.mul(op,x);
                }
                // A subtracted term yields a subtracted product, so a*(b-c) gives a*b - a*c.
                p.setInverted(op.isInverted()); // Keeps the sign of the term.
                // In the x*op order this is the term itself; its sign now sits on the product, so
                // the flag is cleared on the factor.
                p.getOp(1).setInverted(false);
                prod.add(p);
            }
            return new Expression(Expression.SUM_NODE, prod);
        }
        /**
         * Needs a product of exactly two plain factors with a parenthesized sum on either side.
         * The right side is tested first, as in apply, so (a+b)*(c+d) expands over c+d into
         * (a+b)*c + (a+b)*d.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            if (exp.getOp(0).isInverted()==true) return NO_MATCH; // Outlaw 'inv'.
            if (exp.getOp(1).isInverted()==true) return NO_MATCH; // Outlaw 'inv'.
            if (exp.getOp(1).hasNodeType(Expression.PAREN_NODE) == true
                    && exp.getOp(1).getOp(0).hasNodeType(Expression.SUM_NODE)==true) {
                return MATCH_NOARG;
            } else if (exp.getOp(0).hasNodeType(Expression.PAREN_NODE)==true
                    && exp.getOp(0).getOp(0).hasNodeType(Expression.SUM_NODE)==true) {
                return MATCH_NOARG;
            }
            return NO_MATCH;
        }
    };

    /** Expands a product over a sum, or factors a common operand out of a sum. */
    public static class ExpandFactorSumProduct extends AMCompositeRule {
        /**
         * Groups the expansion with both factoring rules, the left one first and then the right
         * one.
         */
        public ExpandFactorSumProduct() {
            setDescriptionExpression("A*(B_1+B_2+$) &= A*B_1+A*B_2+$");
            add(new ExpandSumProduct());
            add(new FactorSumProductLeft());
            add(new FactorSumProductRight());
        }
    };
    /** Factors the integer n into the product p_1*p_2*... */
    public static class FactorInteger extends AMRule {
        public FactorInteger() {
            setDescriptionExpression("n &> p_1*p_2*$");
        }
        /**
         * Utils.factor fills the list from the node's value, and each entry becomes an integer
         * factor of a new product; e.g. if it yields 2, 2 and 3 for 12, the result is 2*2*3.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final long val = exp.getIntegerValue();
            final ArrayList<Long> factors = new ArrayList<>();
            Utils.factor(val, factors);
            ArrayList<Expression> mul = new ArrayList<>();
            mul.ensureCapacity(factors.size());
            for (final Long p: factors) {
                mul.add(Expression.integer(p));
            }
            return new Expression(Expression.PRODUCT_NODE, mul);
        }
        /**
         * Factors the absolute value and matches only when Utils.factor returns at least two
         * entries.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.isIntegerNode()==false) return NO_MATCH;
            final long val = Math.abs(exp.getIntegerValue());
            final ArrayList<Long> factors = new ArrayList<>();
            Utils.factor(val, factors);
            if (factors.size()<2) return NO_MATCH;
            return MATCH_NOARG;
        }
    };
    /** Split the integer n-> a+b with a>0 and b>0. */
    public static class SplitInteger extends AMRule {
        public SplitInteger() {
            setDescriptionExpression("n &> a+b");
        }
        /**
         * The caller picks a, and b is the remainder val-a; both parts must be positive, e.g. 7
         * with a=3 gives 3+4, while a=7 gives b=0 and null.
         */
        public Expression applyInt(final Expression exp, final long a) {
            if (check(exp)==NO_MATCH) return null;
            final long val = exp.getIntegerValue();
            if (a <= 0) return null;
            long b = val-a;
            if (b <= 0) return null;
            return Expression.add(Expression.integer(a), Expression.integer(b));
        }
        /**
         * Only integers above 1 match, since smaller values cannot be split into two positive
         * parts; MATCH_INT_ARG means the caller must pass a.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.isIntegerNode()==false) return NO_MATCH;
            final long val = exp.getIntegerValue();
            if (val <= 1) return NO_MATCH;
            return MATCH_INT_ARG;
        }
    };
    /** Split the integer n-> a*q+r with 1<a and r<a. */
    public static class DivideInteger extends AMRule {
        public DivideInteger() {
            setDescriptionExpression("n &> a*q+r");
        }
        /**
         * With the caller's a, Java integer division and remainder give q=val/a and r=val%a; for
         * val>=0 these satisfy 0<=r<a, e.g. 17 with a=5 gives 5*3+2, and 3 with a=5 gives 5*0+3.
         */
        public Expression applyInt(final Expression exp, final long a) {
            if (check(exp)==NO_MATCH) return null;
            final long val = exp.getIntegerValue();
            if (a <= 1) return null; // Avoid trivial divisor 1.
            if (val < 0) return null;
            Expression sum = Expression.add(Expression.mul(Expression.integer(a),Expression.integer(val/a)),Expression.integer(val%a));
            return sum;
        }
        /**
         * Only non-negative integers match, which keeps the remainder non-negative.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.isIntegerNode()==false) return NO_MATCH;
            final long val = exp.getIntegerValue();
            if (val < 0) return NO_MATCH;
            return MATCH_INT_ARG;
        }
    };
    /** Replace rule [A*B]:B-> A. */
    public static class RemoveADivAEx extends AMCompositeRule {
        /**
         * Groups cancelling a whole operand against an equal divisor with cancelling the last
         * factor of a product against an equal divisor.
         */
        public RemoveADivAEx() {
            setDescriptionExpression("(A_1*A_2*$*B):B &> A_1*A_2*$");
            add(new RemoveADivA());
            add(new RemoveXADivA());
        }
    };
    /** Replace rule [B*A]:(A)-> B. */
    public static class RemoveXADivA extends AMRule {
        public RemoveXADivA() {
            setDescriptionExpression("(B_1*B_2*$*A):A &> 1");
        }
        /**
         * Copies every factor of the deref'd product except the last, cancelling it against the
         * divisor, e.g. (a*b*c)/c gives a*b, and (a*c)/c gives a product holding only a.
         */
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            final Expression op1 = exp.getOp(0).deref();
            final ArrayList<Expression> mul = new ArrayList<Expression>();
            final int n = op1.getNOps();
            for (int i=0; i<n-1; i++) {
                mul.add(op1.getOp(i));
            }
            return new Expression(Expression.PRODUCT_NODE, mul);
        }
        /**
         * Needs a two-operand product of a plain operand and a divisor, where the plain operand
         * deref's to a product whose last factor equals the deref'd divisor. Only the last factor
         * is compared, so (c*a)/c does not match.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(1);
            if (op1.isInverted()==false && op2.isInverted()==true) {
                final Expression a = op1.deref();
                final Expression b = op2.deref();
                if (a.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
                if (Expression.areEqual(a.getOp(a.getNOps()-1),b)==false) return NO_MATCH;
                return MATCH_NOARG;
            }
            return NO_MATCH;
        }
    };
    /** Replace rule [A]:(A)-> 1. */
    public static class RemoveADivA extends AMRule {
        public RemoveADivA() {
            setDescriptionExpression("A:A &> 1");
        }
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            return Expression.integer(1);
        }
        /**
         * Needs a plain operand followed by a divisor, and the two deref'd sides must be equal by
         * areEqual, e.g. x/x.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(1);
            if (op1.isInverted()==false && op2.isInverted()==true) {
                final Expression a = op1.deref();
                final Expression b = op2.deref();
                if (Expression.areEqual(a,b)==false) return NO_MATCH;
                return MATCH_NOARG;
            } else {
                return NO_MATCH;
            }
        }
    };
    /** Remove the superfluous A*[1/A]<-> 1. */
    public static class RemoveInsertATimesInverseA extends AMCompositeRule {
        public RemoveInsertATimesInverseA() {
            setDescriptionExpression("A*[1/A] &= 1");
            add(new RemoveATimesInverseA());
            add(new InsertATimesInverseA());
        }
    };
    /** Replace rule A*[1/A] -> 1. */
    public static class RemoveATimesInverseA extends AMRule {
        public RemoveATimesInverseA() {
            setDescriptionExpression("A*[1/A] &> 1");
        }
        public Expression apply(final Expression exp) {
            if (check(exp)==NO_MATCH) return null;
            return Expression.integer(1);
        }
        /**
         * Both factors must be plain multiplicands, and either one may be the explicit inverse of
         * the other, so a*[1/a] and [1/a]*a both match. The inner node of the inverse is deref'd
         * before the comparison.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.hasNodeType(Expression.PRODUCT_NODE)==false) return NO_MATCH;
            if (exp.hasNOps(2)==false) return NO_MATCH;
            final Expression op1 = exp.getOp(0);
            final Expression op2 = exp.getOp(1);
            if (op1.isInverted()==false && op2.isInverted()==false) {
                final Expression a = op1.deref();
                final Expression b = op2.deref();
                final Expression inva = a.isInverse();
                if (inva != null && Expression.areEqual(b,inva.deref())==true) return MATCH_NOARG;
                final Expression invb = b.isInverse();
                if (invb != null && Expression.areEqual(a,invb.deref())==true) return MATCH_NOARG;
            }
            return NO_MATCH;
        }
    };
    /** Replace rule 1 -> A*[1/A]. */
    public static class InsertATimesInverseA extends AMRule {
        public InsertATimesInverseA() {
            setDescriptionExpression("1 &> A*[1/A]");
        }
        /**
         * MATCH_EXP_ARG means the caller supplies A; the result is a CASE_NODE whose operand list
         * holds the new product, the condition A≠0, the unchanged integer 1 and the condition A=0.
         */
        public Expression applyExp(final Expression exp, final Expression node) {
            if (check(exp)==NO_MATCH) return null;
            if (node == null) return null;
            // A*[1/A] when A != 0, the original expression when A = 0.
            ArrayList<Expression> mul = new ArrayList<Expression>();
            mul.add(Expression.mul(node, Expression.inv(node)));
            mul.add(Expression.ne0(node));
            mul.add(exp);
            mul.add(Expression.eq0(node));
            return new Expression(Expression.CASE_NODE, mul);
        }
        /**
         * Only integer 1 matches.
         */
        public int check(final Expression exp) {
            if (exp==null) return NO_MATCH;
            if (exp.isIntegerNode(1)==true) return MATCH_EXP_ARG;
            return NO_MATCH;
        }
    };
}
