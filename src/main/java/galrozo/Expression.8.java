package galrozo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;

public class Expression implements Cloneable {

  public static class DisplayOffset {
    public double x;
    public double y;
    public boolean defined;
  }

  public static class ExpressionCmp implements Comparator<Expression> {
    public int compare(Expression e1, Expression e2) {
      double v1 = e1.getRealValue();
      double v2 = e2.getRealValue();
      if (!e1.isNumerical()) {
        return -1;
      }
      if (!e2.isNumerical()) {
        return 1;
      }
      // Values within 1e-8 of each other compare as equal. A non-numerical e1 sorts first before
      // e2 is checked.
      if (v1 < v2 - 0.00000001) {
        return -1;
      }
      if (v2 < v1 - 0.00000001) {
        return 1;
      }
      return 0;
    }
  }

  private int mType = 0;

  private long mIntValue;
  private double mRealValue;
  private char mCharValue;
  private int mCharIndex;
  private BigDecimal mBigDecimalValue;
  private boolean mInverted;
  private int mVariant;
  private ArrayList<Expression> mOps;

  private ExpressionRenderBox mBox;

  // Draws this node at (x, y); operands are drawn afterwards at their box offsets.
  private void render(Graphics2D g, ExpressionRenderContext erc, double x, double y) {
    double ol, ou, od, ch, cw, cw2;
    g.setColor(Color.black);
    if (mType == 1 || mType == 2) {

      ch = 0.0;

      int iCoeff = 0;
      if (mType == 2 && mVariant == 1) {
        if (mIntValue > 0) {
          iCoeff = 0x48;
        }
        else {
          iCoeff = 0x49;
        }
        erc.drawGlyph(g, iCoeff, x + ch, y);
        ch += erc.getGlyphBox(iCoeff).width;
        iCoeff = 0x64;
        erc.drawGlyph(g, iCoeff, x + ch, y);
        ch += erc.getGlyphBox(iCoeff).width;
      }
      else if (mType == 2 && mVariant == 4) {
        String s = "NaN";
        for (int i = 0; i < 3; i ++) {
          int ch0 = getGlyph(s.charAt(i));
          erc.drawGlyph(g, ch0, x + ch, y);
          ch += erc.getGlyphBox(ch0).width;
        }
      }
      else {
        // An offset of 10 switches to the smaller digit glyphs. Any character other than a digit
        // or '.', including '-', falls back to glyph 0x4b.
        iCoeff = mBox.smaller ? 10 : 0;
        String s = toDisplayString(mVariant == 2);
        for (int i = 0; i < s.length(); i ++) {
          int ch0 = 0x4b;
          char c = s.charAt(i);
          if (c >= '0' && c <= '9') ch0 = iCoeff + (int)(c - '0');
          else if (c == '.') ch0 = 0x4e;
          erc.drawGlyph(g, ch0, x + ch, y);
          ch += erc.getGlyphBox(ch0).width;
        }
      }

    } else if (mType == 4) {

      int ch0 = getGlyph(mCharValue);
      erc.drawGlyph(g, ch0, x, y);
      ExpressionRenderBox eb2 = erc.getGlyphBox(ch0);

      // horizontal offsets are truncated to whole units
      ol = (int) eb2.width;

      // Only non-negative indices are drawn, so every character is a digit and uses the small
      // digit set (10 + digit) one line lower.
      if (mCharIndex >= 0) {
        String s = toDisplayString(false);
        for (int i = 0; i < s.length(); i ++) {
          char c = s.charAt(i);
          if (c >= '0' && c <= '9') ch0 = 10 + (int)(c - '0');
          erc.drawGlyph(g, ch0, x + ol, y + 3);
          ol = (int) (ol + erc.getGlyphBox(ch0).width);
        }
        mBox.width += ol;
      }

    } else if (mType == 5) {

      String bValue = "True";
      if (mIntValue == 0) {
        bValue = "False";
      }
      ch = 0.0;
      for (int i = 0; i < bValue.length(); i ++) {
        int ch0 = getGlyph(bValue.charAt(i));
        ExpressionRenderBox eb2 = erc.getGlyphBox(ch0);
        erc.drawGlyph(g, ch0, x + ch, y);
        ch += eb2.width;
      }

    } else if (mType == 6) {

      erc.drawGlyph(g, 0x4f, x, y);
      erc.drawGlyph(g, 0x50, x + mBox.width - erc.getGlyphBox(0x50).width, y);

    } else if (mType == 7) {

      cw = 0.0;
      if (mVariant == 0) {
        erc.drawGlyph(g, 0x63, x + 0.0, y);
      }
      else {
        switch (mVariant) {
          case 5:
          case 4: ch = 0x5f; break;
          case 3:
          case 2: ch = 0x5e; break;
          default: ch = 0x5c;
        }
        erc.drawGlyph(g, (int)ch, x + cw, y);
        cw += erc.getGlyphBox((int)ch).width;
        boolean pfs = true;
        for (Expression oc2 : mOps) {
          if (!pfs) {
            ch = 0x60;
            erc.drawGlyph(g, (int)ch, x + cw, y);
            // Separators add 2 extra units. Operands are drawn later by the trailing loop, so cw
            // only advances past them to place the closing glyph.
            cw += 2.0 + erc.getGlyphBox((int)ch).width;
          }
          else pfs = false;
          cw += oc2.mBox.width;
        }
        switch (mVariant) {
          case 3:
          case 5: ch = 0x5e; break;
          case 2:
          case 4: ch = 0x5f; break;
          default: ch = 0x5d;
        }
        erc.drawGlyph(g, (int)ch, x + cw, y);
        cw += erc.getGlyphBox((int)ch).width;
      }

    } else if (mType == 3) {

      Expression oc2 = mOps.get(0);
      oc2.render(g, erc, x + oc2.mBox.xOffset, y + oc2.mBox.yOffset);
      // Returns early so the trailing loop does not draw the operand a second time.
      return;

    } else if (mType == 9) {

      Expression oc2 = mOps.get(0);
      oc2.render(g, erc, x + oc2.mBox.xOffset, y + oc2.mBox.yOffset);
      ol = x + oc2.mBox.xOffset;
      ou = y - mBox.ascent;
      od = y + mBox.descent;
      double mx = ol - (oc2.mBox.ascent + oc2.mBox.descent) / 4.0;
      double px = mx - 1.0;
      double py = od - 4.0;

      g.draw(new Line2D.Double(ol, ou, ol + oc2.mBox.width, ou));
      g.draw(new Line2D.Double(ol, ou, mx, od));
      g.draw(new Line2D.Double(px, py, mx, od));
      g.draw(new Line2D.Double(px, py, px - 4.0, py));

      // Operand 1 is the order. It is never rendered as a child, because this branch returns.
      // Order 2 and below draws no index.
      oc2 = mOps.get(1);
      int order = (int)oc2.getIntegerValue();
      if (order > 2) {
        int ch0 = 10 + order;
        ExpressionRenderBox eb2 = erc.getGlyphBox(ch0);
        erc.drawGlyph(g, ch0, x, py - 1.0 - eb2.descent);
      }

      return;

    } else if (mType == 10) {

      erc.drawGlyph(g, 0x4b, x, y);

    } else if (mType == 11) {

      int lbc = 0, lbc2 = 0;
      double wbu = 2.0 + erc.getGlyphBox(0x4a).width;
      double wb = 2.0 + erc.getGlyphBox(0x5a).width;

      for (Expression oc2 : mOps) {
        boolean lb = false, lb2 = false;
        // Inverted operands (unless variant 1) and the rest are counted separately. The first of
        // each group gets no leading glyph.
        if (oc2.mInverted && mVariant != 1) {
          lb = lbc2 > 0;
          lbc2 ++;
        }
        else {
          lb2 = (lbc > 0);
          lb = lb2 && !oc2.mInverted;
          lb2 = lb2 && oc2.mInverted;
          lbc ++;
        }
        if (lb) {
          erc.drawGlyph(g, 0x4a, x + oc2.mBox.xOffset - wbu, y + oc2.mBox.yOffset);
        }
        if (lb2) {
          erc.drawGlyph(g, 0x5a, x + oc2.mBox.xOffset - wb, y + oc2.mBox.yOffset);
        }
      }

      // The bar spans the whole box and is drawn only if some operand fell into the inverted
      // group.
      if (lbc2 > 0) {
        double lh = erc.getBarOffset();
        g.draw(new Line2D.Double(x, y - lh, x + mBox.width, y - lh));
      }

    } else if (mType == 12) {

      boolean fs = true;

      for (Expression oc2 : mOps) {
        if (!fs) {
          // Every operand after the first gets a sign glyph, chosen by its mInverted flag, placed
          // 2 units left of its offset.
          erc.drawGlyph(g, oc2.mInverted ? 0x49 : 0x48, x + oc2.mBox.xOffset - 2 - erc.getGlyphBox(oc2.mInverted ? 0x49 : 0x48).width, y + oc2.mBox.yOffset);
        }
        else fs = false;
      }

    } else if (mType == 13 || mType == 14 || mType == 15 || mType == 16 || mType == 20 || mType == 18) {

      int ch0 = getGlyph();
      cw = 0.0;
      cw2 = 2.0;
      if (mType == 16) cw2 = 4.0;
      if (mType == 20) cw2 = 6.0;
      boolean pfs = true;

      ExpressionRenderBox eb2 = erc.getGlyphBox(ch0);

      for (Expression oc2 : mOps) {
        if (!pfs) {
          erc.drawGlyph(g, ch0, x + cw + cw2, y);
          // Each operator has a gap of cw2 on both sides: 2 units, 4 for type 16, 6 for type 20.
          cw += 2 * cw2 + eb2.width;
        }
        else pfs = false;
        cw += oc2.mBox.width;
      }

    } else if (mType == 17) {

      ol = x;
      ou = y - mBox.ascent;
      od = y + mBox.descent;
      g.draw(new Line2D.Double(ol, ou, ol, od));
      g.draw(new Line2D.Double(ol, ou, ol + 2, ou));
      g.draw(new Line2D.Double(ol, od, ol + 2, od));
    }

    else if (mType == 19) {

      int uc = mOps.size()/2;
      int cm = getGlyph('m');
      int ci = getGlyph('i');
      int cf = getGlyph('f');

      double mc = erc.getGlyphBox(cm).width;
      double ic = erc.getGlyphBox(ci).width;
      double fc = erc.getGlyphBox(cf).width;

      for (int i = 0 ; i < uc; i ++) {
        Expression oc2 = mOps.get(2 * i + 1);
        // Puts "i" and "f" so they end one 'm' width left of each odd-indexed operand. Operands
        // are taken in pairs.
        ol = x + oc2.mBox.xOffset - mc - ic - fc;
        od = y + oc2.mBox.yOffset;
        erc.drawGlyph(g, ci, ol, od);
        ol += ic;
        erc.drawGlyph(g, cf, ol, od);
        ol += fc;
      }

      Path2D path = new Path2D.Double();
      path.moveTo(x, y);
      path.lineTo(x + 2.0, y - 2.0);
      path.lineTo(x + 2.0, y - mBox.ascent + 2.0);
      path.lineTo(x + 4.0, y - mBox.ascent);
      path.moveTo(x, y);
      path.lineTo(x + 2.0, y + 2.0);
      path.lineTo(x + 2.0, y + mBox.descent - 2.0);
      path.lineTo(x + 4.0, y + mBox.descent);
      g.draw(path);

    }

    // Children are placed relative to this node's origin. Every operand needs its mBox laid out
    // before rendering.
    if (mOps != null) {
      for (Expression oc2 : mOps) {
        oc2.render(g, erc, x + oc2.mBox.xOffset, y + oc2.mBox.yOffset);
      }
    }
  }

  private String toDisplayString(boolean shortForm) {
    if (mType == 1) {
      return Long.toString(mIntValue);
    }
    if (mType == 2) {
      if (mBigDecimalValue != null) {
        if (shortForm) {
          // Truncates, not rounds, to 5 decimals. 3.14159265 shows as "3.14159...".
          BigDecimal bd2 = mBigDecimalValue.setScale(5, RoundingMode.DOWN);
          return bd2.toString() + "...";
        }
        String s = mBigDecimalValue.toString();
        // Variant 3 always shows a decimal point, even on a whole number such as "4.".
        if (mVariant == 3 && s.indexOf('.') < 0) {
          s = s + ".";
        }
        return s;
      }
      double dv = mRealValue;
      dv = Math.abs(dv);
      long shift = 1;
      // Tries 0 to 11 decimal places and keeps the first that reproduces the magnitude within
      // 1e-14. For 0.05 this stops at i = 2 with da = 5.
      for (int i = 0; i < 12; i ++, shift *= 10) {
        double da = Math.floor(0.5 + dv * (double)(shift));
        double db = da / (double)(shift);
        if (Math.abs(db - dv) < 1e-14) {
          String s = Long.toString((long)da);
          if (i == 0) {
            if (mRealValue < 0.0) s = "-" + s;
            if (mVariant == 3) s = s + ".";
            return s;
          }
          else {
            int jma = s.length();
            // Left-pads with zeros so at least one digit precedes the point. "5" with i = 2
            // becomes "005", which gives "0.05".
            while (jma - i <= 0) {
              s = "0" + s;
              jma ++;
            }
            String sb = s.substring(0, jma - i) + "." + s.substring(jma - i);
            if (mRealValue < 0.0) sb = "-" + sb;
            return sb;
          }
        }
      }
      // Used when no count of up to 11 decimals reproduces the value.
      return Double.toString(mRealValue);
    }
    if (mType == 4) {
      return Integer.toString(mCharIndex);
    }
    return null;
  }

  private static int getGlyph(char ch) {
    // Any character not listed, like '?', maps to 0x4c. Letters map to two contiguous glyph runs.
    if (ch == '?') return 0x4c;
    if (ch == '!') return 0x4d;
    if (ch == '$') return 0x5b;
    if (ch >= 'a' && ch <= 'z') return 0x14 + (int)(ch - 'a');
    if (ch >= 'A' && ch <= 'Z') return 0x2e + (int)(ch - 'A');
    return 0x4c;
  }

  private int getGlyph() {
    // Types and variants not matched below keep 0x4c.
    int gsym = 0x4c;
    if (mType == 20) {
      switch (mVariant) {
        case 0:
          gsym = 0x57;break;
        case 1:
          gsym = 0x58;break;
        case 2:
          gsym = 0x59;break;
      }
    }
    if (mType == 16) {
      switch (mVariant) {
        case 0:
          gsym = 0x51;break;
        case 1:
          gsym = 0x52;break;
        case 2:
          gsym = 0x53;break;
        case 3:
          gsym = 0x54;break;
        case 4:
          gsym = 0x55;break;
        case 5:
          gsym = 0x56;break;
        case 6:
          gsym = 0x68;break;
      }
    }
    if (mType == 18) {
      gsym = 0x67;
    }
    if (mType == 17) {
      gsym = 0x66;
    }
    if (mType == 15) {
      gsym = 0x65;
    }
    if (mType == 14) {
      gsym = 0x62;
    }
    if (mType == 13) {
      gsym = 0x61;
    }
    return gsym;
  }
}
