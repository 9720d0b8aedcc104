/*
 * Checks MathML output. The value popup's Copy must put a MathML document on the system clipboard,
 * and toMathMLContent and toMathMLPresentation must give fixed markup for a set of inputs. The
 * first test needs a working system clipboard and a shown frame; the second is pure string
 * comparison.
 */
package galrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClipboardTest {
	@Test
	public void valuePopupCopiesTheValueAsMathML() throws Throwable {
		TestSupport.onEventThread(() -> {
			JTabbedPane pane = new JTabbedPane();
			AppManager manager = TestSupport.newManager(pane);
			JFrame frame = TestSupport.show(pane);
			try {
				manager.processUserInput(Expression.parse("x<=3"));
				ALManager al = TestSupport.field(manager, "mAL");
				Expression value = al.getSet().getHistory().get(0);
				JComponent line = TestSupport.field(al, "mALLineComponent");
				// A synthetic click at (50, 50) with button 3, flagged as a popup trigger, opens
				// the popup for the first history value.
				al.runPopupMenu(new MouseEvent(line, MouseEvent.MOUSE_CLICKED, 0, 0, 50, 50, 1, true, MouseEvent.BUTTON3), value);
				JMenuItem copy = TestSupport.findShowingMenuItem("Copy");
				assertNotNull(copy);
				copy.doClick();

				// The clipboard text is parsed as XML with namespaces on.
				// getElementsByTagName("*") lists descendants in document order, so item(0) is the
				// first element inside. The expected shape is a semantics element that starts with
				// apply, a first annotation that starts with mrow, and a last annotation whose
				// text is the value's toString form.
				String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data.getBytes("UTF-8")));
				Element semantics = (Element) doc.getDocumentElement().getElementsByTagName("semantics").item(0);
				assertEquals("apply", ((Element) semantics.getElementsByTagName("*").item(0)).getTagName());
				NodeList annotations = semantics.getElementsByTagName("annotation");
				assertEquals("mrow", ((Element) annotations.item(0)).getElementsByTagName("*").item(0).getNodeName());
				assertEquals(value.toString(), annotations.item(annotations.getLength() - 1).getTextContent());
			} finally {
				frame.dispose();
			}
		});
	}

	@Test
	public void contentAndPresentationMarkupGiveTheValue() {
		// Each row gives the input, its content markup and its presentation markup. Matches are
		// exact, so quoting matters: content uses double quotes and presentation single quotes,
		// and operator symbols appear as hexadecimal character references.
		String[][] cases = {
			{"x^2-4", "<apply><minus/><apply><power/><ci>x</ci><cn type=\"integer\">2</cn></apply><cn type=\"integer\">4</cn></apply>",
				"<mrow><msup><mi mathvariant='italic'>x</mi><mn>2</mn></msup><mo>-</mo><mn>4</mn></mrow>"},
			{"1/2+x", "<apply><plus/><apply><divide/><cn type=\"integer\">1</cn><cn type=\"integer\">2</cn></apply><ci>x</ci></apply>",
				"<mrow><mfrac><mn>1</mn><mn>2</mn></mfrac><mo>+</mo><mi mathvariant='italic'>x</mi></mrow>"},
			{"x<=3", "<apply><leq/><ci>x</ci><cn type=\"integer\">3</cn></apply>",
				"<mrow><mi mathvariant='italic'>x</mi><mo>&#x2264;</mo><mn>3</mn></mrow>"},
			{"x&I&[1,2&[", "<apply><in/><ci>x</ci><interval closure=\"closed-open\"><cn type=\"integer\">1</cn><cn type=\"integer\">2</cn></interval></apply>",
				"<mrow><mi mathvariant='italic'>x</mi><mo>&#x2208;</mo><mrow><mo>[</mo><mrow><mn>1</mn><mo>,</mo><mn>2</mn></mrow><mo>[</mo></mrow></mrow>"},
			{"&T", "<true/>", "<mtext>True</mtext>"},
			{"x_1*y:z", "<apply><quotient/><apply><times/><ci><msub><mi>x</mi><mn>1</mn></msub></ci><ci>y</ci></apply><ci>z</ci></apply>",
				"<mrow><msub><mi mathvariant='italic'>x</mi><mn>1</mn></msub><mo>&#x22C5;</mo><mi mathvariant='italic'>y</mi><mo>&#xF7;</mo><mi mathvariant='italic'>z</mi></mrow>"},
			{"x&<[8]@[3]", "<apply><implies/><apply><root/><degree><cn type=\"integer\">3</cn></degree><cn type=\"integer\">8</cn></apply><ci>x</ci></apply>",
				"<mrow><mi mathvariant='italic'>x</mi><mo>&#x21D0;</mo><mroot><mn>8</mn><mn>3</mn></mroot></mrow>"},
		};
		for (String[] c : cases) {
			Expression e = Expression.parse(c[0]);
			// The input is the assertion message, so a failure names its row.
			assertEquals(c[0], c[1], e.toMathMLContent());
			assertEquals(c[0], c[2], e.toMathMLPresentation());
		}
	}
}
