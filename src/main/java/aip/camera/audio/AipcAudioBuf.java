/*
 * Holds static sample buffers and a length cell that the audio queues reference.
 */
package aip.camera.audio;

public class AipcAudioBuf {
	public static short[] raw_in_shorts = new short[6400];   //原生数据16Short
	public static byte[]  raw_in_byte = new byte[6400];      //原生数据8Short

	public static int[] len = new int[1];    //解码的数据长度
	
}
