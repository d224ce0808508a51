/*
 * Turns a parsed native video ad into a full-screen black interstitial. checkValidation must
 * succeed first, because it stores the parsed banner that show, the click listener and the layout
 * code all read. show builds a centred video player with a header row (icon, title, subtitle)
 * above it and body text below it, then fits the player to a 1.78:1 box inside this view. A click
 * opens a full-screen video activity while the inline video is playing; otherwise it hands the
 * click to the banner manager. The resume, pause, destroy and detach callbacks drive the same
 * player, and releasePlayer frees it and removes every child view.
 */
package com.rentanix.adlib.platform.interstitial.match;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rentanix.adlib.AdlibIntersMatchParent;
import com.rentanix.adlib.AdlibVideoPlayer;
import com.rentanix.adlib.nativead.NativeAdParser;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.view.VideoPlayer;
import com.rentanix.adlib.platform.AdlibBannerManager;
import com.rentanix.adlib.util.HttpRequester;
import com.rentanix.adlib.util.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AdlibIntersMatchParentNativeVideo extends AdlibIntersMatchParent{

	/**
	 * Static, so every instance shares the ids handed out on pre-17 devices; starting at 1 keeps
	 * ids positive.
	 */
	private static final AtomicInteger viewIdCounter = new AtomicInteger(1);


    private String adId = null;
    /**
     * Set by checkValidation and cleared by onDestroy; show and the click listener do nothing
     * useful while it is null.
     */
    private AdlibNativeBannerV nativeBanner = null;
    /**
     * Created by show and set back to null by releasePlayer, so every callback that touches it
     * checks for null first.
     */
    VideoPlayer videoPlayer = null;

    public AdlibIntersMatchParentNativeVideo(Context context, String adId){
        super(context);
        this.adId = adId;
        this.setBackgroundColor(Color.BLACK);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
		// Clicks before a banner is parsed, or after onDestroy, are ignored because nativeBanner
		// is null then.
		this.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				
				if(nativeBanner!=null){
                    boolean isPlaying = false;
                    // Only a banner of type 1 whose media player is actually playing counts as
                    // playing; every other case goes to handleClick instead.
                    if(nativeBanner.bannerType == 1 && videoPlayer != null && videoPlayer.mediaPlayer!=null){
                        isPlaying = videoPlayer.mediaPlayer.isPlaying();
                    }
                    if(isPlaying==true){
                        try{
                            Intent videoIntent = new Intent(getContext(), AdlibVideoPlayer.class);
                            Bundle data = new Bundle();
                            data.putString("xid", nativeBanner.xid);
                            // The title field carries the play URL; when it is null or empty the
                            // description is used instead, and video_length is sent only with a
                            // title URL.
                            String play_url = nativeBanner.title;
                            if( play_url == null || play_url.equals("") ){
                                play_url = nativeBanner.description;
                            } else{
                                data.putInt( "video_length", nativeBanner.itemIndex );
                            }
                            data.putString( "play_url", play_url);
                            data.putString( "clk_url", nativeBanner.clkUrl);
                            data.putString( "v_report_url", nativeBanner.imageUrl);
                            data.putString( "v_replay_url", nativeBanner.clickUrl);
                            data.putString( "mediaKey", nativeBanner.mediaKey );
                            data.putString("btnText", nativeBanner.buttonText);
                            data.putInt("inventory", 4);
                            videoIntent.putExtras(data);
                            // The activity is started first, then the landing URL is requested
                            // with a GET whose response is not read.
                            getContext().startActivity(videoIntent);

                            String tmpUrl = nativeBanner.landingUrl;
                            if (tmpUrl == null) {
                                // A null landing URL only skips the request; the activity has
                                // already been started.
                                return;
                            }
                            HttpRequester httpReq = new HttpRequester();
                            httpReq.request(tmpUrl, null, HttpRequester.Method.GET);

                        }catch(Exception e){
                            // Any failure while building or starting the intent is only logged, so
                            // that click has no further effect.
                            LogUtil.getInstance().error(AdlibIntersMatchParentNativeVideo.this.getClass(), "Expand Video : Error - "+e);
                        }
                    } else {
                        // Hands the click URL and media key to the shared banner manager, which
                        // performs the non-video click.
                        AdlibBannerManager.getInstance().handleClick(getContext(), nativeBanner.clkUrl, nativeBanner.mediaKey, 2, 2, 2);
                    }
				}
			}
		});
    }

    /**
     * The player is resumed before the parent's own resume handling runs.
     */
    @Override
    public void onResume() {
        if(videoPlayer != null){
            videoPlayer.play();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if(videoPlayer != null){
            videoPlayer.pause();
        }

        super.onPause();
    }


    /**
     * Also drops the inherited handler, so a later show with no banner sends no -1 message.
     */
    @Override
    public void onDestroy() {
        releasePlayer();

        nativeBanner = null;
        handler = null;
        super.onDestroy();
    }

    /**
     * Leaving the window frees the player even when onDestroy is never called; re-attaching does
     * not rebuild it, only show does.
     */
    @Override
    protected void onDetachedFromWindow() {
        releasePlayer();
        super.onDetachedFromWindow();
    }

    /**
     * Pause comes before release, and the field is nulled so the layout and configuration
     * callbacks skip the freed player. Removing all children lets show rebuild the layout from
     * scratch, and repeated calls are harmless.
     */
    private void releasePlayer(){
        if(videoPlayer != null){
            videoPlayer.pause();
            videoPlayer.release();
            videoPlayer = null;
        }

        removeAllViews();
    }

    @Override
    public boolean checkValidation(Object obj){
        try{
            JSONObject json = (JSONObject) obj;
            NativeAdParser parser = NativeAdParser.getInstance();
            nativeBanner = (AdlibNativeBannerV)parser.parse(json);
        }catch(Exception e){
            return false;
        }

        if(nativeBanner == null){
            return false;
        }

        return true;
    }

    @Override
	public void show(){
		// Without a parsed banner, show reports -1 through the inherited handler, when one exists,
		// and builds nothing.
		if(nativeBanner==null){
            if(handler!=null) handler.sendEmptyMessage(-1);
			return;	
		}

        // Clears any earlier player and views, so calling show twice does not stack two layouts.
        stop();

        // 10dp in pixels, used for all margins and padding; at density 2.0 this is 20px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int id;
        // The player needs an id because the header row and the body text are placed ABOVE and
        // BELOW it by id.
        if (Build.VERSION.SDK_INT >= 17) {
            id = View.generateViewId();
        } else {
            // Compare-and-set loop: if another thread changes the counter between get and
            // compareAndSet, it retries. It returns the old value, so a counter of 5 yields id 5
            // and leaves 6.
            for (; ; ) {
                final int result = viewIdCounter.get();
                // Fallback for older APIs: hand out IDs atomically in the range 1..0x00FFFFFF.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (viewIdCounter.compareAndSet(result, newValue)) {
                    id = result;
                    break;
                }
            }
        }

        // The height starts at 0; the layout listener below sets the real width and height once
        // this view has a size.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        videoPlayer = new VideoPlayer(getContext(), null);
        videoPlayer.setLayoutParams(p);
        videoPlayer.setId(id);
        addView(videoPlayer);

        // The header row sits directly above the player, with 10dp side and bottom margins.
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p1.addRule(RelativeLayout.ABOVE, id);
        p1.leftMargin = margin;
        p1.rightMargin = margin;
        p1.bottomMargin = margin;
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(p1);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        addView(ll);

        //Icon LinearLayout
        ImageView iconImage = new ImageView(getContext());
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams icon_param = new LinearLayout.LayoutParams(iconSize, iconSize);
        icon_param.rightMargin = margin;
        iconImage.setLayoutParams(icon_param);
        // The icon takes no space until its image finishes loading, so a failed load leaves no gap
        // in the row.
        iconImage.setVisibility(View.GONE);
        iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AdlibBannerManager.getInstance().loadImage(nativeBanner.iconUrl, iconImage, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
                iconImage.setVisibility(View.VISIBLE);
            }
        });
        ll.addView(iconImage);

        LinearLayout verticalLl = new LinearLayout(getContext());
        verticalLl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        verticalLl.setOrientation(LinearLayout.VERTICAL);
        ll.addView(verticalLl);

        TextView titleText = new TextView(getContext());
        titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setText(nativeBanner.headline);
        verticalLl.addView(titleText);

        TextView descText = new TextView(getContext());
        descText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        descText.setTextColor(Color.LTGRAY);
        descText.setMaxLines(1);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // The subtitle is cut to a single line ending in an ellipsis; the body below allows three
        // lines.
        descText.setEllipsize(TextUtils.TruncateAt.END);
        descText.setText(nativeBanner.subtitle);
        verticalLl.addView(descText);

        TextView bodyText = new TextView(getContext());

        // The body text is placed below the player and padded by 10dp on every side.
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p2.addRule(RelativeLayout.BELOW, id);
        bodyText.setLayoutParams(p2);
        bodyText.setTextColor(Color.LTGRAY);
        bodyText.setMaxLines(3);
        bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        bodyText.setEllipsize(TextUtils.TruncateAt.END);
        bodyText.setPadding(margin, margin, margin, margin);
        bodyText.setText(nativeBanner.bodyText);
        addView(bodyText);


        // Sizing waits for the first global layout, because getWidth and getHeight are 0 before
        // this view has been measured.
        videoPlayer.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        if (videoPlayer != null) {
                            int width = getWidth();
                            int height = getHeight();

                            if(width > 0 && height > 0) {
                                int w = width;
                                // Fits a 1.78:1 box: for width 1080 and height 1920, h = 606,
                                // which fits. For width 2400 and height 1080, h = 1348 is too
                                // tall, so w = (int)(1080*1.78) = 1922 and h = 1080.
                                int h = (int) (width / 1.78f);
                                if (h > height) {
                                    w = (int) (height * 1.78f);
                                    h = height;
                                }

                                if (w > 0 && h > 0) {
                                    ViewGroup.LayoutParams p = videoPlayer.getLayoutParams();
                                    p.width = w;
                                    p.height = h;
                                    videoPlayer.setLayoutParams(p);
                                }
                            }
                        }

                        // The listener removes itself after one run; later size changes are
                        // handled by onConfigurationChanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            // Devices below API 16 only have the older, deprecated name for this
                            // removal call.
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });


        // Data is attached and playback started only after the views and the sizing listener are
        // in place.
        videoPlayer.setData(nativeBanner);
        videoPlayer.setInterstitial(true);
        videoPlayer.play();

	}

    @Override
    public void stop(){
        releasePlayer();
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoPlayer != null) {
                    int width = getWidth();
                    int height = getHeight();

                    if(width > 0 && height > 0) {
                        int w = width;
                        int h = (int) (width / 1.78f);
                        if (h > height) {
                            w = (int) (height * 1.78f);
                            h = height;
                        }

                        if (w > 0 && h > 0) {
                            ViewGroup.LayoutParams p = videoPlayer.getLayoutParams();
                            p.width = w;
                            p.height = h;
                            videoPlayer.setLayoutParams(p);
                        }
                    }
                }
            }
        }, 300);
        super.onConfigurationChanged(newConfig);
    }

}
