// Stand-in for the Windows-only registry library (ca.beq.util.win32.registry): the type of a
// registry value; only strings are kept.
package ca.beq.util.win32.registry;

public enum ValueType {
	REG_SZ
}
