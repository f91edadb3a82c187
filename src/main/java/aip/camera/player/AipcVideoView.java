/*
 * Plays a file of framed packets on a SurfaceView. A background AsyncTask scans for a four-byte
 * magic, reads the packet header, decodes video packets into an RGB565 byte array and draws it on
 * the surface. It turns audio packets into PCM for an 8 kHz mono 16-bit AudioTrack. The UI thread
 * steers the loop only through the running and playing flags. The frame array, its wrapping buffer
 * and the bitmap are rebuilt together by init or initView, so they always share one width and
 * height.
 */
package aip.camera.player;

import aip.camera.codec.AipcAudioJni;
import aip.camera.codec.H264CodecJni;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AipcVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "AipcVideoView";
    public Bitmap bit;
    Context mContext;
    Window mWindow;
    SurfaceHolder mSurfaceHolder;
    /**
     * Frame size in pixels, passed to the decoder with every video packet.
     */
    int width=0;
    int height=0;
    Bitmap VideoBit;
    ByteBuffer buffer;
    /**
     * The decode loop runs while this is true; clearing it ends playback and frees the task's
     * resources.
     */
    boolean running=false;
    /**
     * When false, the decode loop waits instead of reading the next packet.
     */
    boolean playing=false;
    /**
     * RGB565 frame at 2 bytes per pixel; buffer wraps this same array, so what the decoder writes
     * here is what gets drawn.
     */
    byte[] mPixel=null;
    int mTrans=0xF0F0F0F;
    PlayMediaTask playTask=null;
    String pathFileName;

    /**
     * This constructor and the next do not allocate frame buffers; onSizeChanged or surfaceCreated
     * does.
     */
    public AipcVideoView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        mContext = context;
        getHolder().addCallback(this);
    }
    
    public AipcVideoView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        getHolder().addCallback(this);
    }

    /**
     * Sizes the frame buffers at once; surfaceCreated sizes them again to the surface.
     */
    public AipcVideoView(Context context, int width, int height) {
        super(context);
        mContext = context;
        getHolder().addCallback(this);
        init(width, height);
    }

    /**
     * copyPixelsFromBuffer starts reading at the buffer's position and moves it forward, so the
     * rewind is needed. Without it, the second frame would start at the end of the array and fail.
     */
    protected void doDraw(Canvas canvas) {
        // Copy the decoded frame into the bitmap and draw it
        buffer.rewind();
        // At 320x240 the bitmap needs 320*240*2 = 153,600 bytes, exactly the length init gives
        // mPixel.
        VideoBit.copyPixelsFromBuffer(buffer);
        canvas.drawBitmap(VideoBit, 0, 0, null);
    }

    /**
     * The new arrays start zeroed, so the picture stays black until the next decoded frame
     * arrives.
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        // Reallocate the frame buffers for the new size
        init(w, h);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns the same bitmap the draw path fills, so its pixels change as new frames are drawn.
     */
    public Bitmap camera(){
        synchronized(VideoBit){
            bit=VideoBit;
            return bit;
        }
    }

    /**
     * mContext must be an Activity, or the cast below throws ClassCastException.
     */
    private void init(int width, int height) {
        setFocusable(true);
        this.width=width;
        this.height=height;
        mPixel = new byte[width * height * 2];
        buffer = ByteBuffer.wrap(mPixel);
        VideoBit = Bitmap.createBitmap(width, height,Config.RGB_565);

        for(int i = 0; i < mPixel.length; i++) mPixel[i] = 0;
        
        mWindow = ((Activity) mContext).getWindow();
        //ensure the screen is always light
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Both flags are set before the task starts so its loop does not exit or wait on its first
     * check; each call starts a new task.
     */
    public void playVideo(String path){
        pathFileName=path;
        running=true;
        playing=true;
        startPlayMediaTask();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Guards the case where no size has been set yet and the frame objects do not exist.
        if ((VideoBit != null) && (buffer!=null)) {
            buffer.rewind();
            VideoBit.copyPixelsFromBuffer(buffer);
            canvas.drawBitmap(VideoBit, 0, 0, null);
        }
    }

    /**
     * Clears playing; the decode loop then waits before the next packet.
     */
    public void pauseVideo(){
        Log.d(TAG,"into pause video");
        playing=false;
    }
    
    /**
     * The loop sees this at its next check, then cancels its own task, which closes the file and
     * releases the audio track and decoder.
     */
    public void stopVideo(){
        running=false;
    }
    
    public void replayVideo(){
        Log.d(TAG,"into replay video");
        playing=true;
    }
    
    public boolean isPlaying(){
        return playing;
    }
    
    /**
     * Uses the surface's actual size, replacing any size given to the constructor.
     */
    private void initView(){
        width=getWidth();
        height=getHeight();
        mPixel = new byte[width * height * 2];
        buffer = ByteBuffer.wrap(mPixel);
        VideoBit = Bitmap.createBitmap(width, height,Config.RGB_565);
        for(int i = 0; i < mPixel.length; i++) mPixel[i] = 0;
    }
    
    /**
     * An interruption is only logged; the caller's loop simply checks its flags again.
     */
    private void sleep(int time) {
        try{
            Thread.sleep(time);
        }catch(Exception e){
            Log.d(TAG,"thread sleep exception:"+e.toString());
        }
    }
    
    private class PlayMediaTask extends AsyncTask<Void, Void, Void>{

        //file field
        DataInputStream fileIS = null;

        //media field
        int nalSize=0;
        /**
         * onPreExecute replaces this with a 40 KB array, and that length caps the accepted packet
         * size.
         */
        byte[] nalBuf=new byte[80*1024];
        byte[] sockBuf=new byte[4096];
        int decodeSize=0;

        int threadId = 0;
        H264CodecJni codecJni = null;

        /*****************
         * onPreExecute()
         * opens the input file and initialises the audio output
         *****************/
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. If the file is missing, running is
            // cleared so the loop body never runs, and the audio track is not created.
            threadId=0;
            nalBuf=new byte[40*1024];
            sockBuf=new byte[4096];
            try {
                //file init
                fileIS=new DataInputStream(new FileInputStream(pathFileName));
            }catch(FileNotFoundException e){
                running=false;
                return;
            }
            //audio init
            initAudio();
            Log.d(TAG,"Dana, into PlayMediaTask onPreExecute");
        }

        
        int m_out_buf_size;
        AudioTrack m_out_trk;
        private AipcAudioJni playTrackJni;
        public short[] audio_pcm;
        byte[] audio_buffer;
        private void initAudio(){
            // Smallest buffer AudioTrack accepts for 8000 Hz mono 16-bit PCM; the track is created
            // with exactly that size.
            m_out_buf_size = AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 
                    8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                    AudioFormat.ENCODING_PCM_16BIT, 
                    m_out_buf_size, 
                    AudioTrack.MODE_STREAM
                    );
            // allocate audio buf
            audio_buffer = new byte[4*1024];  
            playTrackJni=new AipcAudioJni();
            // AdpcmTopcm2 writes into this 1024-short array.
            audio_pcm=new short[1*1024];
        }

        /*****************
         * doInBackground() 
         * reads packets from the file, decodes and draws the video
         * frames and plays the audio frames
         ******************/
        @Override
        protected Void doInBackground(Void... params) {
            int readLen=0;
            codecJni=new H264CodecJni();
            // Native methods are bound when first called, so loading the library before
            // InitDecoder is enough even though the object was created first.
            System.loadLibrary("h264codec");
            codecJni.InitDecoder(threadId);
            Log.d(TAG,"Dana, into stream background thread!!");

            while(!Thread.currentThread().isAlive()){
                return null;
            }

            // The end of the file (EOFException from readUnsignedByte, readInt or readByte) ends
            // playback. Any other IOException lands below and the header scan restarts for as long
            // as running is true.
            playback: 
            while(running){
                try {
                    streamLoop: 
                    while(running){

                        // While paused, wait here before the next packet until replayVideo.
                        if(!playing){
                            sleep(100);
                            continue streamLoop;
                        }

                        // scan the stream for the packet header magic
                        int n=0x0F0F0F0F;
                        // n holds the last four bytes read. Each pass shifts one byte out and the
                        // next byte in, until those bytes equal the packet magic. At the end of
                        // the file readUnsignedByte throws EOFException.
                        while(n!=0xAA55A55A){
                            n=n<<8;
                            n|=fileIS.readUnsignedByte();
                        }   

                        nalFrame: 
                        while(true){

                            //nalSize read the packetsize
                            fileIS.skipBytes(4);
                            // readInt reads big-endian, and the swap below reverses the bytes to
                            // get a little-endian length. For example, bytes 00 10 00 00 give
                            // tmpLen 0x00100000 and nalSize 0x1000 = 4096.
                            int tmpLen=fileIS.readInt();
                            nalSize=((tmpLen & 0xff) << 24) | ((tmpLen >> 8) & 0xff)<<16 
                                |((tmpLen >> 16) & 0xff)<<8 | ((tmpLen >> 24) & 0xff);
                            // A bad length leaves the nalFrame loop without reading the payload;
                            // the next pass scans for the magic again, skipping over it.
                            if(nalSize<0 || nalSize>nalBuf.length){
                                Log.d(TAG,"Dana, nalSize is error, lost one frame!");
                                break;
                            }

                            // After the magic, the header is 4 skipped bytes, a 4-byte length, 8
                            // skipped bytes, a 1-byte type and 11 skipped bytes, 28 bytes in all.
                            fileIS.skipBytes(8);
                            int type=fileIS.read();
                            fileIS.skipBytes(11);
                            Log.d(TAG,"Dana, find aipc head, len = "+nalSize+", type = "+type);

                            // Types 0x80 and 0x81 carry video data for the decoder.
                            if(type == 0x80 || type == 0x81)
                            {
                            int i = 0;
                            while(i < nalSize) {
                                // readByte throws EOFException if the file ends in mid-payload,
                                // and that ends playback.
                                nalBuf[i] = fileIS.readByte();
                                i++;
                            }
                            
                            readLen = i;
                                if (readLen==nalSize) {
                                    // mPixel is null until a size has been set; the packet is then
                                    // dropped.
                                    if(mPixel==null || nalBuf==null)  continue streamLoop;
                                    // The decoder writes the frame into mPixel; a positive result
                                    // means a frame is ready to draw.
                                    decodeSize=codecJni.DecoderNal(0,nalBuf,nalSize,mPixel,width,height);
                                    Log.d(TAG,"decode buffer, nalSize = "+nalSize+" , decode size = "+decodeSize);
                                    // Redraw the screen.
                                    if(decodeSize > 0) {
                                        Canvas canvas = null;
                                        try {
                                            // An exception in this block, for example from a
                                            // holder not yet set or a null canvas, is only
                                            // printed, and the frame is lost. The canvas is posted
                                            // only if it was actually locked.
                                            canvas = mSurfaceHolder.lockCanvas();
                                            synchronized (mSurfaceHolder) {
                                                doDraw(canvas);
                                            }
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if(canvas != null) {
                                                mSurfaceHolder.unlockCanvasAndPost(canvas);
                                            }
                                        }
                                    }
                                    continue streamLoop;
                                } else {
                                    Log.d(TAG,"Dana, read nalframe size failed, continue");
                                    continue streamLoop;
                                }
                            }else if(type == 0xAA){  //audio
                                // Audio packets over 4 KB are dropped without reading their
                                // payload; the magic scan then skips past them.
                                if(nalSize > audio_buffer.length){
                                    Log.d(TAG,"Dana, audio size is error, lost one frame!");
                                    break;
                                }
                                int i = 0;

                                while(i < nalSize) {
                                    audio_buffer[i] = fileIS.readByte();
                                    i++;
                                }
                                readLen = i; 
                                if (readLen != nalSize) {
                                    Log.d(TAG,"Dana, read audio size failed, continue");
                                }else{
                                    //play audio stream
                                    int pcm_len = playTrackJni.AdpcmTopcm2(audio_buffer,audio_pcm,nalSize);
                                    m_out_trk.write(audio_pcm, 0, pcm_len);
                                    m_out_trk.flush();
                                    m_out_trk.play();
                                }
                                // Every audio packet or unknown type ends the nalFrame loop, so
                                // the next pass starts with a new magic scan.
                                break;
                            }else{
                                // The payload is not read here; the next magic scan skips over it.
                                break;//ignore the streamdata
                            } 
                        }//while
                    }
                } catch(EOFException e) {
                    // A clean end of file stops playback even though running is still true.
                    break playback;
                } catch(IOException e) {
                    Log.d(TAG,"Dana, socket IO exception, retry to connect");
                    // Other read errors restart the magic scan from the file's current position,
                    // and this goes on while running is true.
                    continue playback;
                }
            }

            // playback was stopped
            cancel(true);
            return(null);
        }

        /*****************
         * onProgressUpdate()
         ******************/
        protected void onProgressUpdate() {
        }


        /*****************
         * onCancelled()
         * stops playback, closes the input file and releases the audio track and decoder
         ******************/
        @Override
        protected void onCancelled() {
            // Runs on the UI thread; it clears running in case the cancel came from outside the
            // loop.
            running = false;
            try{
                if(fileIS!=null){
                    fileIS.close();
                    fileIS=null;
                }
            }catch(IOException e){
                Log.d(TAG,"Dana, into onCancelled, close stream error!");
            }
            if(m_out_trk!=null) m_out_trk.release();
            // Frees the decoder state that doInBackground created with the same threadId.
            codecJni.UninitDecoder(threadId);
        }

        /*****************
         * onPostExecute()
         * closes the input file and releases the decoder
         ******************/
        @Override
        protected void onPostExecute(Void result) {
            // Reached only when doInBackground returns without the task being cancelled.
            Log.d(TAG,"Dana, into MediaStreamTask onPostExecute");
            try {
                if(fileIS!=null) {
                    fileIS.close();
                    fileIS=null;
                }
            }catch(IOException e){
                Log.d(TAG,"Dana, into onPoseExecute, close stream error!");
            }
            //recycle the codecJni
            codecJni.UninitDecoder(threadId);
            Log.d(TAG, "Stream thread exited. error is:\n");
        }
    }

    /**
     * The holder is stored before any frame can be drawn, and the frame buffers are resized to the
     * surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "Aipc video Surface created!Dana");

        // 获取SurfaceHolder
        mSurfaceHolder=holder;

        initView();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d(TAG, "Aipc video Surface changed!Dana");
    }

    /**
     * Stops the decode loop so it does not keep drawing on a surface that is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "Aipc view Surface destroyed!Dana");
        stopVideo();
    }


    /*****************
     * startPlayMediaTask()
     ******************/
    private void startPlayMediaTask(){
        // A new task is created on each call, since an AsyncTask can be executed only once.
        playTask = new PlayMediaTask();
        playTask.execute();
    }

    /*****************
     * native function
     ******************/
    public native int DecoderNal(byte[] in, int insize, byte[] out);

    public native int InitDecoder(int width, int height);

    public native int UninitDecoder();

}
