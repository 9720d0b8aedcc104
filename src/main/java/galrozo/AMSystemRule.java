package galrozo;

import java.util.ArrayList;

/**
 * Wraps a rule so it also reaches operands of AND and OR nodes, at any depth.
 */
public class AMSystemRule extends AMRule {
	AMRule mRule;

	public AMSystemRule(AMRule r){
		mRule = r;
	}

	@Override
	public String descriptionString(){
		return mRule.descriptionString();
	}

	@Override
	public Expression descriptionExpression(){
		return mRule.descriptionExpression();
	}

	/**
	 * Returns null unless check() matches. An AND or OR node is rebuilt from its operands, each
	 * rewritten where possible and kept otherwise. The wrapped rule is never applied to such a
	 * node itself.
	 */
	@Override
	public Expression apply(Expression obj){
		if(check(obj) != MATCH_NOARG){
			return null;
		}
		int type = obj.getNodeType();
		if(type == Expression.AND_NODE || type == Expression.OR_NODE){
			//apply to arguments if possible
			ArrayList<Expression> list = new ArrayList<Expression>();
			int n = obj.getNOps();
			for(int i = 0; i < n; i++){
				Expression c0 = obj.getOp(i), c1;
				if((c1 = apply(obj.getOp(i))) == null){
					list.add(c0);
				} else {
					list.add(c1);
				}
			}
			return new Expression(type, list);
			
		}
		return mRule.apply(obj);
	}

	@Override
	public int check(Expression obj){
		if(obj.hasNodeType(Expression.OR_NODE) || obj.hasNodeType(Expression.AND_NODE)){
			int n = obj.getNOps();
			for(int i = 0; i < n; i++){
				if(check(obj.getOp(i)) == MATCH_NOARG) return MATCH_NOARG;
			}
			return NO_MATCH;
		}
		if(mRule.check(obj) == MATCH_NOARG){
			return MATCH_NOARG;
		}
		return NO_MATCH;
	}

}
