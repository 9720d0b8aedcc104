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
			// Each apply variant only asks rules whose check returns its code: 1 for apply, 2 for
			// applyInt, 3 for applyExp and applyVar.
			if( rule.check( ex ) != 1 )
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
			if( rule.check( ex ) != 2 )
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
			if( rule.check( ex ) != 3 )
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
			if( rule.check( ex ) != 3 )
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
		// With no rules, or no rule matching, this stays 0.
		int rv = 0;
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
