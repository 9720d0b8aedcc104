// Stand-in for the Windows-only registry library (ca.beq.util.win32.registry): a key of a hive.
// Keys and string values of both hives are kept in a properties file, by default
// ~/.galrozo-registry.properties; the system property "registry.file" points it elsewhere. Each
// hive always has its "Software" key, as on Windows.
package ca.beq.util.win32.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class RegistryKey {
	private final String mPath;
	private final boolean mStandard;

	public RegistryKey(RootKey root, String path) {
		mPath = root.name() + "\\" + path;
		mStandard = path.equals("Software");
	}

	private static File file() {
		return new File(System.getProperty("registry.file",
				new File(System.getProperty("user.home"), ".galrozo-registry.properties").getPath()));
	}

	private static synchronized Properties load() throws IOException {
		Properties p = new Properties();
		if (file().exists()) {
			try (InputStream in = new FileInputStream(file())) {
				p.load(in);
			}
		}
		return p;
	}

	private static synchronized void store(Properties p) throws IOException {
		try (OutputStream out = new FileOutputStream(file())) {
			p.store(out, "registry stand-in");
		}
	}

	private String valueEntry(String name) {
		return "V:" + mPath + "|" + name;
	}

	public boolean exists() throws IOException {
		return mStandard || load().containsKey("K:" + mPath);
	}

	public void create() throws IOException {
		Properties p = load();
		p.setProperty("K:" + mPath, "");
		store(p);
	}

	public boolean hasValue(String name) throws IOException {
		return load().containsKey(valueEntry(name));
	}

	public RegistryValue getValue(String name) throws IOException {
		String value = load().getProperty(valueEntry(name));
		if (value == null)
			throw new IOException("No value " + name + " in " + mPath);
		return new RegistryValue(name, ValueType.REG_SZ, value);
	}

	public void setValue(RegistryValue value) throws IOException {
		if (!exists())
			throw new IOException("No key " + mPath);
		Properties p = load();
		p.setProperty(valueEntry(value.mName), value.getStringValue());
		store(p);
	}

	public void deleteValue(String name) throws IOException {
		Properties p = load();
		p.remove(valueEntry(name));
		store(p);
	}
}
