/*
 * Checks that a new AppManager opens three tabs in a fixed order with the demo license, and that
 * typed input reaches the algebraic line, even though the pane is never shown in a frame.
 */
package galrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JTabbedPane;

import org.junit.Test;

public class AppStartTest {
	@Test
	public void startsWithThreeTabsAndTakesQuickEditInput() throws Throwable {
		TestSupport.onEventThread(() -> {
			JTabbedPane pane = new JTabbedPane();
			AppManager manager = TestSupport.newManager(pane);
			assertEquals(3, pane.getTabCount());
			assertEquals("Algebraic Line", pane.getTitleAt(0));
			assertEquals("Algebraic Manipulator", pane.getTitleAt(1));
			assertEquals("Cartesian Plane", pane.getTitleAt(2));
			assertEquals(AppLicense.DEMO_LICENSE_TYPE, manager.getLicense().getType());

			manager.processUserInput(Expression.parse("x^2-4"));
			ALManager al = TestSupport.field(manager, "mAL");
			assertTrue(TestSupport.holds(al, "x^2-4"));
		});
	}
}
