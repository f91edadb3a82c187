/*
 * Plays the file named by the "path" intent extra in an AipcVideoView, with a pause/resume button
 * and an exit button stacked under it. onCreate builds the layout in code, starts playback and
 * only then attaches the click listener. onClick toggles the view's playing flag or stops its
 * decode loop and closes the activity.
 */
package aip.camera.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renlator.videodetector.R;

public class AipcVideoPlayer extends Activity implements View.OnClickListener{
    private static final String TAG="AipcVideoPlayer";
    Window mWindow;
    ImageButton videoPauseBtn=null;
    ImageButton videoExitBtn=null;
    LinearLayout playerLayout;
    AipcVideoView vv;
    Intent intent=null;
    String path=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWindow=getWindow();
        //ensure the screen is always light
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        intent = getIntent();
        path = intent.getStringExtra("path");

        playerLayout=new LinearLayout(this);
        playerLayout.setOrientation(LinearLayout.VERTICAL);
        // The view is first sized to the whole display; surfaceCreated later resizes its frame
        // buffers to the surface's own size.
        vv=new AipcVideoView(this, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        videoPauseBtn=new ImageButton(this);
        videoExitBtn=new ImageButton(this);
        // A height of 0 with weight 1 makes the video take whatever height the two wrap-content
        // buttons leave free.
        playerLayout.addView(vv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        playerLayout.addView(videoPauseBtn);
        playerLayout.addView(videoExitBtn);
        setContentView(playerLayout);
        // Starts the background decode task at once; decoded frames are only drawn after
        // surfaceCreated has stored the surface holder.
        vv.playVideo(path);
        videoPauseBtn.setOnClickListener(this);
        videoExitBtn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        Log.d(TAG,"into click ===");
        // View does not override equals, so these checks compare identity with the two buttons.
        if(v.equals(videoPauseBtn)){
            if(vv.isPlaying()){
                Log.d(TAG,"pause the video");
                videoPauseBtn.
                setImageResource(R.drawable.m_icon_0302);
                // Clearing the flag only makes the decode loop wait; the file stays open and keeps
                // its position.
                vv.pauseVideo();
            }else{
                vv.replayVideo();
                Log.d(TAG,"replay the video");
            }
        }else if(v.equals(videoExitBtn)){
            // stopVideo only clears the loop's running flag, so finish() does not wait for the
            // background task to release the file, decoder and audio track.
            vv.stopVideo();
            finish();
        }
    }
}
