/*
 * Listens for UDP datagrams on a background thread and parses each one as a protocol XML message.
 * Messages of the request type get an XML acknowledgement sent to the sender's address on port
 * 10684 and are then passed to the DeviceStatusNotifyReq singleton, as if they had come through
 * the dispatcher. getInstance stores the Context used to reach that singleton, and each
 * updateDevice call starts a new thread that binds its own socket.
 */
package com.ralmenix.android.roomba.receive;

import android.content.Context;

import com.ralmenix.android.esptouch.upd.UDPSocketClient;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

import org.xml.sax.SAXException;

public class LANDeviceStatusNotify {

    private static LANDeviceStatusNotify lanDeviceStatusNotify;
    private static Context mContext = null;
    private String TAG = "LANDeviceStatusNotify";
    private Thread receiveThread = null;
    private Runnable runnable = null;


    public static LANDeviceStatusNotify getInstance(Context context){
        if (lanDeviceStatusNotify == null) {
            synchronized (LANDeviceStatusNotify.class) {
                if (lanDeviceStatusNotify == null) {
                    lanDeviceStatusNotify = new LANDeviceStatusNotify();
                }
            }
        }
        mContext = context;
        return lanDeviceStatusNotify;
    }

    public void updateDevice(final int targetPort) {
         runnable = new Runnable() {
            @Override
            public void run() {
                DatagramSocket datagramSocket = null;
                try {
                    // The socket stays bound for the thread's lifetime; if binding fails, the
                    // stack trace is printed and the thread ends, and otherwise the loop never
                    // exits.
                    datagramSocket = new DatagramSocket(targetPort);
                    byte[] data = new byte[1024 * 10];
                    DatagramPacket datagramPacket = new DatagramPacket(data,data.length);
                    while (true){
                        try {
                            datagramSocket.receive(datagramPacket);
                            if(datagramPacket.getData().length<=0){
                                continue;
                            }
                            // The packet buffer is reused between receives, so only the bytes of
                            // the current datagram are copied.
                            byte[] recDatas = Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength());
                            ByteArrayInputStream bais = new ByteArrayInputStream(recDatas);
                            Message message = ProtocolXmlTool.parseToMessage(bais);
                            // Unparsed messages and other message types are skipped without a
                            // reply.
                            if (message == null||!message.getHead().getMsgType().equals(DeviceStatusNotifyReq.getInstance(mContext).acceptMessageType())){
                                 //must be same
                                continue;
                            }
                            // The acknowledgement echoes MsgSeq, From and To from the received
                            // header.
                            String udpSendMessage = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+
                                    "<MESSAGE Version=\"1.0\"><HEADER MsgType=\""+ "MSG_TRANSIT_SHAS_RSP"+
                                    "\" MsgSeq=\""+ message.getHead().getMsgSeq()+
                                    "\"  From=\"" + message.getHead().getFrom() +
                                    "\" To=\"" + message.getHead().getTo() +
                                    "\" Keep=\"0\"/><RESULT Value=\"OK+\" ErrorCode=\"0\" /></MESSAGE>\r\n\r\n";
                            UDPSocketClient udpSocketClient = new UDPSocketClient();
                            udpSocketClient.sendData(udpSendMessage.getBytes(),
                                     datagramPacket.getAddress().toString().substring(1),
                                     10684);
                            // The transporter argument is null here; onMessageReceived does not
                            // use it.
                            DeviceStatusNotifyReq.getInstance(mContext).onMessageReceived(null,message);
                        } catch (SAXException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        };

        receiveThread = new Thread(runnable);
        receiveThread.start();
    }


}
