package galrozo;

public class VariableValues {
	public final int NB_VARIABLES = 30;
	private Expression mValues[] = new Expression[NB_VARIABLES];
	
	public VariableValues() {
	}
		
	public Expression getValue(char par) {
		int i = getIndex(par);
		if (i < 0 || i >= NB_VARIABLES)
			return null;
		return mValues[i];
	}
	
	/**
	 * Characters without an index are ignored. The stored value is the projection onto domain, not
	 * e itself.
	 */
	public void setValue(char par, Expression e,int domain){
		int i=getIndex(par);
		if(i<0) return;
		e.updateValues(this);
		mValues[i]=projectValue(e, domain);
		mValues[i].updateValues(this);
		return;
	}
	
	// NOTE: applies the real value of each variables to a new domain
	//       if the type changes, the new node substitutes the previous one
	// RETURN: true if something changed
	public synchronized boolean applyDomainConstraints(int domain){
		// A slot counts as changed when its node type differs or its real value moves by more than
		// 1e-10.
		boolean change=false;
		for(int i=0; i<=29;i++)
			if(mValues[i]!=null){
				Expression e=mValues[i];
				Expression newe=projectValue(e,domain);
				newe.updateValues(this);
				if(newe.getNodeType()!=e.getNodeType() ||
					(Math.abs(newe.getRealValue()-e.getRealValue())>1e-10)) change=true;
				mValues[i]=newe;
			}
		return(change);
	}
	
	//---
	private Expression projectValue(Expression in, int domain){
		if(in==null)return null;
		Expression result=null;
		// The integer domains round to the nearest integer, and the natural one clamps negatives to
		// 0. Others keep rationals exact. The rational domain rounds anything else to thousandths,
		// so 2.7186 becomes 2719/1000.
		if(domain!=Expression.NATURAL_INT_DOMAIN && domain!=Expression.RELATIVE_INT_DOMAIN){
			if(in.isRational()){
				Rational R=in.getRationalValue();
				result=Expression.rational(R.numerator(),R.denominator());
			}else{
				if(domain==Expression.RATIONAL_DOMAIN){	//0.001 = 1/1000
					long val = (long)Math.floor(1000.0*in.getRealValue() + 0.5);
					result=Expression.rational(val,1000);
				}else{
					result=Expression.real(in.getRealValue());
					if(in.getBigDecimalValue()!=null)result.setBigDecimalValue(in.getBigDecimalValue());
				}
			}
		}else{
			long val = (long) Math.floor(in.getRealValue() + 0.5);
			if(domain==Expression.NATURAL_INT_DOMAIN) val=(val<0)?0:val;
			result=Expression.integer(val);
		}
		return(result);
	}
	
	// NOTE : a-z and A-Z share the indexes 0 to 25,
	//        '#', '$', '?', '!' get 26 to 29, anything else -1
	public static int getIndex(char par){
		int i=-1;
		if(par>='a'&&par<='z'){i=(par-'a');
		}else if(par>='A' && par<='Z'){i=(par-'A');
		}else{
			switch(par){
			case '$': i=27;break;
			case '#': i=26;break;
			case '?': i=28;break;
			case '!': i=29;break;
			default:break;
			}
		}
		return(i);
	}

	
}
