package galrozo;

import static org.junit.Assert.assertTrue;

import javax.swing.JTabbedPane;

import org.junit.Test;

public class ManipulatorTest {
	@Test
	public void takesEquationsWithANonRationalExponent() throws Throwable {
		TestSupport.onEventThread(() -> {
			JTabbedPane pane = new JTabbedPane();
			AppManager manager = TestSupport.newManager(pane);
			pane.setSelectedIndex(1);
			manager.processUserInput(Expression.parse("2^x=8"));
			manager.processUserInput(Expression.parse("x^0.5"));
			assertTrue(manager.isAMActive());
		});
	}
}
