/*
 * One-method callback interface; callers invoke notifyDataSetChanged on implementers.
 */
package com.renlator.videodetector.action;

public interface AdapterNotify {

	void notifyDataSetChanged();
}
