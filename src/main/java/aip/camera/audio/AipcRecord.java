/*
 * Captures microphone audio as mono, 16-bit, 8000 Hz PCM on a worker thread and passes each read
 * to an AipcSendAudio, which queues it only while sending is on. record starts the thread, and the
 * static stop ends every running recording loop. flagsend turns sending on or off and starts the
 * sender thread when turned on.
 */
package aip.camera.audio;

import aip.camera.setting.AipcConfig;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AipcRecord {
	
    private static final String TAG = "AipRecord";
	private static boolean flag = true;

	private Thread record;
	public int flag_track = 0;

	protected int m_in_buf_size;
	private AudioRecord m_in_rec;

	private AipcPlayAudio mAipcPlayAudio = null;
	private AipcSendAudio mAipcSendAudio = null;
	public short[] indata = null;
	public byte[] raw_byte = new byte[8*1024];
	public int recorder_len = 0;
	
	private AipcConfig.Info info;
	
	public AipcRecord(AipcConfig.Info info) {
		this.info = info;
		mAipcPlayAudio = new AipcPlayAudio();	
		mAipcSendAudio = new AipcSendAudio(info);	
	}

	public void record() {

		// The flag is set here, so a stop call made before record has no effect on the new thread.
		flag = true;
        Log.i(TAG, "---------Record starting...");
		record = new Thread(new recordSound());
		record.start();
	}

	public static void stop()
	{
		flag = false;		
	}

	public void flagsend(int sendFlag)
	{
		// ifsend is static, so this switch applies to every AipcSendAudio, including a sender loop
		// that is already running.
		AipcSendAudio.ifsend =sendFlag;
		if(sendFlag == 1)
		{
			mAipcSendAudio.audiosend();
		}
	}

	private void init() 
	{
		m_in_buf_size = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				m_in_buf_size);
	}

	class recordSound implements Runnable 
	{

		@Override
		public void run() 
		{			
			try 
			{
				// 缓冲区大小   
				m_in_buf_size = AudioRecord.getMinBufferSize(8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						m_in_buf_size*10);

				indata = new short[8*1024];

				m_in_rec.startRecording(); //开始录制

				while (flag) 
				{
					Log.d(TAG, "--Recorder working len=" +recorder_len);
					// Reads at most 6400 bytes. sendRawRecord2 queues a copy of the bytes read.
					recorder_len = m_in_rec.read(raw_byte, 0, 100*64);
					// Only the first recorder_len bytes are passed on; a zero or negative result
					// is an error code and is only logged.
					if (recorder_len > 0) {
						mAipcSendAudio.sendRawRecord2(raw_byte, recorder_len);
					} else {
						Log.d(TAG, "recorder data error code:" + recorder_len);
					}
				}	

			} catch (Exception e) 
			{
				Log.d(TAG, "Stream exception error:" + e.toString());
				e.printStackTrace();
				// The exception path releases the recorder without calling stop, unlike the normal
				// exit below.
				if (m_in_rec != null) m_in_rec.release();
				return;
			}
			m_in_rec.stop();       
			m_in_rec.release();
			m_in_rec = null;
		}	
	}

}
