/*
 * Holds the text, image, icon and link fields of one banner-style native ad item, with default
 * display duration and banner type.
 */
package com.rentanix.adlib.nativead.aditem;

public class AdlibNativeBannerV extends AdlibNativeCommon {

	public String title;
	public String description;
	public String imageUrl;
    public String iconUrl;
	public String landingUrl;
	public String clickUrl;
	public int displayDuration = 15;
	public int bannerType = 0;
    public int itemIndex;
}
