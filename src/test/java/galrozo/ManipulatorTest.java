/*
 * Tests the algebraic manipulator tab: equations and powers typed in, user rules typed in quick
 * edit or read from a file, a rule that must not alter its input, and the rule panel's highlight.
 * manipulator() selects tab 1 before reading mAM, so quick-edit input goes to the manipulator.
 */
package galrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.junit.Test;

public class ManipulatorTest {
	private static AMManager manipulator(AppManager manager, JTabbedPane pane) throws Exception {
		// Index 1 holds the tab titled Algebraic Manipulator.
		pane.setSelectedIndex(1);
		return TestSupport.field(manager, "mAM");
	}

	@Test
	public void takesEquationsWithANonRationalExponent() throws Throwable {
		TestSupport.onEventThread(() -> {
			JTabbedPane pane = new JTabbedPane();
			AppManager manager = TestSupport.newManager(pane);
			manipulator(manager, pane);
			// Neither input, including the power with exponent 0.5, may move the manager off the
			// manipulator.
			manager.processUserInput(Expression.parse("2^x=8"));
			manager.processUserInput(Expression.parse("x^0.5"));
			assertTrue(manager.isAMActive());
		});
	}

	@Test
	public void ruleTypedInQuickEditIsShownAndApplies() throws Throwable {
		TestSupport.onEventThread(() -> {
			JTabbedPane pane = new JTabbedPane();
			AppManager manager = TestSupport.newManager(pane);
			AMManager am = manipulator(manager, pane);
			// A typed rule must switch the panel to user rules and enable its three buttons. The
			// panel then lists one ruleset, named User Rules.
			manager.processUserInput(Expression.parse("A*B&=B*A"));

			assertEquals(AMManager.SHOW_USER_RULES, am.getRulesDisplayMode());
			for (String button : new String[] {"mRulesDisplayModeButton", "mRulesSaveButton", "mRulesClearButton"})
				assertTrue(button, TestSupport.<JButton>field(am, button).isEnabled());
			AMRulesComponent panel = TestSupport.field(am, "mAMRulesComponent");
			List<String> titles = new ArrayList<String>();
			for (Object ruleset : TestSupport.<List<?>>field(panel, "mRulesets"))
				titles.add(TestSupport.field(ruleset, "name"));
			assertEquals("[User Rules]", titles.toString());
			// The typed commutation is the only user rule, so each user rule must turn x*y into
			// y*x.
			for (AMRule rule : am.getRules())
				if (rule.isUserRule())
					assertEquals(Expression.parse("y*x").toString(), rule.apply(Expression.parse("x*y")).toString());
		});
	}

	@Test
	public void rulesFileKeepsItsLastRuleAndAFailedSaveThrows() throws Throwable {
		TestSupport.onEventThread(() -> {
			JTabbedPane pane = new JTabbedPane();
			AMManager am = manipulator(TestSupport.newManager(pane), pane);
			File file = new File(TestSupport.installFolder(), "last.rules");
			// The file holds two rules, and the second has no trailing newline; both must be read,
			// and the second must work.
			Files.write(file.toPath(), "a+b &= b+a\na*b &= b*a".getBytes("UTF-8"));
			am.readUserRules(file);
			List<AMRule> rules = TestSupport.field(am, "mUserRules");
			assertEquals(2, rules.size());
			assertEquals(Expression.parse("y*x").toString(), rules.get(1).apply(Expression.parse("x*y")).toString());
			// The install folder is a directory, so writing rules to it must throw IOException.
			assertThrows(IOException.class, () -> am.writeUserRules(TestSupport.installFolder()));
		});
	}

	@Test
	public void subtractionRuleLeavesItsInputAlone() {
		Expression e = Expression.parse("a-b");
		// apply must not change e in place, so e's text is compared with a fresh parse of a-b.
		new AMAddMulRules.AMinusB().apply(e);
		assertEquals(Expression.parse("a-b").toString(), e.toString());
	}

	@Test
	public void ruleHighlightStaysInItsColumn() throws Throwable {
		TestSupport.onEventThread(() -> {
			JTabbedPane pane = new JTabbedPane();
			AppManager manager = TestSupport.newManager(pane);
			AMManager am = manipulator(manager, pane);
			Expression e = Expression.parse("x*y+2*3");
			manager.processUserInput(e);
			ExpressionSubset selection = new ExpressionSubset();
			selection.root = e;
			// The whole expression is selected, so matching rules are highlighted when the panel
			// paints.
			am.setSelectedSubset(selection);
			AMRulesComponent panel = TestSupport.field(am, "mAMRulesComponent");
			panel.updateLayout();
			BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			panel.paint(image.getGraphics());
			int highlighted = 0;
			for (AMRule rule : am.getRules()) {
				// Only non-user rules with a non-zero x that match the selection are checked. Each
				// is sampled at the panel's rightmost pixel at the rule's vertical middle; a rule
				// at y 40 with h 20 is sampled at row 50, and that pixel must be white.
				if (rule.isUserRule() || rule.getX() == 0 || rule.checkSpecial(selection) == 0)
					continue;
				highlighted++;
				assertEquals(0xffffff, image.getRGB(image.getWidth() - 1, rule.getY() + rule.getH() / 2) & 0xffffff);
			}
			// At least one rule must have been checked, so the test cannot pass with nothing
			// checked.
			assertTrue(highlighted > 0);
		});
	}
}
