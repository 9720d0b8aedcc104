// Stand-in for the Windows-only registry library (ca.beq.util.win32.registry): a registry hive.
package ca.beq.util.win32.registry;

public enum RootKey {
	HKEY_CURRENT_USER,
	HKEY_LOCAL_MACHINE
}
