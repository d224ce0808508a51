/*
 * Shows one image ad inside a full-size frame layout. The two-argument constructor creates a basic
 * manager for the key, and loadAd passes that manager, this view and the current listener to a
 * dynamic request. afterQuery takes the ad JSON, keeps the image, impression and click URLs, and
 * adds a stretched image view that the platform image loader fills. The impression is sent when
 * the view attaches, and clicks go through openBrowser or getClickUrl. A failed image load clears
 * the view through destroyAll, and isLoaded turns true only when a bitmap arrives.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.dynamic.AdlibAdDynamicRequest;
import com.rentanix.adlib.util.HttpUtil;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AdlibImageAdView extends FrameLayout {

    private Context ctx = null;
    private String mediaKey = null;

    private AdlibManagerBasic amb;

    private AdlibAdListener mListener = null;

    /**
     * Set true only in onLoadingComplete with a non-null bitmap. Nothing in this class sets it
     * back to false, not even destroyAll.
     */
    private boolean isLoaded = false;

    ImageView imageView = null;

    /**
     * All three stay null until afterQuery runs. A null impUrl skips the impression on attach, and
     * a null clkUrl makes openBrowser do nothing.
     */
    private String imgUrl = null;
    private String impUrl = null;
    private String clkUrl = null;

    /**
     * Only stored and returned here. This class never applies it to the view.
     */
    private String bgColor = null;

    /**
     * This constructor leaves ctx and amb null, so loadAd does nothing.
     */
    public AdlibImageAdView(Context context) {
        super(context);
    }

    public AdlibImageAdView(Context ctx, String key) {
        super(ctx);
        this.ctx = ctx;
        this.mediaKey = key;
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The manager is created and resumed at once, because the view has no lifecycle calls of
        // its own.
        amb = new AdlibManagerBasic(key);
        amb.onCreate(ctx);
        amb.onResume(ctx);
    }

    /**
     * The listener is read when loadAd builds the request, so it must be set before loadAd to take
     * effect for that load.
     */
    public void setAdListener(AdlibAdListener listener) {
        mListener = listener;
    }

    public void setTestMode(boolean testMode) {
        amb.setAdlibTestMode(testMode);
    }

    public boolean isTestMode() {
        return amb.isAdlibTestMode();
    }

    public String getAdlibKey() {
        return this.mediaKey;
    }


    protected void onAttachedToWindow() {
        try {
            // Sends the impression request on every attach once afterQuery has set impUrl. Nothing
            // is sent before the ad data arrives.
            if (this.impUrl != null) {
                HttpUtil hu = new HttpUtil();
                hu.asyncExecute(this.impUrl, null, HttpUtil.Method.GET);
            }
        } catch (Exception ex) {
        }

        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow() {
        if (amb != null) {
            // Releasing the manager here removes it from the platform.
            amb.onDestroy(ctx);
        }

        super.onDetachedFromWindow();
    }


    public void loadAd() {
        if (ctx == null) return;
        // Without a size, the request asks for 320 x 480.
        AdlibAdDynamicRequest DynamicViewRequest = new AdlibAdDynamicRequest(ctx, amb, 2, 320, 480, false);
        DynamicViewRequest.query(this, mListener);
    }

    /**
     * Same as loadAd() but with the caller's size instead of the 320 x 480 default.
     */
    public void loadAd(int width, int height) {
        if (ctx == null) return;
        AdlibAdDynamicRequest DynamicViewRequest = new AdlibAdDynamicRequest(ctx, amb, 2, width, height, false);
        DynamicViewRequest.query(this, mListener);
    }

    public void openBrowser() {
        if (ctx != null && clkUrl != null) {
            // Builds the same landing URL as getClickUrl, from clkUrl and mediaKey through the
            // platform.
            String url = AdlibAdPlatform.getInstance().getLandingUrl(ctx, clkUrl, mediaKey, 1, 2, 1);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            // NEW_TASK is required because ctx may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            ctx.startActivity(intent);
        }
    }

    public void afterQuery(JSONObject data) {
        try {
            // The keys img, imp and clk are all required. A missing key throws before the image
            // view is added, though earlier fields may already be set.
            this.imgUrl = data.getJSONObject("ad").getString("img");
            this.impUrl = data.getJSONObject("ad").getString("imp");
            this.clkUrl = data.getJSONObject("ad").getString("clk");

            imageView = getImageView();
            // getImageView always returns a new view, so this branch always runs once the three
            // keys have been read.
            if (imageView != null) {
                this.addView(imageView);

                AdlibAdPlatform.getInstance().displayImage(this.imgUrl, imageView, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        LogUtil.getInstance().privateLog(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
                        // A failed load removes the image view and every other child, but it
                        // leaves isLoaded unchanged.
                        failedAD();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        LogUtil.getInstance().privateLog(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
                        // The ad counts as loaded only when a bitmap actually arrived. A null
                        // bitmap tears the view down.
                        if (loadedImage != null) {
                            isLoaded = true;
                        } else {
                            failedAD();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        LogUtil.getInstance().privateLog(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
                    }

                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call creates a new view sized to fill the parent. FIT_XY stretches the image to the
     * full frame, whatever its aspect ratio.
     */
    private ImageView getImageView() {
        ImageView iv = new ImageView(ctx);
        iv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setVisibility(View.VISIBLE);
        return iv;
    }

    public boolean isLoaded() {
        return this.isLoaded;
    }

    private void failedAD() {
        destroyAll();
    }

    /**
     * Cancels any pending image load and releases the view through the platform, then removes all
     * children. Errors from the platform calls are swallowed, so the view is cleared and removed
     * even when they fail.
     */
    public void destroyAll() {

        try {
            if (this.imageView != null) {
                if (this.imageView != null)
                    AdlibAdPlatform.getInstance().cancelDisplayTask(this.imageView);
                AdlibAdPlatform.getInstance().destroyView(this.imageView);
            }
        } catch (Exception e) {

        }
        if (imageView != null) {
            imageView.clearFocus();
            imageView = null;
        }
        removeAllViews();
    }

    public void setBgColor(String bgcolor) {
        this.bgColor = bgcolor;
    }

    public String getBgColor() {
        return this.bgColor;
    }

    /**
     * Unlike openBrowser, this does not check ctx or clkUrl first, so it also runs before
     * afterQuery has set clkUrl.
     */
    public String getClickUrl() {
        return AdlibAdPlatform.getInstance().getLandingUrl(this.ctx, clkUrl, mediaKey, 1, 2, 1);
    }

}
