package com.renlator.videodetector.back.udp;

import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.pool.IAddTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SocketUDPClient
        implements ITask {
    private String mIpOrHost;
    private ITask.OnTaskFinishedListener mOnTaskFinishedListener;
    private String mMsg;
    private boolean stop = false;
    private int serverPort;
    private int clientPort;


    public SocketUDPClient(String ipOrHost , int port ,String msg , int mport) {
        setMsg(ipOrHost , port , msg , mport);
    }

    public void start() {
        run();
        if((mOnTaskFinishedListener != null) && (!(this.stop))){
            mOnTaskFinishedListener.onTaskFinished(null);
        }
    }

    public void setOnTaskFinishedListener(ITask.OnTaskFinishedListener onTaskFinishedListener) {
        this.mOnTaskFinishedListener = onTaskFinishedListener;
    }

    // Sends the message and waits for one reply, which is read into the same packet buffer.
    private void run() {
        byte[] mdata = null;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(this.clientPort);
            InetAddress serAddress = InetAddress.getByName(this.mIpOrHost);

            if (mMsg == null) {
                mMsg = "\r\n";
            }

            byte[] buf = this.mMsg.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serAddress, this.serverPort);
            socket.send(packet);
            socket.receive(packet);
            mdata = packet.getData();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        if ((this.mOnTaskFinishedListener != null) && (!(this.stop))) {
            this.mOnTaskFinishedListener.onTaskFinished(mdata);
        }
    }

    public void setMsg(String ipOrHost, int port, String msg, int mport) {
        this.mIpOrHost = ipOrHost;
        this.mMsg = msg;
        this.serverPort = port;
        this.clientPort = mport;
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
