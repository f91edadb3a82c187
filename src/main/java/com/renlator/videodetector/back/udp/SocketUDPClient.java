/*
 * Sends one UDP datagram to a host and port and waits for a single reply, then passes the reply
 * bytes to the finish listener. setMsg, which the constructor calls, stores the target, local port
 * and message. start runs the exchange on the calling thread, and addToPool hands the task to a
 * pool instead. stopTask only stops the callback; it does not cut short a send or a wait already
 * under way.
 */
package com.renlator.videodetector.back.udp;

import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.pool.IAddTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class SocketUDPClient
        implements ITask {
    private String mIpOrHost;
    private ITask.OnTaskFinishedListener mOnTaskFinishedListener;
    private String mMsg;
    /**
     * Set by stopTask and read only after the socket closes, so it decides whether the listener is
     * called, not whether the exchange runs.
     */
    private boolean stop = false;
    private int serverPort;
    /**
     * The local port the socket binds to. With 0, DatagramSocket picks any free port.
     */
    private int clientPort;


    public SocketUDPClient(String ipOrHost , int port ,String msg , int clientPort) {
        setMsg(ipOrHost , port , msg , clientPort);
    }

    public void start() {
        // run() reports its result to the listener itself.
        run();
    }

    public void setOnTaskFinishedListener(ITask.OnTaskFinishedListener onTaskFinishedListener) {
        this.mOnTaskFinishedListener = onTaskFinishedListener;
    }

    // Sends the message and waits up to 3 s for one reply, which is read into a buffer of its own.
    private void run() {
        byte[] data = null;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(this.clientPort);
            // receive throws SocketTimeoutException after 3000 ms with no reply; the catch below
            // takes it, and data stays null.
            socket.setSoTimeout(3000);
            InetAddress serAddress = InetAddress.getByName(this.mIpOrHost);

            if (mMsg == null) {
                // A null message is replaced by CRLF, so a datagram of 2 bytes is still sent.
                mMsg = "\r\n";
            }

            // getBytes uses the platform default charset, so non-ASCII text may encode differently
            // between devices.
            byte[] buf = this.mMsg.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serAddress, this.serverPort);
            socket.send(packet);
            // The same packet is reused for the reply, and its 65535-byte buffer holds any UDP
            // payload without truncation.
            packet.setData(new byte[65535]);
            socket.receive(packet);
            // Trims to the bytes actually received: a 12-byte reply gives a 12-byte array, not
            // 65535.
            data = Arrays.copyOf(packet.getData(), packet.getLength());
        } catch (Exception e) {
            // Any failure, whether lookup, bind, send or timeout, ends up here and leaves data
            // null, so the listener then receives null.
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        // Called after the socket is closed, with the reply or null, unless stopTask ran first.
        if ((this.mOnTaskFinishedListener != null) && (!(this.stop))) {
            this.mOnTaskFinishedListener.onTaskFinished(data);
        }
    }

    /**
     * port is the remote server port and clientPort the local one. Only stores values; nothing is
     * sent until start runs.
     */
    public void setMsg(String ipOrHost, int port, String msg, int clientPort) {
        this.mIpOrHost = ipOrHost;
        this.mMsg = msg;
        this.serverPort = port;
        this.clientPort = clientPort;
    }

    @Override
    public void addToPool(IAddTask pool) {
        pool.addTask(this);
    }

    @Override
    public void stopTask() {
        this.stop = true;
    }

}
