/*
 * Builds a table of glyph shapes for one font size (digits, small digits, italic letters and math
 * symbols), indexed by the int constants below, and measures them. getGlyphBox turns an index into
 * an ExpressionRenderBox: the 72 glyphs below FIRST_SPECIAL_GLYPH share one ascent and descent so
 * they sit on a common line, while each special glyph uses its own bounds. drawGlyph paints a
 * glyph at a baseline point, with outlined rectangles for the two box indices. Every method reads
 * arrays the constructor fills.
 */
package galrozo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * This classe is an implementation helper for the ExpressionRenderBox class.
 * It provides the glyphs and glyph related metrics for ExpressionRenderBox rendering methods.
 */
public class ExpressionRenderContext {

	/**
	 * Ranges: digits 0-9, small digits 10-19, lowercase 20-45, capitals 46-71; each range is
	 * filled by a loop over '0'+i or 'a'+i/'A'+i.
	 */
	public static final int FIRST_DIGIT_GLYPH		=  0;
	public static final int FIRST_SMALL_DIGIT_GLYPH =  10;
	public static final int FIRST_LETTER_GLYPH		=  20;
	public static final int FIRST_CAP_LETTER_GLYPH	=  46;
	/**
	 * FIRST_SPECIAL_GLYPH equals ADD_GLYPH; the width array size and the branch in getGlyphBox
	 * both rely on this boundary.
	 */
	public static final int FIRST_SPECIAL_GLYPH		=  72;
	
	public static final int ADD_GLYPH				=  72;
	public static final int SUB_GLYPH				=  73;
	public static final int DOT_GLYPH				=  74;
	public static final int MINUS_GLYPH				=  75;
	public static final int BOX1_GLYPH				=  76;
	public static final int BOX2_GLYPH				=  77;
	public static final int DECIMAL_POINT_GLYPH		=  78;
	public static final int PAREN_LEFT_GLYPH		=  79;
	public static final int PAREN_RIGHT_GLYPH		=  80;
	public static final int EQ_GLYPH				=  81;
	public static final int NE_GLYPH				=  82;
	public static final int LT_GLYPH				=  83;
	public static final int GT_GLYPH				=  84;
	public static final int LE_GLYPH				=  85;
	public static final int GE_GLYPH				=  86;
	public static final int LRARR_GLYPH				=  87;
	public static final int LARR_GLYPH				=  88;
	public static final int RARR_GLYPH				=  89;
	public static final int DIV_GLYPH				=  90;
	public static final int ELL_GLYPH				=  91;
	public static final int CURLY_LEFT_GLYPH		=  92;
	public static final int CURLY_RIGHT_GLYPH		=  93;
	public static final int SQUARE_LEFT_GLYPH		=  94;
	public static final int SQUARE_RIGHT_GLYPH		=  95;
	public static final int COMMA_GLYPH				=  96;
	public static final int INTER_GLYPH				=  97;
	public static final int UNION_GLYPH				=  98;
	public static final int EMPTY_GLYPH				=  99;
	public static final int INFINITY_GLYPH			= 100;
	public static final int INSET_GLYPH				= 101;
	public static final int AND_GLYPH				= 102;
	public static final int OR_GLYPH				= 103;
	public static final int ANYCMP_GLYPH			= 104;
	/**
	 * One past the last index and the size of mGlyphs; a new glyph needs an index below it and a
	 * createGlyphVector call in the constructor, or its entry stays null and getGlyphBox and
	 * drawGlyph throw NullPointerException.
	 */
	public static final int NB_GLYPHS				= 105;
	
	private GlyphVector[] mGlyphs;		// the glyphs
	/**
	 * Holds only the FIRST_SPECIAL_GLYPH alphanumeric widths; special widths are read from metrics
	 * on each getGlyphBox call.
	 */
	private double[] 	  mGlyphWidths;	// and their widths
	/**
	 * Maxima over the alphanumeric glyphs only, never over special glyphs.
	 */
	private double 		  mMaxAscent;	// their mMaxAscent and mMaxDescent
	private double 		  mMaxDescent;
	
	/**
	 * Positive distance above the baseline, since glyph bounds are y-down and the center of '='
	 * has a negative y.
	 */
	private double 		  mBarOffset;	// the vertical offset to the fraction bar

	/**
	 * The int is narrowed to a char, so only values below 0x10000 give the intended character.
	 */
	private String singleCharString(int c)
	{
		return "" + (char) c;
	}

	

	ExpressionRenderContext(int fontSize) 
	{
		// Chooses the font source for the add, sub and dot glyphs further down.
		boolean is_linux = System.getProperty("os.name").toLowerCase().indexOf("linux") > -1;
		
		// The image exists only to get a Graphics2D whose FontRenderContext carries the hints set
		// below; all metrics are measured under antialiasing and fractional metrics.
		BufferedImage canvas = new BufferedImage(10, 10, BufferedImage.TYPE_INT_BGR);
		Graphics2D g = (Graphics2D) canvas.getGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		FontRenderContext context = g.getFontRenderContext();
		// The FontRenderContext is kept and used after the Graphics2D is disposed.
		g.dispose();
		
		mGlyphs 	= new GlyphVector[NB_GLYPHS];
		mGlyphWidths = new double[FIRST_SPECIAL_GLYPH];
		Font font;
		font = new Font("SansSerif", Font.PLAIN, fontSize);
		
		int i;
		for(i=0; i<10; i++)
			mGlyphs[i + FIRST_DIGIT_GLYPH] = font.createGlyphVector(context, singleCharString('0' + i));
		// Both box glyphs use '0' only for its bounds; drawGlyph draws those bounds as a rectangle
		// instead of the digit.
		mGlyphs[BOX1_GLYPH]					= font.createGlyphVector(context, singleCharString('0'   ));
		mGlyphs[BOX2_GLYPH]					= font.createGlyphVector(context, singleCharString('0'   ));
		mGlyphs[MINUS_GLYPH]				= font.createGlyphVector(context, singleCharString('-'   ));
		mGlyphs[DECIMAL_POINT_GLYPH]		= font.createGlyphVector(context, singleCharString('.'   ));
		mGlyphs[COMMA_GLYPH]				= font.createGlyphVector(context, singleCharString(','   ));
		mGlyphs[PAREN_LEFT_GLYPH]			= font.createGlyphVector(context, singleCharString('('   ));
		mGlyphs[PAREN_RIGHT_GLYPH]			= font.createGlyphVector(context, singleCharString(')'   ));
		mGlyphs[CURLY_LEFT_GLYPH]			= font.createGlyphVector(context, singleCharString('{'   ));
		mGlyphs[CURLY_RIGHT_GLYPH]			= font.createGlyphVector(context, singleCharString('}'   ));
		mGlyphs[SQUARE_LEFT_GLYPH]			= font.createGlyphVector(context, singleCharString('['   ));
		mGlyphs[SQUARE_RIGHT_GLYPH]			= font.createGlyphVector(context, singleCharString(']'   ));

		mGlyphs[EQ_GLYPH]					= font.createGlyphVector(context, singleCharString('='   ));
		// Non-ASCII symbols are given as numeric char codes for the SansSerif font.
		mGlyphs[NE_GLYPH]					= font.createGlyphVector(context, singleCharString(8800  ));
		mGlyphs[LT_GLYPH]					= font.createGlyphVector(context, singleCharString('<'   ));
		mGlyphs[GT_GLYPH]					= font.createGlyphVector(context, singleCharString('>'   ));
		mGlyphs[LE_GLYPH]					= font.createGlyphVector(context, singleCharString(8804  ));
		mGlyphs[GE_GLYPH]					= font.createGlyphVector(context, singleCharString(8805  ));
		mGlyphs[LRARR_GLYPH]				= font.createGlyphVector(context, singleCharString(8660  ));
		mGlyphs[LARR_GLYPH]					= font.createGlyphVector(context, singleCharString(8656  ));
		mGlyphs[RARR_GLYPH]					= font.createGlyphVector(context, singleCharString(8658  ));
		mGlyphs[DIV_GLYPH]					= font.createGlyphVector(context, singleCharString(247   ));

		mGlyphs[ELL_GLYPH]					= font.createGlyphVector(context, singleCharString(8230  ));

		mGlyphs[UNION_GLYPH]				= font.createGlyphVector(context, singleCharString(8899  ));
		mGlyphs[INTER_GLYPH]				= font.createGlyphVector(context, singleCharString(8898  ));
		mGlyphs[EMPTY_GLYPH]				= font.createGlyphVector(context, singleCharString(8709  ));
		mGlyphs[INFINITY_GLYPH]				= font.createGlyphVector(context, singleCharString(8734  ));
		mGlyphs[INSET_GLYPH]				= font.createGlyphVector(context, singleCharString(8712  ));
		mGlyphs[AND_GLYPH]					= font.createGlyphVector(context, singleCharString(8896  ));
		mGlyphs[OR_GLYPH]					= font.createGlyphVector(context, singleCharString(8897  ));
		
		// On Linux plain ASCII '+', '-' and '*' from SansSerif are used; elsewhere the Symbol font
		// is loaded and addressed with codes in the 0xF0xx range.
		if( is_linux )
		{
			mGlyphs[ADD_GLYPH]		= font.createGlyphVector(context, singleCharString('+' ));
			mGlyphs[SUB_GLYPH]		= font.createGlyphVector(context, singleCharString('-' ));
			mGlyphs[DOT_GLYPH]		= font.createGlyphVector(context, singleCharString('*' ));			
		}
		else
		{
			font		 = new Font("Symbol", Font.PLAIN, fontSize);
			mGlyphs[ADD_GLYPH]	= font.createGlyphVector(context, singleCharString(0xF02B));
			mGlyphs[SUB_GLYPH]	= font.createGlyphVector(context, singleCharString(0xF02D));
			mGlyphs[DOT_GLYPH]	= font.createGlyphVector(context, singleCharString(0xF0D7));			
		}
		 
		// Drawn larger than the rest: fontSize 20 gives a 24 point font.
		font			  = new Font("SansSerif", Font.PLAIN, (int) (1.2 * fontSize));
		mGlyphs[ANYCMP_GLYPH]	= font.createGlyphVector(context, singleCharString(8822));
		
		// Small digits: fontSize 20 gives 0.666*20 = 13.32, truncated by the cast to 13.
		font				= new Font("SansSerif", Font.PLAIN, (int) (0.666 * fontSize));
		for(i=0; i<10; i++)
			mGlyphs[i + FIRST_SMALL_DIGIT_GLYPH] = font.createGlyphVector(context, singleCharString('0' + i));
		
		// Letters use an italic serif font, unlike the SansSerif digits.
		font				= new Font("serif", Font.ITALIC, fontSize);
		for(i=0; i<26; i++)
		{
			mGlyphs[i + FIRST_LETTER_GLYPH     ] = font.createGlyphVector(context, singleCharString('a' + i));
			mGlyphs[i + FIRST_CAP_LETTER_GLYPH ] = font.createGlyphVector(context, singleCharString('A' + i));
		}
		
		// the fraction bar lies at the middle of '='
		mBarOffset 	 = -mGlyphs[EQ_GLYPH].getGlyphMetrics(0).getBounds2D().getCenterY();
		// Starting at zero keeps both maxima non-negative even if a glyph lies wholly above or
		// below the baseline.
		mMaxAscent  = 0.0;
		mMaxDescent = 0.0;
		double tmp;
		GlyphMetrics gm; 
		Rectangle2D rect;
		// Only indices below FIRST_SPECIAL_GLYPH are scanned, which matches the size of
		// mGlyphWidths.
		for(i=0; i<FIRST_SPECIAL_GLYPH; i++) 
		{
			gm = mGlyphs[i].getGlyphMetrics(0);
			// glyph bounds are y-down, so the ascent is the negated min y
			rect = gm.getBounds2D();
			tmp = -rect.getMinY();
			if ( tmp > mMaxAscent )			 
				mMaxAscent = tmp;
			tmp = rect.getMaxY();
			if ( tmp > mMaxDescent )			 
				mMaxDescent = tmp;
			
			// The advance, not the bounds width, so spacing between neighbours includes side
			// bearings.
			mGlyphWidths[i] = gm.getAdvance();
		}
	}

	/**
	 * The index is not range checked; a value outside 0..NB_GLYPHS-1 throws
	 * ArrayIndexOutOfBoundsException. A digit and a letter get the same ascent and descent, so a
	 * row of them has one height.
	 */
	public final ExpressionRenderBox getGlyphBox(int glyph)
	{
		ExpressionRenderBox rb = new ExpressionRenderBox();
		if (glyph < FIRST_SPECIAL_GLYPH)
		{
			rb.ascent = mMaxAscent; 
			rb.descent = mMaxDescent;
			rb.width = mGlyphWidths[glyph];
			rb.yOffset = rb.xOffset = 0;
			return rb;
		}	
		// Special glyph from its own bounds: minY -10 and maxY 2 give ascent 10 and descent 2.
		GlyphMetrics gm     = mGlyphs[glyph].getGlyphMetrics(0);
		Rectangle2D rect 	= gm.getBounds2D();
		rb.ascent 			= -rect.getMinY();
		rb.descent 			= rect.getMaxY();
		rb.width 			= gm.getAdvance();
		rb.yOffset = rb.xOffset = 0;
		return rb; 
	}
	
	/**
	 * x and y are the glyph origin on the baseline, the same reference point as the box from
	 * getGlyphBox.
	 */
	public void drawGlyph(Graphics2D g, int glyph, double x, double y)
	{
		if (glyph == BOX1_GLYPH || glyph == BOX2_GLYPH)
		{
			// The bounds are relative to the glyph origin, so the translate moves them to x,y and
			// the reverse translate restores the transform; the color set here stays on g
			// afterwards.
			Rectangle2D rect = mGlyphs[glyph].getGlyphMetrics(0).getBounds2D();
			if (glyph == BOX1_GLYPH)
				g.setColor( Color.blue);
			else
				g.setColor( Color.red);
			g.translate(x, y);
			g.draw(rect);
			g.translate(-x, -y);
		}
		else
		{
			double yoff;
			// Only the drawing is shifted, by 2 units upward since y grows down; getGlyphBox still
			// reports the unshifted bounds.
			if( glyph == MINUS_GLYPH )
				yoff = -2; // raise the minus a little
			else
				yoff = 0;
			g.drawGlyphVector(mGlyphs[glyph], (float) x, (float) (y + yoff));
		}
	}
	
	/**
	 * Values computed once in the constructor; the bar offset is above the baseline.
	 */
	public double getBarOffset() 	{ return mBarOffset; }
	public double getAlnumAscent()	{ return mMaxAscent; }  
	public double getAlnumDescent() { return mMaxDescent; }  
}
