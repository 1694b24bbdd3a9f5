/*
 * Holds the static state for reporting a completed mission. Initialize builds the singleton and
 * stores the context, the debug and test-server flags, and a private SharedPreferences file named
 * after the package. Connect.SubmitMissionComplete needs that instance; it reads a member id from
 * a per-mission file on external storage and checks a per-mission connected flag. It then starts
 * an asynchronous submit request, whose outcome reaches the caller through the notifier.
 * Initialize must therefore be called first.
 */
package com.dalvevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public final class DalveVio {

	/**
	 * These statics are shared by all calls, and each Initialize overwrites them.
	 */
	private static Context context;
	private static SharedPreferences preferences;
		
	private static DalveVio instance = null;
	/**
	 * Defaults to no debug log with the test server on.
	 */
	private DalveVio(Context applicationContext) {
		this(applicationContext, false, true);
	}

    private DalveVio(Context applicationContext, Boolean show_DebugLog, Boolean is_TestServer) {
		
		context = applicationContext;
		showDebugLog = show_DebugLog;
		isTestServer = is_TestServer;		
		
		preferences = applicationContext.getSharedPreferences(applicationContext.getPackageName(), Context.MODE_PRIVATE);
		
	}
    
    /**
     * Static initializers run at class load, before any constructor, so the values the constructor
     * assigns are the ones that remain.
     */
    private static Boolean showDebugLog = false;
    private static Boolean isTestServer = false;
    
    /**
     * Call this first and pass in required details
     * @param - Context (usually activity context)
     * @param - Show Debug Log (true or false) 
     * @param - Use Test Server (true or false)
     */
    public static boolean Initialize(Context applicationContext, Boolean show_DebugLog, Boolean is_TestServer) {
    	boolean isInitialized = false;
    	
			try{
				// If construction throws, false is returned and instance keeps its earlier value.
				instance = new DalveVio(applicationContext, show_DebugLog, is_TestServer);
			} catch (Exception e) {
				Utils.displayMessage("Initialize - Initialize Failed: Exception: " + e.getMessage(), showDebugLog);
				return isInitialized;
			}

		String deviceID = Utils.getDeviceID(applicationContext);
		
		// An empty device id makes this return false, but the instance created above stays set.
		if (deviceID.equals("")) {
			// STOP HERE, CANT DO ANYTHING WITHOUT DEVICE ID
			Utils.displayMessage("ERROR -- We don't support this device", showDebugLog);
		} else {
			Utils.displayMessage("Initialize - Successfully Initialized!", showDebugLog);
			isInitialized = true;
		}
		
		return isInitialized;
    }
    
    public static DalveVio getDalveVioInstance() {
    	// Logs with debug output forced on, then returns null anyway, so callers must check the
    	// result.
    	if (null == instance) {
    		Utils.displayMessage("ERROR -- call Initialize() first", true);
    	}
        return instance;              
    }
    
    
    public static class Connect {
    	
    	/**
    	 * Call this ONCE when the user has completed the mission (i.e. register, sign-in, rated your app, redeem promo code, purchase upgrade, etc).
    	 */
        public static boolean SubmitMissionComplete (Context applicationContext, String MissionKey, String SecurityKey, DalveVioNotifier notifier) {
        	
        	boolean isDone = false;
        	String MemberID = "";
        	
        	DalveVio dalveVio = getDalveVioInstance();
        	
        	if (dalveVio == null) {
        		return isDone;
        	}
        	
			// The key is per mission: mission "m1" reads "DalveVioConnectedm1". Only an exact
			// "YES" counts as connected, and an absent key reads as "NO".
			String Connected = preferences.getString("DalveVioConnected" + MissionKey, "NO");
			
			Boolean hasConnected = false;
			
			if (Connected.equals("YES")) {
				hasConnected = true;
			}

			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/DalveVio/data/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String fileName = "";
			try {
				// The file name comes from the mission key's hash; if hashing throws, fileName
				// stays empty.
				fileName = "mission" + Utils.SHA1(MissionKey) + ".dat";	
			}catch (NoSuchAlgorithmException e) {
				 e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Boolean verifyFile = false;
            File adFile = new File(dir, fileName);
            if (adFile.exists()) {
            	try {							
					FileInputStream fileIn = new FileInputStream(adFile);
	            	BufferedReader myReader = new BufferedReader(new InputStreamReader(fileIn));
	            	String aDataRow = "";
	            	String aBuffer = "";
	            	// readLine drops line breaks, so lines are joined: "ab" and "cd" give the
	            	// MemberID "abcd".
	            	while ((aDataRow = myReader.readLine()) != null){
	            		aBuffer += aDataRow;
	            	}
	            	myReader.close();
	            	MemberID = aBuffer;
					verifyFile = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// The file check comes before the connected check, so a missing file is reported even
			// for a mission already connected.
			if (!verifyFile) {
				Utils.displayMessage("ERROR -- VerifyFile does not exist on this device!", showDebugLog);
    			return isDone;
			}
			
			if (hasConnected) {
				Utils.displayMessage("ERROR -- DalveVio has already been connected", showDebugLog);
    			return isDone;
			}
			

        	
        	// SUBMIT REQUEST
        	new DalveVio_SubmitRequest_10(context, notifier, isTestServer, showDebugLog, MissionKey, SecurityKey, MemberID).execute();
        	isDone = true;
        	
            return isDone;
        }
        
        

    }

}
