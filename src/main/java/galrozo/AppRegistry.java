/*
 * Static helpers that store string settings as values under a per-product key in the Windows
 * registry, using a win32 registry library. Reads check the current user first and then the local
 * machine; writes and removals work on the local machine first and then the current user. Every
 * library exception is swallowed and reported as the default value, false, or no effect.
 */
package galrozo;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

public class AppRegistry
{
    public static final String COMPANY_REGISTRY_NODE = "Software\\Acmesoft";
    public static final String PRODUCT_REGISTRY_NODE = "Software\\Acmesoft\\Galrozo-1.0";
    
    public static final String INSTALLTIME_KEY = "itime";
    public static final String LICENSEOWNER_KEY = "lowner";
    public static final String LICENSEKEY_KEY = "lkey";
    public static final String LANGUAGE_KEY = "language";
    
    /**
     * Probes whether the current user's "Software" key exists; any Throwable is returned as its
     * text instead of null.
     */
    public static String isUsable() // Returns null if registry access is OK, an error string otherwise
    {
        try
        {
            final RegistryKey root = new RegistryKey(RootKey.HKEY_CURRENT_USER, "Software");
            if (root.exists()) return null;
            return "Internal error";
        }
        catch(Throwable e) { return e.toString(); }
    }

    /**
     * Returns the first value found, current user before local machine; if neither hive has it or
     * each lookup throws, defaultValue is returned, e.g. "none" for the language key.
     */
    public static String readKey(final String name, final String defaultValue)
    {
        for(int mode = 0; mode < 2; mode++)
        {
            try
            {
                final RootKey baseroot = (mode == 0) ? RootKey.HKEY_CURRENT_USER : RootKey.HKEY_LOCAL_MACHINE;

                final RegistryKey root = new RegistryKey(baseroot, AppRegistry.PRODUCT_REGISTRY_NODE);
                if (!root.exists()) continue;

                if (!root.hasValue(name)) continue;

                return root.getValue(name).getStringValue();
            }
            catch(Throwable e) {}
        }
        return defaultValue;
    }

    /**
     * Tries the local machine first and falls back to the current user when creation fails, the
     * write throws, or the read-back text differs from value; creates the company node and then
     * the product node when they are missing.
     */
    public static boolean writeKey(final String name, final String value)
    {
        RegistryValue v;
        try
        {
            v = new RegistryValue(name, ValueType.REG_SZ, value);
        }
        catch(Throwable e) { return false; }
        for(int mode = 0; mode < 2; mode++)
        {
            final RootKey baseroot = (mode == 0) ? RootKey.HKEY_LOCAL_MACHINE : RootKey.HKEY_CURRENT_USER;

            try
            {
                RegistryKey root = new RegistryKey(baseroot, AppRegistry.PRODUCT_REGISTRY_NODE);
                if (!root.exists())
                {
                    RegistryKey parent = new RegistryKey(baseroot, AppRegistry.COMPANY_REGISTRY_NODE);
                    if (!parent.exists()) parent.create();
                    root.create();
                }
                if (!root.exists()) continue;
                root.setValue(v);
                if (root.getValue(name).toString().compareTo(value) == 0) return true;
            }
            catch(Throwable e) {}
        }
        return false;
    }

    /**
     * Deletes the value from both hives without stopping after the first one, so no stale copy is
     * left for readKey to find.
     */
    public static void removeKey(final String name)
    {
        for(int mode = 0; mode < 2; mode++)
        {
            final RootKey baseroot = (mode == 0) ? RootKey.HKEY_LOCAL_MACHINE : RootKey.HKEY_CURRENT_USER;
            try
            {
                final RegistryKey root = new RegistryKey(baseroot, AppRegistry.PRODUCT_REGISTRY_NODE);
                if (!root.exists()) continue;
                if (root.hasValue(name)) root.deleteValue(name);
            }
            catch(Throwable e) {}
        }
    }
}
