/*
 * Decides whether the application runs fully, restricted or aborted, using a registration key tied
 * to an owner name and a first-run timestamp. The constructor finds the earliest recorded
 * installation time and sets demo values. It then tries a key from the registry, overridden by the
 * runtime directory's license.txt. A key is five four-character groups: the first carries packed
 * type, duration and expiration fields, and the other four come from an MD5 digest over a salt,
 * the owner and those fields, so checking a key means recomputing the digest. updateState turns
 * the fields into an expiration time and a running-state bit mask.
 */
package galrozo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AppLicense {

    public final static boolean DEBUG = false;
	
	public final static String VERSION = "1.0.5";

    public final static int DEMO_LICENSE_TYPE		=-1;
    public final static int SINGLE_LICENSE_TYPE		= 0; // général : pas de limitation de Ios
    public final static int SITE_LICENSE_TYPE		= 1;
    public final static int EXTSITE_LICENSE_TYPE	= 2;
    public final static int SPECIAL_LICENSE_TYPE	= 3;

    public final static int NO_DURATION				= 0; // illimité
    public final static int ONE_MONTH_DURATION		= 1;
    public final static int THREE_MONTHS_DURATION	= 2;
    public final static int SIX_MONTHS_DURATION	= 3;

    public final static int NO_EXPIRATION			= 0;

    /**
     * Bit flags for mRunningState; 0 means no restriction.
     */
    public  final static int LIMIT_IO_RUNNING_STATE_BIT		= 0x01;
    public  final static int LIMIT_TIME_RUNNING_STATE_BIT	= 0x02;
    public  final static int ABORT_RUNNING_STATE_BIT		= 0x04;

    public  final static int LIMIT_TIME_RUNNING_VALUE		= 600; // en secondes

    private String		mOwner=""		;
    private int mType			= DEMO_LICENSE_TYPE		;
    private int mDuration		= ONE_MONTH_DURATION	;
    private int mExpiration		=NO_EXPIRATION			;
    private int mRunningState	= LIMIT_IO_RUNNING_STATE_BIT	;
    private long mInstallationTime	= 0;
    /**
     * Epoch milliseconds; 0 means the license never expires, and both getExpirationDate and
     * getRunningState treat it that way.
     */
    private long mExpirationTime	= 0;

    /**
     * Directory of the launched executable as exposed by the launch4j wrapper; null outside it,
     * which makes getInstallationTime return 0 and the constructor abort.
     */
    private String	mRuntimeDir = System.getProperty("launch4j.exedir");

    public int getRunningState() { return mRunningState; }
    public int getType() { return mType; }
    public Date getExpirationDate() {
        if (mExpirationTime==0)
            return null ;
        return new Date(mExpirationTime); }
    public String getOwner() { return mOwner; }

    public AppLicense() {
        mInstallationTime = getInstallationTime(mRuntimeDir);
        // Without an installation time no key is read and the license goes straight to the abort
        // state.
        if (mInstallationTime==0)
            mRunningState = ABORT_RUNNING_STATE_BIT;
        else
        {
            // Demo values come first so a missing or invalid key still leaves a consistent demo
            // state; register() replaces them only on success.
            registerDemo();
            register();
        }
    }

    public void unregister() {
        AppRegistry.removeKey("lowner");
        AppRegistry.removeKey("lkey");
        registerDemo();
    }

    public boolean register() {
        // in first we look in the registry
        String owner;
        String key;
        String defaultOwner = "";
        String defaultKey = "";
        // Registry values are the defaults; well-formed entries in license.txt override them.
        owner = AppRegistry.readKey("lowner", defaultOwner);
        key   = AppRegistry.readKey("lkey", defaultKey);

        // second we look in the license.txt file
        try {
            File file = new File(mRuntimeDir + "/license.txt");
            Reader r = new InputStreamReader(new FileInputStream(file), "UTF-8");
            char[] b = new char[100]; // 100 bytes is enough for short files
            String str = "";
            int n;
            // Reads chunk by chunk until end of stream, so files longer than the buffer are read
            // whole.
            while ((n = r.read(b)) > 0)
                 str += new String(b, 0, n);
            r.close();
            // Splitting on runs of CR/LF accepts Windows and Unix line ends and drops blank lines.
            String[] lines = str.split("[\r\n]+");
            for (String line : lines) {
                // A line such as owner:Name gives two fields; lines without a colon, or with a
                // colon inside the value, are ignored.
                String[] f = line.split(":");
                if (f.length != 2)
                    continue;
                if (f[0].compareTo("owner") == 0)
                    owner = f[1];
                if (f[0].compareTo("key") == 0)
                    key = f[1];
            }
        } catch (Throwable e) {
        }

        // update
        int values = checkKey(owner, key, true);
        // Stored keys are checked in update form, the form register(owner, key) writes; on failure
        // the current state is left as it was.
        if (values < 0) {
            return false;
        }
        this.mOwner = owner;
        setValues(values);
        updateState();
        return true;
    }

    public boolean register(String owner, String key) {
        // A typed key is checked with the register salt, then re-derived with the update salt
        // before storing, so the stored key is the update-form key for the same owner and fields.
        int values = checkKey(owner, key, false);
        if (values < 0) {
            return false;
        }

        this.mOwner = owner;
        setValues(values);
        updateState();
        key = getKey(this.mOwner, mType, mDuration, mExpiration, true);

        AppRegistry.writeKey("lowner", owner);
        AppRegistry.writeKey("lkey", key);

        // update license file if needed
        if (this.mType == SITE_LICENSE_TYPE ||
                this.mType == EXTSITE_LICENSE_TYPE) {
            // Only site-type licenses are also written beside the executable, where register()
            // reads them on later runs; write failures are ignored.
            try {
                File file = new File(mRuntimeDir + "/license.txt");
                Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                w.write("owner" + ":" + owner + "\r\n");
                w.write("key" + ":" + key + "\r\n");
                w.close();
            } catch (Throwable e) {
            }
        }

        return true;
    }

    public void registerDemo() {
        mOwner = "";
        mType = DEMO_LICENSE_TYPE ;
        mDuration = ONE_MONTH_DURATION;
        mExpiration = NO_EXPIRATION;
        updateState();
    }

    private void updateState() {
        // Expiration must be computed first because the running state compares the current time
        // with it.
        mExpirationTime = getExpirationTime(mDuration, mExpiration, mInstallationTime);
        mRunningState = getRunningState(mType, mInstallationTime, mExpirationTime);
    }

    /**
     * Takes the earliest positive timestamp among now, the registry itime value, galrozo.ini in
     * basePath and lnschk.ini under WINDIR. It then writes that value back to each source holding
     * a different one, so deleting one copy does not reset the clock.
     */
    private static long getInstallationTime(String basePath) {
        if (basePath == null || basePath.isEmpty())
            return 0;

        long installationTime = getCurrentTime();
        long iTimeInReg = Long.parseLong(AppRegistry.readKey("itime", "0")); // si clef non présente alors "0" => 0

        File iniFile = new File(basePath + "/galrozo.ini");
        long iTimeIniFile = readLong(iniFile);

        String windir = System.getenv("WINDIR");
        File winFile = new File(windir + "/lnschk.ini");
        long iTimeWinFile = readLong(winFile);

        // Missing or unreadable sources read as 0 and are skipped, so a fresh install starts from
        // the current time.
        if (iTimeInReg > 0)
            installationTime = Math.min(installationTime, iTimeInReg);
        if (iTimeIniFile > 0)
            installationTime = Math.min(installationTime, iTimeIniFile);
        if (iTimeWinFile > 0)
            installationTime = Math.min(installationTime, iTimeWinFile);

        // update all informations
        if (iTimeInReg != installationTime)
            AppRegistry.writeKey("itime", Long.toString(installationTime));

        if (iTimeIniFile != installationTime)
            writeLong(installationTime, iniFile);

        if (iTimeWinFile != installationTime)
            writeLong(installationTime, winFile);

        return installationTime;
    }

    private static long getExpirationTime(int duration, int expiration, long ITime) {
        if (ITime == 0)
            return 0;

        long dTime = 0;

        switch (duration) {
            case NO_DURATION:
                dTime = 0;
                break;
            case ONE_MONTH_DURATION:
                // Example: one month after T is T + 2,592,000,000 ms; the long literal keeps the
                // product from overflowing int.
                dTime = ITime + 30l * 24 * 60 * 60 * 1000;
                break;
            case THREE_MONTHS_DURATION:
                dTime = ITime + 90l * 24 * 60 * 60 * 1000;
                break;
            case SIX_MONTHS_DURATION:
                dTime = ITime + 180l * 24 * 60 * 60 * 1000;
                break;
        }

        long eTime = 0;
        if (expiration > 0) {
            Calendar calendar = GregorianCalendar.getInstance();
            // Calendar months are zero-based and lenient, so expiration 1 gives month index 6 and
            // expiration 7 rolls to index 0 of the following year, at 0:00:00 on day 1.
            calendar.set(2009, 5 + expiration, 1, 0, 0, 0);
            eTime = calendar.getTime().getTime();
        }
        // With one limit it applies alone; with neither the result is 0, meaning no expiration;
        // with both the earlier wins.
        if (dTime == 0)
            return eTime;
        if (eTime == 0)
            return dTime;

        return Math.min(dTime, eTime);
    }

    private static long getCurrentTime() {

        Calendar calendar = GregorianCalendar.getInstance();
        long time = calendar.getTime().getTime();
        return time;
    }

    /**
     * Expiry outranks type: an expired license aborts even in demo, and an unexpired non-demo
     * license gets 0, no restriction.
     */
    private static int getRunningState(int type, long installationTime, long expirationTime) {
        int runningState = 0;
        long now = getCurrentTime();

        if (now > expirationTime && expirationTime > 0) {
            runningState = ABORT_RUNNING_STATE_BIT;
        } else if (type == DEMO_LICENSE_TYPE) {
            runningState = LIMIT_IO_RUNNING_STATE_BIT;
        }

        return runningState;
    }

    /**
     * The five groups are joined with '-' into 24 characters, the exact length checkKey requires;
     * update selects which salt feeds the digest.
     */
    public static String getKey(String owner, int type, int duration, int expiration, boolean update) {
        int values = encodeValues(type, duration, expiration);
        int[] ikey = getIKey(owner, values, update);
        String key = "";
        for (int i = 0; i < 5; ++i) {
            if (i > 0)
                key += '-';
            key += encodeGroup(ikey[i]);
        }

        return key;
    }

    private static int checkKey(String owner, String skey, boolean update) {
        if (skey.length() != 24)
            return -1;

        int[] ikey = new int[5];

        for (int i = 0; i < 5; ++i) {
            // Group i starts at i*5; the separator characters are skipped, not checked.
            ikey[i] = decodeGroup(skey.substring(i * 5, i * 5 + 4));
            if (ikey[i] < 0)
                return -1;
        }

        // The digest is rebuilt from the owner and the first group, and all five groups must
        // match, including the first, which must fit in 16 bits.
        int[] ikeyRef = getIKey(owner, ikey[0], update);
        for (int i = 0; i < 5; ++i) {
            if (ikey[i] != ikeyRef[i])
                return -1;
        }

        // Returns the packed fields, 0 to 65535, or -1 on any mismatch.
        return ikey[0];
    }

    private static int[] getIKey(String owner, int values, boolean update) {
        int ikey[] = new int[5];

        ikey[0] = values & 0x0ffff;

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            String encryptKey = null;
            if (update) {
                encryptKey = "REPLACE_WITH_UPDATE_SALT";
            } else {
                encryptKey = "REPLACE_WITH_REGISTER_SALT";
            }
            // Digest input is salt, owner, then the low and high byte of the fields; changing this
            // order invalidates every issued key.
            md5.update(encryptKey.getBytes("UTF-8"));
            md5.update(owner.getBytes("UTF-8"));
            md5.update((byte) (ikey[0] & 0x00ff));
            md5.update((byte) ((ikey[0] >> 8) & 0x00ff));
            byte[] buffer = md5.digest();

            // Groups 1 to 4 are the first eight digest bytes read as big-endian 16-bit values.
            ikey[1] = btoi(buffer[0]) << 8 | btoi(buffer[1]);
            ikey[2] = btoi(buffer[2]) << 8 | btoi(buffer[3]);
            ikey[3] = btoi(buffer[4]) << 8 | btoi(buffer[5]);
            ikey[4] = btoi(buffer[6]) << 8 | btoi(buffer[7]);
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, fixed group values are used.
            ikey[1] = 1;
            ikey[2] = 2;
            ikey[3] = 3;
            ikey[4] = 4;

        }

        return ikey;
    }

    /**
     * Reads one chunk of up to 200 chars, strips every non-digit, including the zero chars left in
     * the unused buffer, and parses the rest; missing, empty or unparsable files give 0.
     */
    private static long readLong(File file) {
        long iTime = 0;
        try {
            Reader r = new InputStreamReader(new FileInputStream(file), "UTF-8");
            char[] b = new char[200]; // 200 bytes is enough for a long
            if (r.read(b) <= 0)
                return 0;
            String str = (new String(b)).replaceAll("[^0-9]", "");
            iTime = Long.parseLong(str);
            r.close();
        } catch (Exception e) {
            return 0;
        }

        return iTime;
    }

    /**
     * Overwrites the file with the decimal value and a newline; returns false on any I/O failure.
     */
    private static boolean writeLong(long iTime, File file) {
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            w.write(Long.toString(iTime) + "\n");
            w.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // number is used as unsigned byte
    private static int btoi(byte b) {
        return b & 0xff;
    }

    /**
     * Packs type into bits 14-15, duration into 12-13 and expiration into 6-11. Example: type 1,
     * duration 2, expiration 3 gives ((1<<2|2)<<6|3)<<6 = 24768.
     */
    private static int encodeValues(int type, int duration, int expiration) {
        int values = 0;
        values = type & 0x03;
        values <<= 2;
        values |= duration & 0x03;
        values <<= 6;
        values |= expiration & 0x3f;
        values <<= 6;
        return values;
    }

    /**
     * Reverses encodeValues: 24768 gives type 1, duration 2, expiration 3. Type is masked to 0..3,
     * so a key never decodes to DEMO_LICENSE_TYPE.
     */
    private void setValues(int values) {
        mType = values >> 14;
        mType &= 0x03;
        mDuration = values >> 12;
        mDuration &= 0x03;
        mExpiration = values >> 6;
        mExpiration &= 0x3f;
    }

    // number is used as unsigned byte
    private static String encodeByte(int n) {
        // Tens become a letter and units a digit: 137 gives 'N' and '7'; 0..255 uses 'A' to 'Z'.
        char[] ch = new char[2];
        n &= 0xff;
        ch[0] = (char) (n / 10 + 'A');
        ch[1] = (char) (n % 10 + '0');

        return new String(ch);
    }

    // return -1 if error
    private static int decodeByte(String s) {
        // Reverses encodeByte: "N7" gives 13*10+7 = 137.
        if (s.length() != 2)
            return -1;

        int n = 0;
        char c = s.charAt(0);
        if (c < 'A' || c > 'Z')
            return -1;
        n += 10 * (c - 'A');
        c = s.charAt(1);
        if (c < '0' || c > '9')
            return -1;
        n += (c - '0');

        return n;
    }

    // number is used as unsigned short
    private static String encodeGroup(int n) {
        // Example: 0 XOR 0xa5c3 gives high byte 165 ("Q5") and low byte 195 ("T5"), ordered as
        // high letter, low letter, low digit, high digit: "QT55".
        n &= 0xffff;
        n ^= 0xa5c3;
        String sMS = encodeByte((n >> 8) & 0xff);
        String sLS = encodeByte(n & 0xff);
        char[] ch = new char[4];
        ch[0] = sMS.charAt(0);
        ch[1] = sLS.charAt(0);
        ch[2] = sLS.charAt(1);
        ch[3] = sMS.charAt(1);

        return new String(ch);
    }

    // return -1 if error
    private static int decodeGroup(String s) {
        // Reverses encodeGroup: "QT55" gives 165<<8 | 195, and the XOR restores 0; callers must
        // pass at least four characters.
        int n = 0;
        char[] ch = new char[2];
        ch[0] = s.charAt(0);
        ch[1] = s.charAt(3);
        int iMS = decodeByte(new String(ch));
        if (iMS < 0)
            return -1;
        n |= iMS << 8;

        ch[0] = s.charAt(1);
        ch[1] = s.charAt(2);
        int iLS = decodeByte(new String(ch));
        if (iLS < 0)
            return -1;
        n |= iLS;
        n ^= 0xa5c3;
        return n;
    }
};
