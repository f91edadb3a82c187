/*
 * Queues byte buffers in a static list and plays them on a worker thread through a mono, 16-bit,
 * 8000 Hz AudioTrack in streaming mode. sendRawAudio, sendByte2 and sendByte add to bufferBYTE,
 * and sendByte can also be reached by posting a message to myHandler. The thread started by
 * audiotrack takes the oldest entry, passes it to AdpcmTopcm2 with length 164, writes the returned
 * sample count to the track and then drops the entry. iftrack must be 1 before audiotrack is
 * called, and it stays the run switch: once it holds any other value, the thread releases the
 * track and empties the queue.
 */
package aip.camera.audio;

import aip.camera.codec.AipcAudioJni;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AipcPlayAudio {
	private final String TAG = "AipcPlayAudio";

	private int first = 1;
	private AudioTrack m_out_trk = null;
	private int m_out_buf_size;
	private byte[] outdata = new byte[8192];
	private short[] audio_pcm ;
	public byte[] audio_cam ;
	public int FlagCurrent = 0;
	public int FlagReadly = 0;
	public int Cyclenumber = 0;
	public int ifPCM = -1;
	public byte[] raw_audio=new byte[164];
	public ArrayList<short[]> bufferSHORT = new ArrayList<short[]>();
	/**
	 * Static, so every instance shares this queue, synchronized as callers add while the playback
	 * thread removes. The playback thread clears it when it stops.
	 */
	public static List<byte[]> bufferBYTE = Collections.synchronizedList(new ArrayList<byte[]>());
	public ArrayList<int[]> bufferlen = new ArrayList<int[]>();


	private Thread track;
	public int iftrack = 0;

	private AipcAudioJni playTrackJni = new AipcAudioJni();

	public void senddata() 
	{

		// Stores a reference to whatever array raw_in_shorts points at now, not a copy, so later
		// writes to that array show up in this entry.
		bufferSHORT.add(AipcAudioBuf.raw_in_shorts);
		Log.i("mAipcTrack","mAipcTrack.FlagReadly ="+FlagReadly+"mAipcTrack.FlagCurrent = "+FlagCurrent+"AipcTrack.Cyclenumber ="+Cyclenumber);
		bufferlen.add(AipcAudioBuf.len);
		
	}

	public void sendByte() 
	{

		for(int i =0;i<AipcAudioBuf.len[0];i++)
		{

		}
		bufferBYTE.add(AipcAudioBuf.raw_in_byte);
		bufferlen.add(AipcAudioBuf.len);
	}

	public void sendByte2(byte[] sendraw, int length)
	{
		//解码后的长度
		audio_cam = new byte[length];
		System.arraycopy(sendraw, 0, audio_cam, 0, length);	
		bufferBYTE.add(audio_cam);
	}
	
	public void sendRawAudio(byte[] raw)
	{
		if (iftrack == 1) {
			// Keeps bytes 32 to 195, 164 bytes in all, which is the same length the playback
			// thread passes when decoding an entry.
			bufferBYTE.add(Arrays.copyOfRange(raw, 32, 196));
		}
	}
	public void audiotrack() 
	{

		audio_pcm = null;
		m_out_buf_size = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				m_out_buf_size, AudioTrack.MODE_STREAM);
		audio_pcm = new short[1024];
		
		this.track = new Thread(new trackSound());
		this.track.start();



	}

	class trackSound implements Runnable 
	{

		@Override
		public void run() 
		{

			AipcPlayAudio.this.m_out_trk.play();

			while (AipcPlayAudio.this.iftrack == 1) 	
			{

				if (AipcPlayAudio.bufferBYTE.size()>0) 
				{
					Log.i(TAG, "--------bufferBYTE.size() is "+ AipcPlayAudio.bufferBYTE.size());

					
					// audio_pcm holds 1024 shorts, and the returned count sets how many of them
					// are written to the track.
					int count = playTrackJni.AdpcmTopcm2(AipcPlayAudio.bufferBYTE.get(0), audio_pcm, 164);
					Log.i(TAG, " -----playing audio ,adpcm to pcm ,count = " + count);
					AipcPlayAudio.this.m_out_trk.write(audio_pcm, 0, count);
					
					// The entry is removed only after the write, so it stays at the head of the
					// queue while it is decoded and played.
					AipcPlayAudio.bufferBYTE.remove(0);


				} else 
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			}
			if(AipcPlayAudio.this.m_out_trk != null) {
				AipcPlayAudio.this.m_out_trk.release();
				AipcPlayAudio.this.m_out_trk = null;		
			}
			AipcPlayAudio.bufferBYTE.removeAll(AipcPlayAudio.bufferBYTE);
		}

	}

	public Handler myHandler = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) 
		{

			switch (msg.what) 
			{

			// what 0 queues the shared short buffer and what 1 the shared byte buffer, each only
			// while iftrack is 1; ifPCM records which kind came last.
			case 0:
			    ifPCM = 1;
				if(iftrack == 1)
				{

					senddata();
				}
				break;
			case 1:
				ifPCM = 0;
				if(iftrack == 1)
				{

					sendByte();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};





}
