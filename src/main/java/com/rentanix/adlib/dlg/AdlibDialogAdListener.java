/*
 * Callback pair for a dialog's two buttons, one method per side.
 */
package com.rentanix.adlib.dlg;

/**
 * AdlibDialogAd 의 왼쪽 / 오른쪽 버튼 클릭을 받는 리스너. The dialog is already dismissed when
 * either is called.
 */
public interface AdlibDialogAdListener {

	public void onLeftClicked();

	public void onRightClicked();
}
