/*
 * A focusable SurfaceView that registers itself as the callback for its own SurfaceHolder and logs
 * each surface lifecycle event.
 */
package aip.camera.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AipcSetting extends SurfaceView 
implements SurfaceHolder.Callback 
{
	private static final String TAG = "Aipc Config";
	Context aipcContext;
		
	public AipcSetting(Context context) 
	{
		super(context);
		aipcContext = context;
		// Registering here sends this view's surface created, changed and destroyed events to the
		// three methods below.
		getHolder().addCallback(this);
		
		setFocusable(true);
	}
	
	protected void doDraw(Canvas canvas)
	{
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.d(TAG,"Aipc view Surface created!");
			
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{
		Log.d(TAG,"Aipc view Surface changed!");
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Log.d(TAG,"Aipc view Surface destroyed!");
		
	}

	public void playFile(String filePath) 
	{

	}
	
	public void playUrl()
	{

	}
}
