package galrozo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program's AppManager as AppMain does, in an install folder and a registry file of its
 * own, and reads the private parts that the tests look at.
 */
class TestSupport {
	static {
		// MouseEvent's class initialisation takes the toolkit lock. Done before any window shows,
		// it cannot meet the toolkit thread's first pointer event halfway, which deadlocks.
		try {
			Class.forName(MouseEvent.class.getName(), true, TestSupport.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	interface Body {
		void run() throws Exception;
	}

	/** Runs the body on the event thread, as the program runs its windows, and rethrows. */
	static void onEventThread(Body body) throws Throwable {
		Throwable[] thrown = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				body.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		if (thrown[0] != null)
			throw thrown[0];
	}

	static File installFolder() throws IOException {
		if (System.getProperty("launch4j.exedir") == null) {
			File dir = Files.createTempDirectory("galrozo").toFile();
			System.setProperty("launch4j.exedir", dir.getPath());
			System.setProperty("registry.file", new File(dir, "registry.properties").getPath());
		}
		return new File(System.getProperty("launch4j.exedir"));
	}

	static AppManager newManager(JTabbedPane pane) throws IOException {
		installFolder();
		return new AppManager(pane, false);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** True when the algebraic line holds the value written as text. */
	static boolean holds(ALManager al, String value) {
		return find(al, value) != null;
	}

	/** The algebraic line's value written as text, or null. */
	static Expression find(ALManager al, String value) {
		for (Expression e : al.getSet().getHistory())
			if (e.toString().equals(Expression.parse(value).toString()))
				return e;
		return null;
	}

	static JFrame show(Component content) {
		JFrame frame = new JFrame();
		frame.add(content);
		frame.setSize(1000, 700);
		frame.setVisible(true);
		return frame;
	}

	/** The showing menu item with this text, in any window, or null. */
	static JMenuItem findShowingMenuItem(String text) {
		for (Window w : Window.getWindows()) {
			JMenuItem item = findMenuItem(w, text);
			if (item != null)
				return item;
		}
		return null;
	}

	private static JMenuItem findMenuItem(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JMenuItem && child.isShowing() && text.equals(((JMenuItem) child).getText()))
				return (JMenuItem) child;
			if (child instanceof Container) {
				JMenuItem item = findMenuItem((Container) child, text);
				if (item != null)
					return item;
			}
		}
		return null;
	}

	/** Presses the button at (x0, y0), drags in steps to (x1, y1) and releases it there. */
	static void drag(Component c, int button, int x0, int y0, int x1, int y1) {
		mouse(c, MouseEvent.MOUSE_PRESSED, button, x0, y0);
		for (int i = 1; i <= 10; i++)
			mouse(c, MouseEvent.MOUSE_DRAGGED, button, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		mouse(c, MouseEvent.MOUSE_RELEASED, button, x1, y1);
	}

	static void click(Component c, int button, int x, int y) {
		mouse(c, MouseEvent.MOUSE_PRESSED, button, x, y);
		mouse(c, MouseEvent.MOUSE_RELEASED, button, x, y);
	}

	static void mouse(Component c, int id, int button, int x, int y) {
		int mask = (button == MouseEvent.BUTTON1) ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : mask,
				x, y, 1, false, button));
	}
}
