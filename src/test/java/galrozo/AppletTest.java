/*
 * Tests AppletMain after a host-like start. Quick-edit and editor input must reach the algebraic
 * line, and the domain and user-rule menus must change with the selected tab. Each test reads the
 * applet's manager and widgets through reflection, so the checks depend on the private field
 * names.
 */
package galrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

public class AppletTest {
	/** Does the host's part from its own thread: init() and then start(). */
	private static AppletMain startApplet() throws Exception {
		// The install folder is set up first, so the applet's files go to the temporary folder.
		TestSupport.installFolder();
		AppletMain applet = new AppletMain();
		applet.init();
		applet.start();
		return applet;
	}

	@Test
	public void appletTakesQuickEditAndEditorInput() throws Throwable {
		AppletMain applet = startApplet();
		TestSupport.onEventThread(() -> {
			AppManager manager = TestSupport.field(applet, "mManager");
			ALManager al = TestSupport.field(manager, "mAL");
			JTextField quickEdit = TestSupport.field(applet, "mTextField");
			quickEdit.setText("x+1");
			// postActionEvent fires the field's action listeners as Enter would.
			quickEdit.postActionEvent();
			assertTrue(TestSupport.holds(al, "x+1"));

			// the editor opened from the manipulator and left by another tab
			manager.activateAM();
			manager.activateED();
			manager.activateAL();
			// After the manipulator, editor and line tabs were activated in turn, the editor
			// button must make the editor active again.
			TestSupport.<JButton>field(applet, "mEditorButton").doClick();
			assertTrue(manager.isEDActive());
			EDDisplayComponent editor = manager.getEDComponent();
			editor.setTo(Expression.parse("y"));
			// Enter with the operand selected inserts it
			ExpressionSubset all = new ExpressionSubset();
			// Rooting the subset at the whole edit expression selects all of it.
			all.root = editor.getEditExpression();
			editor.setEditSelected(all);
			// The key event goes straight to the editor's tool, without focus, as a key press of
			// Enter.
			TestSupport.<EDTool>field(editor, "mTool").keyPressed(
					new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			assertTrue(manager.isALActive());
			assertTrue(TestSupport.holds(al, "y"));
		});
	}

	@Test
	public void domainAndUserRuleMenusFollowTheTabs() throws Throwable {
		AppletMain applet = startApplet();
		TestSupport.onEventThread(() -> {
			AppManager manager = TestSupport.field(applet, "mManager");
			ALManager al = TestSupport.field(manager, "mAL");
			AMManager am = TestSupport.field(manager, "mAM");
			JTabbedPane pane = TestSupport.field(applet, "mTabbedPane");
			MenuFactory menus = new MenuFactory(manager.getTranslator());
			String clear = menus.getCommandString(MenuFactory.MenuCommand.USERRULE_CLEAR);
			String natural = menus.getCommandString(MenuFactory.MenuCommand.DOMAIN_N);

			// Menu 2 item 0 is the natural-number domain command, and menu 1 item 2 is the
			// clear-user-rules command. Their texts are checked against MenuFactory, so an item at
			// another position fails on text.
			applet.getJMenuBar().getMenu(2).getItem(0).doClick();
			assertEquals(natural, applet.getJMenuBar().getMenu(2).getItem(0).getText());
			assertEquals(Expression.NATURAL_INT_DOMAIN, al.getWorkingDomain());

			assertEquals(clear, applet.getJMenuBar().getMenu(1).getItem(2).getText());
			// Clear is off on the line tab and on once tab 1, the manipulator, is selected.
			assertFalse(applet.getJMenuBar().getMenu(1).getItem(2).isEnabled());
			pane.setSelectedIndex(1);
			assertTrue(applet.getJMenuBar().getMenu(1).getItem(2).isEnabled());
			manager.processUserInput(Expression.parse("A*B&=B*A"));
			// After one rule is typed, Clear must empty mUserRules.
			applet.getJMenuBar().getMenu(1).getItem(2).doClick();
			assertTrue(TestSupport.<List<?>>field(am, "mUserRules").isEmpty());
		});
	}
}
