/*
 * TimerTask run once on the Timer's background thread. It reports (100, "7") when the loader is
 * still not ready and a listener is set, and logs only in that same listener case.
 */
package kr.co.dravibex;

import com.rentanix.adlib.dravibex.util.DravibexLog;

import java.util.TimerTask;

final class ReadyTimeoutTask extends TimerTask {
    final DravibexViewLoader loader;

    ReadyTimeoutTask(DravibexViewLoader view) {
        loader = view;
    }

    @Override
    public final void run() {
        if (loader.listener != null) {
            if (!loader.readyState) {
                if (loader.listener != null) {
                    loader.listener.onTrigger(100, "7");
                }
            }
            DravibexLog.info("readyState : " + String.valueOf(loader.readyState));
        }
    }
}
