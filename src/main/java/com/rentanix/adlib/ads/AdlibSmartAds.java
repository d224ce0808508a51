/*
 * Reads an ad response JSON into fields: a top-level interval (default 20) and count (default 0),
 * plus an optional "ad" object holding markup, size, draw type, click and impression strings,
 * image, background colour and title. Parsing happens once, in the constructor. The getters only
 * return the stored values, which keep their defaults when a key is absent or JSON null.
 */
package com.rentanix.adlib.ads;

import org.json.JSONObject;

public class AdlibSmartAds 
{
	protected int interval = 20;
	protected int count = 0;
	
	protected JSONObject jsonData;
	
	private JSONObject jsonAd = null;
	private String adm = null;
	private int width = 0;
	private int height = 0;
	private int drawType = 0;
	private String click = null;
	private String impression = null;
	private String img = null;
	private String bgcolor = null;
	private String title = null;
	
	/**
	 * Values to compare with getDrawType; a missing drawtype leaves 0, which equals DRAW_WEB.
	 */
	public static final int DRAW_WEB = 0;
	public static final int DRAW_IMAGE = 1;
	
	public AdlibSmartAds(JSONObject jsonObj) throws Exception
	{
		jsonData = jsonObj;
		jsonToObject();
	}
	
	/**
	 * A null jsonData keeps every default. A present value that can't be read as the expected type
	 * makes getInt or getJSONObject throw, which escapes the constructor and leaves later fields
	 * unread.
	 */
	protected void jsonToObject() throws Exception
	{
		if (jsonData==null) return;
		
		if (!jsonData.isNull("interval")) 
			interval = jsonData.getInt("interval");
		
		if (!jsonData.isNull("count"))
			count = jsonData.getInt("count");

		if (!jsonData.isNull("ad"))
			jsonAd = jsonData.getJSONObject("ad");
		
			
		// Without an "ad" object every ad field stays null or 0.
		if ( jsonAd != null) 
		{
			if ( !jsonAd.isNull("adm") ) 
				adm = jsonAd.getString("adm");
			if ( !jsonAd.isNull("width") ) 
				width = jsonAd.getInt("width");
			if ( !jsonAd.isNull("height") ) 
				height = jsonAd.getInt("height");
			if ( !jsonAd.isNull("drawtype") ) 
				drawType = jsonAd.getInt("drawtype");
			if ( !jsonAd.isNull("clk") ) 
				click = jsonAd.getString("clk");
			if ( !jsonAd.isNull("imp") ) 
				impression = jsonAd.getString("imp");
			if ( !jsonAd.isNull("img") ) 
				img = jsonAd.getString("img");
			if ( !jsonAd.isNull("bgcolor") ) 
				bgcolor = jsonAd.getString("bgcolor");
			if ( !jsonAd.isNull("title") ) 
				title = jsonAd.getString("title");
		}
	}
	
	public String getAdm()
	{
		return adm;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public int getDrawType()
	{
		return drawType;
	}
	
	public String getClick()
	{
		return click;
	}
	
	public String getImpression()
	{
		return impression;
	}
	
	public String getImg()
	{
		return img;
	}
	
	public String getBgcolor()
	{
		return bgcolor;
	}
	
	public String getTitle()
	{
		return title;
	}
	
}
