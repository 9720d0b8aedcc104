// Stand-in for the Windows-only registry library (ca.beq.util.win32.registry): a named string
// value of a registry key.
package ca.beq.util.win32.registry;

public class RegistryValue {
	final String mName;
	private final String mValue;

	public RegistryValue(String name, ValueType type, String value) {
		mName = name;
		mValue = value;
	}

	public String getStringValue() {
		return mValue;
	}

	public String toString() {
		return mValue;
	}
}
