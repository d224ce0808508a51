/*
 * Runs its loader's dravibex request on whatever thread executes it, and turns any thrown
 * exception into the loader's internal-error failure, code 900.
 */
package com.rentanix.adlib.platform.dravibex;

import com.rentanix.adlib.util.LogUtil;

/**
 * Dravibex Ad 요청을 수행하는 Runnable.
 */
public final class DravibexLoadTask implements Runnable {

	final DravibexAdLoader2 loader;

	public DravibexLoadTask(DravibexAdLoader2 adLoader) {
		loader = adLoader;
	}

	@Override
	public final void run() {
		try {
			loader.adRequester.loadAd(2);
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(loader.getClass(), e);
			loader.notifyError(900);
		}
	}
}
