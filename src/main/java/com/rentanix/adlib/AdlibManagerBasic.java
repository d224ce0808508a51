/*
 * Lightweight manager that only loads the media configuration for its key and tracks the current
 * context and view handler; its schedule hooks do nothing. init starts the config load with a
 * local handler, which retries on DID_RETRY and forwards other replies to the optional outside
 * handler. onDestroy clears the context and handler and removes the manager from the platform.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.HttpUtil;
import com.rentanix.adlib.util.LogUtil;

public class AdlibManagerBasic extends AdlibManagerCore {

    /**
     * Optional receiver of config results; it is null with the one-argument constructor, in which
     * case every reply except a retry is dropped.
     */
    private Handler mediaConfigHandler;

    public AdlibManagerBasic(String key) {
        this.mAdlibKey = key;
    }

    public AdlibManagerBasic(String key, Handler mediaConfigHandler) {
        this.mAdlibKey = key;
        this.mediaConfigHandler = mediaConfigHandler;
    }

    @Override
    public void setAdlibKey(String key) {
        this.mAdlibKey = key;
    }

    @Override
    protected void init(Context ctx) {
        // DID_RETRY reloads the media config and sends the reply straight to the outside handler.
        // Every other message is passed on.
        Handler handler = new Handler() {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case HttpUtil.DID_RETRY:
                        // A further retry from this reload reaches the outside handler directly
                        // and is not reloaded again here.
                        AdlibAdPlatform.getInstance().loadMediaConfig(ctx, mAdlibKey, AdlibManagerBasic.this, mediaConfigHandler);
                        break;
                    default:
                        // 그 외 메시지는 mediaConfigHandler로 전달
                        if (mediaConfigHandler != null) mediaConfigHandler.sendMessage(Message.obtain(message));
                        break;
                }
            }
        };
        AdlibAdPlatform.getInstance().loadMediaConfig(ctx, mAdlibKey, this, handler);
    }

    @Override
    public void onPause(Context ctx) {
        synchronized (this) {
        }
    }


    @Override
    public void onResume(Context ctx) {
        synchronized (this) {

            try {
                myctx = ctx;
            } catch (Exception e) {
                LogUtil.getInstance().printError(getClass(), e);
            }
        }
    }

    @Override
    public void onResume(Context ctx, Handler h) {
        synchronized (this) {
            try {
                // These inherited fields are updated under the manager's lock, the same lock
                // onDestroy takes to clear them.
                rbViewHandler = h;
                myctx = ctx;
            } catch (Exception e) {
                LogUtil.getInstance().printError(getClass(), e);
            }
        }
    }

    @Override
    public void onDestroy(Context ctx) {
        synchronized (this) {
            try {

                myctx = null;
                // Clearing the field also stops the init handler from forwarding late replies,
                // because it reads the field when each message arrives.
                mediaConfigHandler = null;
                AdlibAdPlatform.getInstance().removeManager(this);
            } catch (Exception e) {
                LogUtil.getInstance().printError(getClass(), e);
            }
        }
    }

    @Override
    protected void checkCurrentSchedule() {
    }

    @Override
    protected void startSchedule() {
    }

    @Override
    protected void checkCurrentDynamicSchedule() {
    }
}
