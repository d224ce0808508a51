/*
 * Keeps one random identifier per process as a 32-character uppercase hex MD5 string, filled by
 * checkUUID and returned by getRandomUUID. checkUUID first reads uuid.dat in the common cache
 * folder, then the "randomUUID" common config value. Only if both are absent does it hash a fresh
 * UUID.randomUUID() and save that hash to config. A value not taken from the file is also written
 * to uuid.dat when the folder is known. getRandomUUID returns null until checkUUID has run.
 */
package com.rentanix.adlib;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.LogUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AdlibUUID {
	
	private static AdlibUUID instance = null;
	
	private String randomUUID = null;
	
	public static AdlibUUID getInstance() {
		
		if(instance == null) {
			
			instance = new AdlibUUID();
		}
		
		return instance;
	}
	
	public void checkUUID(Context mContext) {
		
		if(randomUUID == null) {
			
			/* 1. AdlibConfig에 설정된 폴더 위치에 uuid.dat 파일이 있는지 확인  */
			
			String commonFolder = AdlibConfig.getInstance().getCommonDataCachePath();
			
			String openUdidString = null;
			
			if(commonFolder != null) {
				
				String openUdidPath = commonFolder+"/uuid.dat";
				try {
					
					openUdidString = AdlibConfig.getInstance().readFileAsString(openUdidPath);
					
					LogUtil.getInstance().privateLog(null, "opendUdidValue : " + openUdidString);
					
					// Only a 32-character value is accepted, the length getMD5 produces; anything
					// else falls through to the config lookup.
					if(openUdidString != null && openUdidString.length() == 32) {
					
						randomUUID = openUdidString;
						return;
					}
					
					openUdidString = null;
			
				} catch (Exception e) {
					
					openUdidString = null;
				}
			}
			
			/* 2. 그래도 없다면.. 프리퍼런스에 있는지 확인 아니면.. 새로 발급 후 저장한다. ( .dat에도 저장 ) */
			
			if(openUdidString == null) {
				
				String prefUUID = AdlibAdPlatform.getInstance().getCommonConfig(mContext, "randomUUID");
				
				if(prefUUID == null || prefUUID.equals("")) {
					
					prefUUID = UUID.randomUUID().toString();
					
					randomUUID = getMD5(prefUUID);
					
					LogUtil.getInstance().privateLog(null, "randomUUIDNew : "+prefUUID);
					LogUtil.getInstance().privateLog(null, "randomUUIDNew Md5 : "+randomUUID);
					
					AdlibAdPlatform.getInstance().setCommonConfig(mContext, "randomUUID", randomUUID);
				}else {
					
					// A stored config value is used as it is, with no length check, and is then
					// copied into uuid.dat below.
					randomUUID = prefUUID;
				}
				
				if(commonFolder != null) {
				
					String openUdidPath = commonFolder+"/uuid.dat";
				
					AdlibConfig.getInstance().saveFile(openUdidPath, randomUUID);
				}
			}
		}
		
		LogUtil.getInstance().privateLog(null, "randomUUID : "+randomUUID);
	}
	
	public String getRandomUUID() {
		
		return randomUUID;
	}
	
	private String getMD5(String msg) {
		
			MessageDigest md5 = null;
			
		    try {
		    	
		    	md5 = MessageDigest.getInstance("MD5");
		    } catch (NoSuchAlgorithmException e) {
		    	 
		    	e.printStackTrace();
		    }
		    
		    md5.update(msg.getBytes(), 0, msg.length());
		    
		    byte[] MD5Data = md5.digest();

		    StringBuffer HexValue = new StringBuffer();
		    
		    for (int i = 0; i < MD5Data.length; i++)
		    {
		        // Masking turns a signed byte such as -13 into 243 ("f3"). Values up to 15 get a
		        // leading 0, so 10 becomes "0a", which keeps every byte two digits wide before the
		        // result is uppercased.
		        int temp = MD5Data[i] & 0xFF;
		        
		        if (temp <= 0x0F) HexValue.append("0");
		        HexValue.append(Integer.toHexString(temp));
		    }
		    
		    return HexValue.toString().toUpperCase();
	}

}
