/*
 * Tests the full application window and the state file round trip. The first test checks the
 * evaluation-mode menus and unregistering; the second checks that a file whose last line has no
 * newline keeps every line, and that a save to a folder throws. Both set up the shared temporary
 * install folder first, so the registry and state files land there.
 */
package galrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

import org.junit.Test;

public class AppMainTest {
	@Test
	public void startsInEvaluationModeAndOffersUnregister() throws Throwable {
		TestSupport.installFolder();
		// A one-element array lets the timer's lambda record that the dialog showed.
		boolean[] aboutShown = {false};
		// The About dialog is modal: it is closed as soon as it shows, as a user would.
		Timer closer = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof AboutDialog && w.isShowing()) {
					aboutShown[0] = true;
					w.setVisible(false);
				}
		});
		// The timer starts before AppMain is built, because the modal dialog blocks the
		// constructor. The dialog's own event loop keeps dispatching the timer's ticks meanwhile.
		closer.start();
		TestSupport.onEventThread(() -> {
			AppMain main = new AppMain();
			closer.stop();
			try {
				assertTrue(aboutShown[0]);
				// In evaluation mode both save items are off. Clicking Unregister must leave
				// Register enabled.
				assertFalse(main.getMenuItem(MenuFactory.MenuCommand.FILE_SAVE).isEnabled());
				assertFalse(main.getMenuItem(MenuFactory.MenuCommand.FILE_SAVE_AS).isEnabled());
				assertNotNull(main.getMenuItem(MenuFactory.MenuCommand.HELP_UNREGISTER));
				main.getMenuItem(MenuFactory.MenuCommand.HELP_UNREGISTER).doClick();
				assertTrue(main.getMenuItem(MenuFactory.MenuCommand.HELP_REGISTER).isEnabled());
			} finally {
				TestSupport.<JFrame>field(main, "mFrame").dispose();
			}
		});
	}

	@Test
	public void opensAFileWhoseLastLineHasNoNewlineAndAFailedSaveThrows() throws Throwable {
		File file = new File(TestSupport.installFolder(), "last.galrozo");
		try (Writer w = new FileWriter(file)) {
			// Lines end in CRLF, and the last line has none, so reading must still give two
			// history entries, the second being 2*x.
			w.write("# Algebraic line elements\r\nAL x\r\nAL 2*x");
		}
		TestSupport.onEventThread(() -> {
			AppManager manager = TestSupport.newManager(new JTabbedPane());
			manager.readState(file);
			ALManager al = TestSupport.field(manager, "mAL");
			assertEquals(2, al.getSet().getHistory().size());
			assertEquals(Expression.parse("2*x").toString(), al.getSet().getHistory().get(1).toString());
			// The target is the install folder itself, a directory, so writing the state to it
			// must throw IOException.
			assertThrows(IOException.class, () -> manager.writeState(TestSupport.installFolder()));
		});
	}
}
