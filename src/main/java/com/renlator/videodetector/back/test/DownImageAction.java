/*
 * Hands a camera TCP request to the shared thread pool. start records the request's url and calls
 * connectToDevice, which builds a SocketTCPClient carrying the request, sets a ControlTask as its
 * finish listener and queues it. Nothing happens when the device is null.
 */
package com.renlator.videodetector.back.test;

import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.action.ThreadPool;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.TcpRequestMsg;
import com.renlator.videodetector.back.tcp.SocketTCPClient;
import com.renlator.videodetector.info.CameraDevice;

public class DownImageAction {
    public boolean empty = true;
    public boolean stop = false;
    /**
     * Holds the url of the last request passed to start, and is set before the connection task is
     * queued.
     */
    public String url = "";

    public void start(CameraDevice device, TcpRequestMsg tcpRequestMsg){
        this.url = tcpRequestMsg.url;
        connectToDevice(device, tcpRequestMsg);
    }

    public void connectToDevice(CameraDevice device, TcpRequestMsg tcpRequestMsg)
    {
        ThreadPool pool = ThreadPoolImpl.getThreadPoolInstance();
        if (device != null)
        {
            ITask task = initTcpClient(device, tcpRequestMsg);
            // The listener is attached before addToPool, so it is already in place if the pool
            // runs and finishes the task at once.
            task.setOnTaskFinishedListener(new ControlTask(device, tcpRequestMsg));
            task.addToPool(pool);
        }
    }

    private ITask initTcpClient(CameraDevice device, TcpRequestMsg tcpRequestMsg)
    {
        SocketTCPClient tcpClient = new SocketTCPClient();
        tcpClient.setRequestMsg(tcpRequestMsg);
        return tcpClient;
    }

    private class ControlTask
            implements ITask.OnTaskFinishedListener
    {

        public ControlTask(CameraDevice device, TcpRequestMsg requestMsg)
        {
        }

        @Override
        public void onTaskFinished(Object obj) {
        }
    }
}
