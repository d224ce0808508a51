/*
 * Holds settings for a dialog: an id, a count, a frequency, a version condition string and a daily
 * flag, with constructors and getters and setters for each.
 */
package com.rentanix.adlib.dlg;

/**
 * @Class AdlibDialogInfo 
 * @brief AdlibDialog Information
 * 	<pre>
 * 	AdlibDialog Information.
 * </pre>
 */
public class AdlibDialogInfo {
	
	private String		_id;
	private int			_count;
	private int			_frequency;
	private String		_versionCondition;
	private boolean		_daily;
	
	/**
	 * Starts with null strings, zero counts and daily off.
	 */
	public AdlibDialogInfo() {
		_id					= null;
		_count				= 0;
		_frequency			= 0;		
		_versionCondition	= null;
		_daily				= false;
	}
	
	/**
	 * Leaves _daily at its default of false, the same as the no-argument constructor.
	 */
	public AdlibDialogInfo(String id, int cnt, int freq, String verStr) {
		_id					= id;
		_count				= cnt;
		_frequency			= freq;		
		_versionCondition	= verStr;
	}

	public AdlibDialogInfo(String id, int cnt, int freq, String verStr, boolean daily) {
		_id					= id;
		_count				= cnt;
		_frequency			= freq;		
		_versionCondition	= verStr;
		_daily				= daily;
	}
	
	public String getId()		{ return _id; }
	public void setId(String id) {
		_id = id;
	}	
	
	public int getCnt()			{ return _count; }
	public void setCnt(int cnt) {
		_count = cnt;
	}	
	
	public int getFreq()		{ return _frequency; }
	public void setFreq(int freq) {
		_frequency = freq;
	}	
	
	public String getVerCondition()		{ return _versionCondition; }
	public void setVerCondition(String verStr) {
		_versionCondition = verStr;
	}		

	public boolean getDaily()		{ return _daily; }
	public void setDaily(boolean daily) {
		_daily = daily;
	}		
}
