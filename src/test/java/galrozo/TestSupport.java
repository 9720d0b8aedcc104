package galrozo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JTabbedPane;

/**
 * Starts the program's AppManager as AppMain does, in an install folder and a registry file of its
 * own, and reads the private parts that the tests look at.
 */
class TestSupport {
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
}
