/*
 * Declares native entry points that convert audio between 16-bit PCM sample arrays and ADPCM byte
 * arrays, each returning an int from the native side.
 */
package aip.camera.codec;

public class AipcAudioJni {

	public native int pcmToAdpcm(short[] input, byte[] output,int inputLen,int outputLen);
	public native int pcmToAdpcm2(short[] input, byte[] output,int inputLen);
	public native int AdpcmTopcm(byte[] input, short[] output,int inputLen,int outputLen);
	public native int AdpcmTopcm2(byte[] input, short[] output,int inputLen);
	public native int ToAdpcm();
	public native int pcmToAdpcm22(byte[] input, byte[] output,int inputLen);
}
