/*
 * Static helpers that read facts about the device: identifiers, carrier and network codes, MAC
 * address, memory, CPU and OS details, language, proxy and the Google Play advertising ID. Most
 * getters catch their own errors and return null, an empty string or a fixed default instead of
 * throwing. GetUniqueId tries the ID getters one after another. The advertising ID getters only
 * read what GetGoogleplayAdvertisingInfo has stored, so that method must run first or they give an
 * empty ID and false.
 */
package com.solberen.doamobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import net.openudid.android.OpenUDID;

public class DeviceInfo {
	/**
	 * Syncs OpenUDID with UnityPlayer.currentActivity, not with the activity argument, before
	 * reading the ID.
	 */
	public static String GetOpenUDID(Activity activity)
    {
        OpenUDID.syncContext(UnityPlayer.currentActivity);
        return OpenUDID.getOpenUDIDInContext();        
    }
    public static String GetPhoneType(Activity activity)
     {
         Log.i("keyboard", Build.MODEL);
         return Build.MODEL;
     }
	 /**
	  * Returns the network operator name, or null if the service lookup or the call throws.
	  */
	 public static String GetCarrier(Activity activity)
	  {
	  	try
	  	{
	  		TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
	  		return manager.getNetworkOperatorName();
	  	}
	  	catch(Exception ex)
	  	{}
	  	return null;
	  }
	  /**
	   * The int code is turned into text, for example 1 becomes "1", so null comes back only when
	   * an exception is thrown.
	   */
	  public static String GetMNC(Activity activity)
     {
     	try
     	{
     		Configuration conf = activity.getResources().getConfiguration();
     		return (conf.mnc + "");
     	}
     	catch(Exception ex)
     	{}
     	return null;
     }
     public static String GetMCC(Activity activity)
    {
    	try
    	{
    		Configuration conf = activity.getResources().getConfiguration();
    		return (conf.mcc + "");
    	}
    	catch(Exception ex)
    	{}
    	return null;
    }
    /**
     * First tries the eth0 address file and keeps its first 17 characters in upper case, which
     * fits the xx:xx:xx:xx:xx:xx form. If reading or cutting fails, for example when the file is
     * missing or its text is shorter, it falls back to the WifiManager connection info, and to
     * null if that also throws.
     */
    public static String GetMacAddress(Activity activity)
    {
    	String mac = null;
    	try
    	{
	    	mac = loadFileAsString("/sys/class/net/eth0/address")
	        .toUpperCase().substring(0, 17);
    	}
    	catch(Exception ex)
    	{
    		try
    		{
    			WifiManager wifiMan = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    		    WifiInfo wifiInf = wifiMan.getConnectionInfo();
    		    mac = wifiInf.getMacAddress();
    		}
    		catch(Exception wifiException)
    		{
    			mac = null;
    		}
    	}
        return mac;
    }
    /**
     * Reads the whole file in 1024-char chunks and returns it as one string. An IOException goes
     * to the caller.
     */
    private static String loadFileAsString(String fileName) throws IOException {
    	StringBuffer fileData = new StringBuffer(1000);
    	BufferedReader reader = new BufferedReader(new FileReader(fileName));
    	char[] buf = new char[1024];
    	int numRead=0;
    	while((numRead=reader.read(buf)) != -1){
    	    String readData = String.valueOf(buf, 0, numRead);
    	    fileData.append(readData);
    	}
        reader.close();
        return fileData.toString();
    }
    
    /**
     * Returns the first non-empty value of IMEI, Android ID and MAC address without colons. Each
     * is tried in its own try, so a failure moves on to the next. When all three give nothing, it
     * returns an empty string.
     */
    public static String GetUniqueId(Activity activity)
    {
    	String re = null;
	    try
	    {
	    	re = GetIMEI(activity);
	    	if(re != null && !re.equals(""))
	    	{
	    		return re;
	    	}
	    }
	    catch(Exception ex)
	    {}	    
	    
	    try
	    {
	    	re = GetAndroidID(activity);
	    	if(re != null && !re.equals(""))
	    	{
	    		return re;
	    	}
	    }
	    catch(Exception ex)
	    {}
	    
	    try
	    {
	    	re = TrimMac(GetMacAddress(activity));
	    	if(re != null && !re.equals(""))
	    	{
	    		return re;
	    	}
	    }
	    catch(Exception ex)
	    {}

	    return "";	    
    }
    
    
    /**
     * Returns an empty string, never null, when the device ID is missing or empty, or when the
     * call throws, for example because the phone permission is not granted.
     */
    public static String GetIMEI(Context context)
    {
    	String imei = null;
    	boolean runing = false;
    	try
    	{
    		if(runing == false)
    		{
    			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    			imei = tm.getDeviceId();	
        	}
    		if(imei == null || imei.length() == 0 )
    		{
    			return "";
    		}
    		return imei;
    	}
    	catch(Exception ex)
    	{
    		return "";
    	}
    }
    /**
     * Turns, for example, AA:BB:CC:DD:EE:FF into aabbccddeeff, and null into an empty string.
     */
    private static String TrimMac(String v)
    {
    	if(v == null)
    	{
    		return "";
    	}
    	return v.replace(":", "").toLowerCase();
    }
    public static String GetUDID(Activity activity)
    {    	  		
       return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public static String GetAndroidID(Activity activity)
    {
    	return GetUDID(activity);
    }
    public static String GetSystemlanguage()
    {    
    	// Returns tw for any locale whose country is TW, whatever its language. For every other
    	// locale it returns the language code, for example en.
    	if(Locale.getDefault().getCountry().equals("TW"))
    	{
    		return "tw";
    	}
    	else
    	{    		
    		return Locale.getDefault().getLanguage();
    	}    	    	    	
    }
	
    // Total memory in kB, read from the first line of /proc/meminfo
    public static int GetTotalMemory() {
        int mTotal = 1024 * 512;    // assume 512MB
        String path = "/proc/meminfo";
        String content = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            String line;
            if ((line = br.readLine()) != null) {
                content = line;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        if (content == null) {
            return mTotal;
        }
        // Takes the text between the first colon and the first k, so a line such as MemTotal:
        // 2048000 kB gives 2048000. If there is no colon, begin is -1 and the cut starts at index
        // 0. A missing k or a value that is not a number throws here and leaves the default in
        // place.
        int begin = content.indexOf(':');
        int end = content.indexOf('k');
        try {
            mTotal = Integer.parseInt(content.substring(begin + 1, end).trim());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return mTotal;
    }
    
    public static int GetCpuCoreNumber() {
        int coreNum = 1;
        try {
            // Get directory containing CPU info.
            File dir = new File("/sys/devices/system/cpu/");
            // Filter like "cpu[0-9]+".
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    // Only digits may follow, which leaves out entries such as cpufreq and
                    // cpuidle.
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            File[] files = dir.listFiles(new CpuFilter());
            // Counts the cpu0, cpu1 and further entries that passed the filter. If the listing
            // fails, files is null and the catch keeps the starting value of 1.
            coreNum = files.length;
            if ("x86".equals(GetCpuABI())) {
                // On x86 the count is halved with a floor of 1, so 4 entries give 2 and a single
                // entry stays 1.
                coreNum >>= 1;
                if (coreNum < 1) {
                    coreNum = 1;
                };
            }
        } catch (Exception e) {
            Log.d("DeviceInfo", "CPU Count: Failed.");
            e.printStackTrace();
        }
        return coreNum;
    }

    public static int GetCpuMaxFreq() {
        String result = "";
        try {
            // Runs cat on cpu0's cpuinfo_max_freq and collects its output in 24-byte reads.
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] t = new byte[24];
            while (in.read(t) != -1) {
                result = result + new String(t);
            }
            in.close();
        } catch (Throwable e) {
            e.printStackTrace();
            result = "N/A";
        }

        // This fallback is used when the command fails or its output does not parse as an int,
        // which includes the N/A text set above.
        int maxFreq = 1400000;
        try {
            maxFreq = Integer.parseInt(result.trim());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return maxFreq;
    }

    public static String GetCpuName() {
        String cpuName = "";
        // Intel?
        if ("x86".equals(GetCpuABI())) {
            cpuName = "Intel";
        } else {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader("/proc/cpuinfo"));
                String firstLine = br.readLine();
                // Takes the value after the first colon of the first line. If that value is
                // shorter than 2 characters, it takes the value from the first model name line
                // instead. A missing line or a line with no colon throws here, and the result
                // stays an empty string.
                String[] parts = firstLine.split(":\\s+", 2);
                if (parts[1].length() < 2) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.startsWith("model name")) {
                            parts = line.split(":\\s+", 2);
                            break;
                        }
                    }
                }
                cpuName = parts[1];
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return cpuName;
    }

    public static String GetCpuABI() {
        String abi = "";
        try {
            // The result is an empty string only if reading Build.CPU_ABI throws.
            abi = Build.CPU_ABI;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return abi;
    }

    public static String GetOSVersion() {
        return Build.VERSION.RELEASE;
    }
    
    public static String GetFacturer() {
        return Build.MANUFACTURER;
    }    	
    
    /**
     * Filled by GetGoogleplayAdvertisingInfo, and stays null until that call succeeds.
     */
    private static AdvertisingIdClient.Info googleplayAdvertisingInfo = null;
    private static final Lock lock = new ReentrantLock(true);
    /**
     * Once this is set, even to an empty string, it is returned as it is.
     * GetGoogleplayAdvertisingInfo must therefore succeed before the first ID request, or the ID
     * stays empty.
     */
    private static String googleplayAdvertisingId = null;
    private static boolean limitAdTrackingEnabled = false;

    /**
     * Fetches the advertising info only while none is cached, and the fair lock lets one thread
     * fetch at a time. The library call blocks, and on the main thread it throws, which lands in
     * the catch. A failure leaves the field null, so a later call tries again.
     */
    public static void GetGoogleplayAdvertisingInfo(Activity activity)
    {
        if(googleplayAdvertisingInfo == null)
        {
            lock.lock();
            try {
                googleplayAdvertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
            }
            catch (Throwable e) {
                googleplayAdvertisingInfo = null;
                Log.w("DeviceInfo", "GetGoogleplayAdvertisingInfo error!");
            }
            finally {
                lock.unlock();
            }
        }
    }
    
    public static String GetGoogleplayAdvertisingId(Activity activity)
    {
        if(googleplayAdvertisingId != null)
        {
            return googleplayAdvertisingId;
        }
        else
        {
            String gpayId = "";
            if(googleplayAdvertisingInfo != null)
            {
                gpayId = googleplayAdvertisingInfo.getId();
            }
            googleplayAdvertisingId = gpayId;
            return googleplayAdvertisingId;
        }
    }

    /**
     * Refreshes the flag from the cached info whenever there is one. Before any info is cached, it
     * returns false.
     */
    public static boolean GetLimitAdTrackingEnabled(Activity activity)
    {
        if(googleplayAdvertisingInfo != null)
        {
            limitAdTrackingEnabled = googleplayAdvertisingInfo.isLimitAdTrackingEnabled();
        }
        return limitAdTrackingEnabled;
    }

    /**
     * Joins the default proxy host and port with a colon. With no proxy set, this gives text such
     * as null:-1.
     */
    public static String GetSystemProxyUri()
    {
        String tmpstr = "";
        String tmphost = "";
        int tmpport = -1;

        tmphost = android.net.Proxy.getDefaultHost();
        tmpport = android.net.Proxy.getDefaultPort();

        tmpstr = tmphost + ":" + tmpport;

        return tmpstr;
    }
}
