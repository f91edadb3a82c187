/*
 * Remembers one Activity class by its fully qualified name in a private SharedPreferences file and
 * later turns that name back into a Class.
 */
package com.renlator.videodetector.action;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
* 保存某个Activity的类名到SharedPreferences
*/
public class ShareUtilClass {

	Context context;
	SharedPreferences shared;
	public final String CLASS_SHARED="shared_clasz";
	public final String KEY_CLASZ="clasz";

	public ShareUtilClass(Context context) {
		this.context=context;
		shared=context.getSharedPreferences(CLASS_SHARED, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously, so a later getSaveClass call sees the new name.
	 */
	public void SaveClass(Class<? extends Activity> clasz) {
		Editor edit = shared.edit();
		edit.putString(KEY_CLASZ, clasz.getName());
		edit.commit();
	}


	@SuppressWarnings("rawtypes")
	public Class getSaveClass(Class<? extends Activity> defClass){
		String claszName = shared.getString(KEY_CLASZ, null);
		Class clazz=null;
		if (claszName==null) {
			clazz=defClass;
		}else {
			try {
				clazz = Class.forName(claszName);
			} catch (ClassNotFoundException e) {
				clazz=defClass;
			}
		}
		return clazz;
	}
}
