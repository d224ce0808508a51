/*
 * Turns engine key/value notifications into listener codes, loader state changes and mainHandler
 * messages. Each notification is first forwarded, with nulls turned into empty strings, to the
 * loader's optional notifyListener. A "play" value of "ready" marks the loader ready, so a later
 * ready-timeout check stays silent. It then queues message 100 at once and message 200 after 3200
 * ms. Other keys toggle sensors, touch-ad layout and menu buttons; unknown keys are only logged.
 */
package kr.co.dravibex;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.dravibex.util.DravibexLog;

final class TriDNotifyListener implements OnNotifyListener {
    final DravibexViewLoader loader;

    TriDNotifyListener(DravibexViewLoader linear) {
        loader = linear;
    }

    /**
     * 엔진 notify
     * key : notify key
     * value : notify value
     * return value : 항상 0
     */
    @Override
    public final int onNotify(String key, String value) {
        // With nulls replaced, the equals checks below cannot throw, and empty values reach the
        // "value does not exist" branches.
        String newkey = key == null ? "" : key;
        String newvalue = value == null ? "" : value;

        if (loader.notifyListener != null)
            loader.notifyListener.onNotify(newkey, newvalue);

        DravibexLog.debug("key : " + newkey);
        DravibexLog.debug("value : " + newvalue);

        if (newkey.equals("play")) {
            if (newvalue.equals("tap")) {
                // A tap also counts as ready, but unlike "ready" it queues no play or menu
                // messages.
                DravibexViewLoader.markReady(loader);
                if (loader.contentsView != null)
                    loader.contentsView.notify("sound", loader.soundOff ? "off" : "on");
            } else if (newvalue.equals("ready")) {
                DravibexViewLoader.markReady(loader);
                if (loader.listener != null)
                    loader.listener.onTrigger(100, "2");
                // Message 100 runs the play step; message 200 sets up the menu buttons 3200 ms
                // later.
                loader.mainHandler.sendEmptyMessage(100);
                loader.mainHandler.sendEmptyMessageDelayed(200, 3200);
                DravibexLog.info("ready");
            } else if (newvalue.equals("end")) {
                if (loader.listener != null)
                    loader.listener.onTrigger(100, "4");
                DravibexLog.info("end");
            } else if (newvalue.equals("getDataPath")) {
                loader.contentsView.notify("getData", loader.dataPath);
            } else if (newvalue.equals("showButton")) {
                // Once menuConfigured is set, this call and the delayed message 200 do nothing.
                DravibexViewLoader.updateMenuButtons(loader);
            }
        } else if (newkey.equals("actn")) {
            if (newvalue.equals("")) {
                DravibexLog.error("value does not exist");
            } else if (newvalue.equals("close")) {
                if (loader.listener != null)
                    loader.listener.onTrigger(300, "0");
            } else {
                if (loader.listener != null)
                    loader.listener.onTrigger(200, newvalue);
            }
        } else if (newkey.equals("expend")) {
            if (newvalue.equals("")) {
                DravibexLog.error("value does not exist");
            } else if (newvalue.equals("start")) {
                if (loader.listener != null)
                    loader.listener.onTrigger(100, "10");
            } else if (newvalue.equals("complete")) {
                if (loader.listener != null)
                    loader.listener.onTrigger(100, "11");
            }
        } else if (newkey.equals("layout")) {
            if (!newvalue.equals("")) {
                // Expects four comma-separated numbers. For example, "0,1.5,0,0" turns on touch-ad
                // mode with those values and sets menuScale to 1.5; any other field count is
                // ignored.
                String v[] = newvalue.split(",");
                if (v.length == 4) {
                    loader.contentsView.setTouchAdMode(true, Float.valueOf(v[0]), Float.valueOf(v[1]), Float.valueOf(v[2]), Float.valueOf(v[3]));
                    loader.menuScale = Float.valueOf(v[1]);
                }
            }
        } else if (newkey.equals("point")) {
            // pointer notifications are ignored
        } else if (newkey.equals("gyro")) {
            if (newvalue.equals("")) {
                DravibexLog.error("value does not exist");
            } else if (newvalue.equals("on")) {
                // gyro and mic only report on or off to the listener; no sensor is started for
                // them here.
                if (loader.listener != null)
                    loader.listener.onTrigger(500, "1");
            } else if (newvalue.equals("off")) {
                if (loader.listener != null)
                    loader.listener.onTrigger(500, "2");
            }
        } else if (newkey.equals("mic")) {
            if (newvalue.equals("")) {
                DravibexLog.error("value does not exist");
            } else if (newvalue.equals("on")) {
                if (loader.listener != null)
                    loader.listener.onTrigger(500, "3");
            } else if (newvalue.equals("off")) {
                if (loader.listener != null)
                    loader.listener.onTrigger(500, "4");
            }
        } else if (newkey.equals("vr")) {
            if (newvalue.equals("")) {
                DravibexLog.error("value does not exist");
            } else if (newvalue.equals("on")) {
                // Replaces any held angle sensor with a ROTATION_VECTOR one; "off" unregisters it.
                DravibexViewLoader.startAngleSensor(loader, "ROTATION_VECTOR");
                if (loader.listener != null)
                    loader.listener.onTrigger(500, "5");
            } else if (newvalue.equals("off")) {
                loader.unregisterSensor();
                if (loader.listener != null)
                    loader.listener.onTrigger(500, "6");
            }
        } else {
            DravibexLog.error("Unknown key : " + newkey + " (value : " + newvalue + ")");
        }

        return 0;
    }
}
