package galrozo;

/**
 * Holds the measured width, ascent and descent of a rendered expression piece, plus its offset and
 * a smaller flag. Every field is primitive, so the clone shares nothing.
 */
public class ExpressionRenderBox implements Cloneable{
	public double width,ascent;
	public double descent=0.0;
	public double xOffset,yOffset;
	public boolean smaller;

	public ExpressionRenderBox(){
		ascent=width=yOffset=xOffset=0.0;
		smaller=false;
	}
	public ExpressionRenderBox clone(){
		try{
			ExpressionRenderBox b=(ExpressionRenderBox)super.clone();
			return b;
		}catch(CloneNotSupportedException ex){ throw new AssertionError(); }
	}
	public String toString(){
		return "Box(W="+width+",A="+ascent+",D="+descent+",X="+xOffset+",Y="+yOffset+")";
	}
}
