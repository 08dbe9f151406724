/*
 * A lazily created singleton receiver for MSG_TRANSIT_SHAS_REQ messages that only logs the body
 * after Base64 decoding. It extends Observable but notifies no observers.
 */
package com.ralmenix.android.roomba.receive;

import android.util.Log;

import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

import java.util.Observable;

/*
地图数据已废弃
* 监听接收地图数据
* */
@Deprecated
public class DeviceMapNotify extends Observable implements MessageReceiver{

    private static DeviceMapNotify deviceMapNotify = null;
    private final static String TAG = "DeviceMapNotify";
    /**
     * Not synchronized; the first call creates the instance.
     */
    public static DeviceMapNotify getIntance()
    {
        if (deviceMapNotify == null){
            deviceMapNotify = new DeviceMapNotify();
        }
        return deviceMapNotify;
    }
    @Override
    public void onMessageReceived(MessageDispatcher
                                          messageDispatcher, Message message) {
        // The body is looked up under the literal name "<BODY>".
        Body body = message.getBody("<BODY>");
        Log.e(TAG,Base64Util.decode(body.toString()).toString());

    }

    @Override
    public Object acceptMessageType() {
        return "MSG_TRANSIT_SHAS_REQ";
    }


}
