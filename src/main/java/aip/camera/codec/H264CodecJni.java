/*
 * Native calls that set up, run and tear down an H.264 decoder, keyed by a thread id.
 */
package aip.camera.codec;

public class H264CodecJni {
	public native int InitDecoder(int ThreadID);
	public native int UninitDecoder(int ThreadID);
	public native int DecoderNal(int ThreadID, byte in[], int insize, byte[] out, int width, int height);
}
