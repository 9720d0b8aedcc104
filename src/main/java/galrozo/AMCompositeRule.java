package galrozo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tries its rules in the order they were added, and the first non-null result wins.
 */
public class AMCompositeRule extends AMRule {

	public AMCompositeRule() {
		super();
	}

	public Expression apply( Expression ex ) {
		Iterator<AMRule> iter = mRules.iterator();
		while( iter.hasNext() ) {
			AMRule rule = iter.next();
			// Each apply variant only asks rules whose check returns its code: MATCH_NOARG for apply,
			// MATCH_INT_ARG for applyInt, MATCH_EXP_ARG for applyExp and applyVar.
			if( rule.check( ex ) != MATCH_NOARG )
				continue;
			Expression result = rule.apply( ex );
			if( result != null )
				return result;
		}
		// Null when no rule matched or every matching rule returned null.
		return null;
	}

	public Expression applyInt( Expression ex, long n ) {
		Iterator<AMRule> iter = mRules.iterator();
		while( iter.hasNext() ) {
			AMRule rule = iter.next();
			if( rule.check( ex ) != MATCH_INT_ARG )
				continue;
			Expression result = rule.applyInt( ex, n );
			if( result != null )
				return result;
		}
		return null;
	}
	
	public Expression applyExp( Expression ex, Expression other ) {
		Iterator<AMRule> iter = mRules.iterator();
		while( iter.hasNext() ) {
			AMRule rule = iter.next();
			if( rule.check( ex ) != MATCH_EXP_ARG )
				continue;
			Expression result = rule.applyExp( ex, other );
			if( result != null )
				return result;
		}
		return null;
	}
	
	public Expression applyVar( Expression ex, char varname ) {
		Iterator<AMRule> iter = mRules.iterator();
		while( iter.hasNext() ) {
			AMRule rule = iter.next();
			if( rule.check( ex ) != MATCH_EXP_ARG )
				continue;
			Expression result = rule.applyVar( ex, varname );
			if( result != null )
				return result;
		}
		return null;
	}
	
	// Highest check result among the contained rules.
	public int check( Expression ex ) {
		Iterator<AMRule> iter = mRules.iterator();
		// With no rules, or no rule matching, this stays NO_MATCH.
		int rv = NO_MATCH;
		while( iter.hasNext() ) {
			AMRule rule = iter.next();
			rv = Math.max( rv, rule.check( ex ) );
		}
		return rv;
	}

	/*************************/
	/* private and protected */
	/*************************/
	
	protected void add( AMRule rule ) {
		// Insertion order sets priority among the rules.
		mRules.add( rule );
	}
	
	private ArrayList<AMRule> mRules = new ArrayList<AMRule>();
}
