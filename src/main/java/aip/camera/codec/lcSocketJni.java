/*
 * Declares native socket operations that create, connect, send on, receive from and close a socket
 * referred to by an integer handle.
 */
package aip.camera.codec;

public class lcSocketJni {
	public native int createSocket();
	public native int connectSrv(int socket,String host,int port);
	public native int sndNoBlock(int socket, byte[] data, int len);
	public native int sndStringNoBlock(int socket, String data, int len);
	public native int closeSocket(int socket);
	public native int sndOOB(int socket, byte[] data, int len);
	public native int recvData(int socket, byte[] buf, int len);
}
