package galrozo;

public abstract class AMRule {
  /**
   * These are the return codes of check. Each nonzero value tells which argument a matched rule
   * needs.
   */
  static final int NO_MATCH = 0;
  static final int MATCH_NOARG = 1;
  static final int MATCH_INT_ARG = 2;
  static final int MATCH_EXP_ARG = 3;
  static final int MATCH_VAR_ARG = 4;
  static final int MATCH_SPECIAL = 5;

  private Expression mDescriptionExpression = null;

  private String mRuleset; // Ruleset to which we belong
  private boolean mUserRule;

  private int mX,mY,mW,mH; // box of the rule label

  public AMRule() {
    super();
  }

  public void setRuleset(String rulesetName,boolean forUserRule) {
    // Until this is called, ruleset() returns null and isUserRule() returns false.
    mRuleset = rulesetName;
    mUserRule = forUserRule;
  }

  public String ruleset() {
    return mRuleset;
  }

  public boolean isUserRule() {
    return mUserRule;
  }

  /**
   * Returns a string describing this rule e.g. "A + B => C + D"
   */
  public String descriptionString() {
    return "NONE";
  }

  public Expression descriptionExpression() {
    return mDescriptionExpression;
  }

  public void setBox(int x,int y,int w, int h) {
    mX = x;
    mY = y;
    mW = w;
    mH = h;
  }

  public int getX() {  return mX; }
  public int getY() {  return mY; }
  public int getW() {  return mW; }
  public int getH() {  return mH; }

  /**
   * The box is half-open: with mX=10 and mW=5, x from 10 to 14 hits. Before setBox all fields are
   * 0, so no point is inside.
   */
  public boolean isInside(int x,int y) {
    return (x >= mX && x < mX+mW && y >= mY && y < mY+mH);
  }

  /**
   * Applies this rule to the expression.
   * Returns null if rule cannot be applied.
   */
  public Expression apply(Expression exp) {
    // This default means the rule never applies this way. Subclasses override the variant their
    // check result calls for.
    return null;
  }

  /**
   * Applies this rule to an expression by substituting the specified integer.
   * Returns null if rule cannot be applied.
   */
  public Expression applyInt(Expression e,long i) {
    return null;
  }

  /**
   * Applies this rule to an expression by substituting the specified expression
   * Returns null if rule cannot be applied.
   */
  public Expression applyExp(Expression e,Expression a) {
    return null;
  }

  /**
   * Applies this rule to an expression by substituting the specified var
   * Returns null if rule cannot be applied.
   */
  public Expression applyVar(Expression e,char v) {
    return null;
  }

  /**
   * Applies this rule to the specified subset of an expression.
   * Returns null if rule cannot be applied.
   */
  public Expression applySpecial(ExpressionSubset s) {
    return null;
  }

  /**
   * Returns:
   *   NO_MATCH if this rule isn't matched.
   *   MATCH_NOARG if this rule requires no argument.
   *   MATCH_INT_ARG if this rule requires an integer argument (n).
   *   MATCH_EXP_ARG if this rule requires an expression argument (a).
   *   MATCH_VAR_ARG if this rule requires a variable argument (v)
   *   MATCH_SPECIAL if this rule requires a special argument (b)
   */
  public abstract int check(Expression e);

  /*
   * For special rules, check whether this ExpressionSubset matches the rule.
   * Returns:
   *   NO_MATCH if this rule isn't matched by this expression subset
   *   MATCH_NOARG if this rule is matched by this expression subset
   *
   * For general rules, check whether rule is matched by containing expression
   */
  public int checkSpecial(ExpressionSubset s) {
    // A null subset, or a subset without an expression, never matches. Otherwise the whole
    // expression goes to check.
    if (s == null) return NO_MATCH;
    Expression e = s.getExpression();
    if (e == null) return NO_MATCH;
    return check(e);
  }

  protected void setDescriptionExpression(String s) {
    // A null string clears the description. Any other string is parsed into an Expression.
    if (s != null)
      mDescriptionExpression = Expression.parse(s);
    else
      mDescriptionExpression = null;
  }

  protected void setDescriptionExpression(Expression e) {
    mDescriptionExpression = e;
  }

  public String toString() {
    // The parsed description expression takes precedence over descriptionString.
    if (mDescriptionExpression != null)
      return mDescriptionExpression.toString();
    return descriptionString();
  }

}
