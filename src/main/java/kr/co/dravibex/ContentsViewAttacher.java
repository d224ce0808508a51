/*
 * Adds the loader's contents view, then its menu, to its layout on the UI thread; on failure it
 * reports (100, "7") and logs, but only while a listener is set.
 */
package kr.co.dravibex;

import com.rentanix.adlib.dravibex.util.DravibexLog;

final class ContentsViewAttacher implements Runnable {
    final DravibexViewLoader loader;

    ContentsViewAttacher(DravibexViewLoader view) {
        loader =view;
    }

    @Override
    public final void run() {
        try {

            // Both views share layoutParams, which startPlayback chose before posting this task.
            loader.layout.addView(loader.contentsView, loader.layoutParams);

            loader.layout.addView(loader.menu, loader.layoutParams);
        } catch (Exception e) {
            if (loader.listener != null) {
                loader.listener.onTrigger(100, "7");

                DravibexLog.error("Exception : " + e.toString());
            }
        }
    }
}
