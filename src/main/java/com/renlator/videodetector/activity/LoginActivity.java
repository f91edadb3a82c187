/*
 * Lists the cameras registered to the stored DDNS account and opens the live video screen for the
 * one tapped. onCreate loads the DDNS record and fills in the default server address. If the
 * record is a host account, it starts a download that reports back through the handler: code 1
 * carries the device list, and code 2 signals an error. A successful result is reordered
 * online-first and copied into cameraList, which backs both the adapter and the row click handler.
 */
package com.renlator.videodetector.activity;

import aip.camera.audio.AipcRecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.database.DDnsDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DDNSInfo;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity{
	private LoginDeviceAdapter adapter = new LoginDeviceAdapter();
    private ListView deviceListView;
    private TextView titleText;
    private DDNSInfo ddns;
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {

            // msg.obj is expected to hold an ArrayList of CameraDevice. The list is cleared first
            // so rows from an earlier download do not remain, and an empty result leaves the list
            // empty with a toast.
            case 1:
                dialog.close();

                cameraList.clear();
                ArrayList<CameraDevice> devices = (ArrayList<CameraDevice>) msg.obj;
                if (devices != null && devices.size() > 0) {
                    initList(devices);
                    cameraList.addAll(devices);
                } else {
                    LayoutInit.toast(LoginActivity.this, R.string.no_data);
                }
                adapter.notifyDataSetChanged();
                break;
            // On failure, the dialog closes and a confirmation dialog shows the download error
            // text.
            case 2:
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.close();
                        LayoutInit init = new LayoutInit();
                        init.setContext(LoginActivity.this).showConfirmDialog(R.string.down_load_error, 0);

                    }
                });

                break;
            }
        }
    };

    /**
     * Adapter positions and row click positions both index this list, so it must only change
     * before notifyDataSetChanged is called.
     */
    private ArrayList<CameraDevice> cameraList = new ArrayList<CameraDevice>();
    private ProgressDialog dialog = new ProgressDialog(this);
    // moves online devices to the front of the list
    private void initList(ArrayList<CameraDevice> devices){
    	int size = devices.size();
    	for(int i=0;i<size;i++){
    		CameraDevice d = devices.get(i);
    		if (d.onlinestatus == 1){
    			devices.remove(d);
    			devices.add(0, d);
    		}
    		
    	}
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.login_device_list);
        titleText = (TextView) findViewById(R.id.titleText);
        DDnsDao dao = new DDnsDao(this);
        ddns = dao.getDDns();
        initDefaultIpAndPort();
        deviceListView = (ListView) findViewById(R.id.deviceListView);
        deviceListView.setAdapter(adapter);
        
        // The download runs only for a host DDNS record. The phone's device id is sent with + "",
        // so a null id is sent as the string "null".
        if (ddns != null && ddns.isHost()) {
            titleText.setText(ddns.userId + "");
            dialog.show();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            DownLoadDeviceFromDDNS d = new DownLoadDeviceFromDDNS(this);
            // 1 and 2 are the message codes for success and failure that the handler switches on.
            d.downLoadDDNS(handler, 1, 2, ddns, deviceId + "");

        }
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CameraDevice d=cameraList.get(position);
                Intent intent = new Intent(LoginActivity.this, SimpleVideoDetectorActivity.class);
                intent.putExtra("device",d);
                startActivity(intent);
			}
        	
        });

	}
	 /**
	  * The resource defaults apply only when no IP is stored. If the port string cannot be parsed
	  * as an integer, the exception is swallowed and the stored port stays.
	  */
	 private void initDefaultIpAndPort(){
	  
		 if(ddns.ip ==null || "".equals(ddns.ip)){
			 ddns.ip = getString(R.string.default_ddns_ip);
			 try{
				 ddns.port = new Integer(getResources().getString(R.string.default_ddns_port));
			 }catch(Exception e){
				 
			 }
		 }
	        
	    }
	@Override
	protected void onResume() {
		AipcRecord.stop();
		((MainActivity) getParent()).setMenuSelected(R.id.loginMenu);
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// When embedded in a parent activity, back is handed to that parent. Otherwise the default
		// behaviour applies.
		Activity parent = getParent();
		if(parent!=null){
			parent.onBackPressed();
		}
		else{
			super.onBackPressed();
		}
	}
	    public void onClick(View v) {
	        switch (v.getId()) {

	        case R.id.backView:
	            onBackPressed();
	            break;
	        }
	    }
	public class LoginDeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads cameraList directly, so the count follows whatever the handler last copied
            // into it.
            return cameraList != null ? cameraList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return cameraList != null ? cameraList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            CameraDevice device = (CameraDevice) getItem(position);
            // The row id is the device's own id, or 0 when there is no item.
            return device != null ? device.getId() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so every field below is set again on each
            // call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.login_device_list_item, null);
            }
            CameraDevice device = (CameraDevice) getItem(position);
            if (device != null) {
                
                TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
                nameText.setText(device.getName());
                // Online devices get green text and others get gray. Both use the same background.
                if(device.onlinestatus == 1)
                {
                		convertView.setBackgroundResource(R.drawable.sx_bg_01);
                		nameText.setTextColor(Color.parseColor("#466835"));
                }
                else{
                	nameText.setTextColor(Color.GRAY);
                	convertView.setBackgroundResource(R.drawable.sx_bg_01);
                }
               
                TextView ipText = (TextView) convertView.findViewById(R.id.ipText);
                ipText.setText(device.getIp() + ":" + device.getPort());
            }

            return convertView;
        }

    }
}
