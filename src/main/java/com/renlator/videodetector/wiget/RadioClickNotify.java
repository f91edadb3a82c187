/*
 * Receives a clicked view and the position its owner assigned to it.
 */
package com.renlator.videodetector.wiget;

import android.view.View;

public interface RadioClickNotify {

	void clickNotify(View v,int position);
}
