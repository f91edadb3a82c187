/*
 * Builds a four-slot camera grid, shows it as a translucent, non-focusable panel sized and placed
 * over an anchor view, and turns clicks into Handler messages. The constructor looks up the view,
 * name, edit, delete and video views of each slot by id. It shows video views only for slots below
 * the configured camera count and gives each slot's view, edit and delete views a listener. Each
 * click posts a Message whose what is the action code (1 view, 2 delete, 3 edit), whose arg1 is
 * the slot and whose obj is the camera's device. resetSize re-applies the camera count after the
 * configuration changes, and removeLayout takes the panel off the window.
 */
package aip.camera.multi;

import aip.camera.setting.AipcConfig;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.info.CameraDevice;

public class AipcMultiVideoLayout{
	//-----------------------------------------------------------------------------
	private static final String TAG = "AipcCamsLayout";
	Context mContext = null;
	/**
	 * Fetched lazily by setAnchor or removeLayout, whichever runs first.
	 */
	WindowManager mWM = null;
	
	LinearLayout layout = null;
	private TextView[] camViewList = null;
	private TextView [] camNameList = null;
	/**
	 * Stays -1 until the constructor reads the configured count.
	 */
	private int mCamsCount = -1;
	private View [] editViews = null;
	private View [] deleteViews = null;
	private View [] videoViews = null;
	
	/**
	 * Read at click time, so a handler set after construction still receives clicks; while it is
	 * null, clicks are dropped.
	 */
	private Handler handler = null;
	//-----------------------------------------------------------------------------\
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	//-----------------------------------------------------------------------------\
	/**
	 * Show the views of the configured cameras and hide the rest
	 */
	public void resetSize(){
		// For example, a count of 2 shows slots 0 and 1 and hides 2 and 3; any count of 4 or more
		// shows all four. INVISIBLE keeps each hidden slot's space, so the grid does not reflow,
		// and the name views are left as they are.
		mCamsCount = AipcConfig.getCamCount();
		
		for(int i = 0; i < 4; i++)
		{
			if(i < mCamsCount)
			{
				videoViews[i].setVisibility(View.VISIBLE);
				camViewList[i].setVisibility(View.VISIBLE);
			}
			else
			{
				camViewList[i].setVisibility(View.INVISIBLE);				
				videoViews[i].setVisibility(View.INVISIBLE);
			}
			
		}
		
	}
	
	/**
	 * Copies the anchor's on-screen position and size into panel layout params and adds the panel
	 * to the window manager; an anchor that has not been laid out yet gives a zero-sized panel.
	 */
	private void setAnchor(View anchor, View view) {		
		 if (mWM == null)
			 mWM = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);  
		 int []anchorpos = new int[2];
		 anchor.getLocationOnScreen(anchorpos);
		 WindowManager.LayoutParams p = new WindowManager.LayoutParams();
	     p.gravity = Gravity.TOP; 
	     p.width = WindowManager.LayoutParams.FILL_PARENT;  
	     p.height = WindowManager.LayoutParams.WRAP_CONTENT;  
	     p.x = anchorpos[0];  
	     p.y = anchorpos[1];
	     // These overwrite the FILL_PARENT and WRAP_CONTENT values set above, so the panel matches
	     // the anchor exactly.
	     p.width = anchor.getWidth();  
	     p.height = anchor.getHeight();  
	     p.format = PixelFormat.TRANSLUCENT;  
	     p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
	     p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
	     p.token = null; 
	     // A failing addView is swallowed, and the view is still made visible below.
	     try {
	    	 mWM.addView(view, p);
		} catch (Exception e) {
		}
	     view.setVisibility(View.VISIBLE);
	}

	
	public AipcMultiVideoLayout(Context context, View anchor) {
		mContext = context;
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		
		layout = (LinearLayout)View.inflate(mContext, R.layout.aipc_cams_layout, null); 
		
		// The panel is added before the child lookups, which only need the inflated layout, not
		// the window.
		setAnchor(anchor, layout);				
		
		// Get all the TextView indexes which use to show the multi-view
		camViewList = new TextView[4];
		camViewList[0] = (TextView)layout.findViewById(R.id.aipc_multi_cam_view_1);
		camViewList[1] = (TextView)layout.findViewById(R.id.aipc_multi_cam_view_2);
		camViewList[2] = (TextView)layout.findViewById(R.id.aipc_multi_cam_view_3);
		camViewList[3] = (TextView)layout.findViewById(R.id.aipc_multi_cam_view_4);
		
		camNameList = new TextView[4];
		camNameList[0] = (TextView)layout.findViewById(R.id.aipc_multi_cam_name_1);
		camNameList[1] = (TextView)layout.findViewById(R.id.aipc_multi_cam_name_2);
		camNameList[2] = (TextView)layout.findViewById(R.id.aipc_multi_cam_name_3);
		camNameList[3] = (TextView)layout.findViewById(R.id.aipc_multi_cam_name_4);
		
		// Get the edit, delete and video views of each camera
		int i = 0;
		editViews = new View[4];
		editViews[0] = layout.findViewById(R.id.setting1);
		editViews[1] = layout.findViewById(R.id.setting2);
		editViews[2] = layout.findViewById(R.id.setting3);
		editViews[3] = layout.findViewById(R.id.setting4);
		
		deleteViews = new View[4];
		deleteViews[0] = layout.findViewById(R.id.delete1);
		deleteViews[1] = layout.findViewById(R.id.delete2);
		deleteViews[2] = layout.findViewById(R.id.delete3);
		deleteViews[3] = layout.findViewById(R.id.delete4);
		
		videoViews = new View[4];
		videoViews[0] = layout.findViewById(R.id.videoView1);
		videoViews[1] = layout.findViewById(R.id.videoView2);
		videoViews[2] = layout.findViewById(R.id.videoView3);
		videoViews[3] = layout.findViewById(R.id.videoView4);
		
		mCamsCount = AipcConfig.getCamCount(); 
	
		// Every video view is hidden first, so the loop below only has to show the configured
		// ones.
		for(int j = 0; j < 4; j++)
			videoViews[j].setVisibility(View.INVISIBLE);
		
		// Bind click handlers (1: view, 3: edit, 2: delete) for all four slots; show the configured cameras
		for(i = 0; i < 4; i++){
			camViewList[i].setOnClickListener(new OnViewItemClick(i, 1));
			editViews[i].setOnClickListener(new OnViewItemClick(i, 3));
			deleteViews[i].setOnClickListener(new OnViewItemClick(i, 2));
			if(i < mCamsCount)
				videoViews[i].setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * id must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public TextView getCamVideoView(int id)
	{
		return camViewList[id];
	}
	
	public TextView getCamNameView(int id)
	{
		return camNameList[id];
	}
	
	
	/**
	 * Because the panel is set to GONE after removal, a second call skips removeView and does not
	 * ask the window manager to remove a view it no longer holds.
	 */
	public void removeLayout() {
		if(mWM == null)
			mWM = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);  
		
		// Only a shown overlay was added to the window manager; it is hidden after the check.
		if (layout != null && layout.getVisibility() == View.VISIBLE)
		{
			mWM.removeView(layout);
		}
		layout.setVisibility(View.GONE);
	}
	
	//-----------------------------------------------------------------------------\
	public class OnViewItemClick implements View.OnClickListener{
		private int position;
		private int type;
		public OnViewItemClick(int position, int type){
			this.position = position;
			this.type = type;
		}
		public void onClick(View v) {			
			if(handler!=null){	
				Message msg=new Message();			
				msg.what = type;
				msg.arg1=position;
				// When no info comes back for the slot, obj stays null and the receiver gets only
				// the slot in arg1.
				AipcConfig.Info camInfo = AipcConfig.getCamInfo(position);
				if(camInfo != null)
					msg.obj = camInfo.device;
				handler.sendMessage(msg);
				
			}
		}
	}
	
	//-----------------------------------------------------------------------------\
	public interface OnVideoItemClickListener{
		void onVideoClick(CameraDevice device, int position);
		void onItemEditClick(CameraDevice device, int position);
		void onItemDeletClick(CameraDevice device, int position);
	}

}
