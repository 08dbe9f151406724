/*
 * Turns a device message into a RobotInfoBean in two steps. getDeviceInfo reads the sender from
 * the head, Base64-decodes the BODY text and pulls tagged fields such as RTU into a DeviceInfo.
 * parseDeviceStatus then converts the RTU hex string into bytes and maps fixed byte positions to
 * localized status strings, a battery level and one fault message. getDeviceInfo should run first,
 * since it rejects empty or odd-length RTU content that hexStringToByte would otherwise cut short.
 * The only shared state touched is the shared-preference entry that maps serial to name.
 */
package com.ralmenix.android.roomba.receive;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.DeviceInfo;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.jokoin.client.protocol.Message;

public class AnalyticDeviceStatus {
    private static final String TAG = "AnalyticDeviceStatus";

    /**
     * Returns null when the decoded content is shorter than 23 bytes, because the reads below
     * reach index 22. Each switch leaves its field unset when the byte matches none of its cases.
     */
    public static RobotInfoBean parseDeviceStatus(DeviceInfo deviceInfo) {
        RobotInfoBean robotInfo = new RobotInfoBean();
        robotInfo.setName(deviceInfo.name);
        robotInfo.setId(deviceInfo.serial);
        robotInfo.setType(deviceInfo.type);
        robotInfo.setWifiVer(deviceInfo.wifiver);
        robotInfo.setMcuVer(deviceInfo.mcuver);
        robotInfo.setMsgSeq(deviceInfo.msgSeq);
        byte[] data = hexStringToByte(deviceInfo.content);
        if (data.length < 23) {
            Log.e(TAG, "状态数据错误");
            return null;
        }
        // Stores the name under the serial only when both are non-blank, and only for status data
        // long enough to parse.
        if (!StringUtils.isBlank(deviceInfo.serial) && !StringUtils.isBlank(deviceInfo.name))
            SharedPreferenceUtils.setPrefString(SmartHomeApplication.context, deviceInfo.serial, deviceInfo.name);
        // Bytes are signed, so each case is compared against the byte widened to int; a raw value
        // above 127 is negative and matches no case.
        switch (data[12]) {
            case 1:
                robotInfo.setWorkingState(StringUtils.getString(R.string.working_state_working));
                break;
            case 2:
                robotInfo.setWorkingState(StringUtils.getString(R.string.working_state_pause));
                break;
            case 3:
                robotInfo.setWorkingState(StringUtils.getString(R.string.working_state_finish));
                break;
            case 4:
                robotInfo.setWorkingState(StringUtils.getString(R.string.working_state_on_charge_way));
                break;
            case 5:
                robotInfo.setWorkingState(StringUtils.getString(R.string.working_state_charging));
                break;
            case 6:
                robotInfo.setWorkingState(StringUtils.getString(R.string.working_state_charge_finish));
                break;
            case 7:
                robotInfo.setWorkingState(StringUtils.getString(R.string.working_state_trouble));
                break;
        }
        switch (data[13]) {
            case 1:
                robotInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_random));
                break;
            case 2:
                robotInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_bow));
                break;
            case 3:
                robotInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_contour));
                break;
            case 4:
                robotInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_emphasis));
                break;
            case 5:
                robotInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_auto));
                break;
        }
        switch (data[14]) {
            case 1:
                robotInfo.setFanSpeed(StringUtils.getString(R.string.fan_speed_close));
                break;
            case 2:
                robotInfo.setFanSpeed(StringUtils.getString(R.string.fan_speed_normal));
                break;
            case 3:
                robotInfo.setFanSpeed(StringUtils.getString(R.string.fan_speed_hight));
                break;
        }
        switch (data[15]) {
            case 1:
                robotInfo.setMovingDirection(StringUtils.getString(R.string.moving_direction_up));
                break;
            case 2:
                robotInfo.setMovingDirection(StringUtils.getString(R.string.moving_direction_down));
                break;
            case 3:
                robotInfo.setMovingDirection(StringUtils.getString(R.string.moving_direction_left));
                break;
            case 4:
                robotInfo.setMovingDirection(StringUtils.getString(R.string.moving_direction_right));
                break;
        }
        // Unlike the other switches, zero is a listed case here and selects the automatic area.
        switch (data[16]) {
            case 0:
                robotInfo.setArea(StringUtils.getString(R.string.area_auto));
                break;
            case 1:
                robotInfo.setArea(StringUtils.getString(R.string.area_50));
                break;
            case 2:
                robotInfo.setArea(StringUtils.getString(R.string.area_80));
                break;
            case 3:
                robotInfo.setArea(StringUtils.getString(R.string.area_120));
                break;
        }
        switch (data[17]) {
            case 1:
                robotInfo.setComponent(StringUtils.getString(R.string.broom_head_01));
                break;
            case 2:
                robotInfo.setComponent(StringUtils.getString(R.string.broom_head_02));
                break;
        }
        // The battery byte is stored raw, then bucketed into levels 0 to 5: for example 50 falls
        // in (45, 65] and gives 3, 85 gives 4 and 86 gives 5. Zero or any negative value,
        // including raw bytes above 127 read as signed, gives 0.
        int battey = data[18];
        Log.d("vivid", battey + "");
        robotInfo.setPowerDetails(battey);
        int power = 0;
        if (battey > 65 && battey <= 85)
            power = 4;
        else if (battey > 45 && battey <= 65)
            power = 3;
        else if (battey > 20 && battey <= 45)
            power = 2;
        else if (battey > 0 && battey <= 20)
            power = 1;
        else if (battey <= 0)
            power = 0;
        else if (battey > 85)
            power = 5;
        robotInfo.setPower(power);
        switch (data[19]) {
            case 1:
                robotInfo.setSpeechControl(StringUtils.getString(R.string.speech_control_close));
                break;
            case 2:
                robotInfo.setSpeechControl(StringUtils.getString(R.string.speech_control_start));
                break;
        }

        // Only one fault message is set: the checks run in order and the first nonzero mask wins.
        // For example data[20] = 48 has both the 32 and 16 bits set, so the 32 check matches and
        // the 16 check is never reached. If nothing matches, the fault message stays unset.
        if ((data[20] & 128) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_0));
        } else if ((data[20] & 64) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_1));
        } else if ((data[20] & 32) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_2));
        } else if ((data[20] & 16) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_3));
        } else if ((data[20] & 12) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_4));
        } else if ((data[20] & 3) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_5));
        } else if ((data[21] & 48) != 0 || (data[22] & 7) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_6));
        } else if ((data[21] & 12) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_7));
        } else if ((data[21] & 3) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_8));
        } else if ((data[22] & 241) != 0) {
            robotInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_9));
        }

        return robotInfo;
    }

    /**
     * Spaces are removed and case is folded before pairing. With assertions off, an odd trailing
     * character is dropped by the integer division, so "ABC" gives one byte 0xAB. A non-hex pair
     * makes Integer.decode throw NumberFormatException.
     */
    public static byte[] hexStringToByte(String hex) {
        String hexString = hex.trim().replace(" ", "").toUpperCase();
        assert (hexString.length() % 2 == 0);
        int iLen = hexString.length() / 2;
        byte[] result = new byte[iLen];

        // Each pair is prefixed with "0x" for Integer.decode; the mask and cast keep the low eight
        // bits, so "FF" gives 255 and is stored as byte -1.
        for (int i = 0; i < iLen; i++)
            // 以两个字符为单位进行转换
            result[i] = (byte) (0xff & Integer.decode("0x" + hexString.substring(i * 2, i * 2 + 1) + hexString.substring(i * 2 + 1, i * 2 + 2)));
        return (result);
    }

    /**
     * 解析body字段为deviceInfo
     */
    public static DeviceInfo getDeviceInfo(Message message) {
        // Stays null until the content checks pass, so every early exit and every caught or
        // discarded exception yields null.
        DeviceInfo deviceInfo = null;
        try {
            String serial = message.getHead().getFrom();
            String rtuStr = message.getBody("BODY").getText().trim();
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below handles.
            byte[] decodedBytes = Base64.decode(rtuStr, Base64.DEFAULT);

            // The decoded bytes are read in the platform default charset.
            String infor = new String(decodedBytes);
            String name = null;
            String rtu = null;
            String type = null;
            String wifiver = null;
            String mcuver = null;

            // Each tag is read on its own; a missing tag leaves its value null, while a missing
            // closing tag makes isExist throw.
            name = isExist(infor, "<NAME>", "</NAME>", name);
            rtu = isExist(infor, "<RTU>", "</RTU>", rtu);
            type = isExist(infor, "<TYPE>", "</TYPE>", type);
            wifiver = isExist(infor, "<WIFIVER>", "</WIFIVER>", wifiver);
            mcuver = isExist(infor, "<MCUVER>", "</MCUVER>", mcuver);
            // A missing or non-numeric message sequence becomes -1 instead of ending the parse,
            // since parseInt throws NumberFormatException for both.
            int subSequence = -1;
            try {
                subSequence = Integer.parseInt(message.getHead().getMsgSeq());
            } catch (NumberFormatException e) {
                subSequence = -1;
            }
            if (TextUtils.isEmpty(rtu)) {
                Log.v(TAG, "输入为空，处理终止");
                return deviceInfo;
            }
            // Odd length is rejected so the characters pair up evenly in hexStringToByte.
            if (rtu.length() % 2 != 0) {
                Log.v(TAG, "数据格式错误，处理终止");
                return deviceInfo;
            }
            deviceInfo = new DeviceInfo();
            deviceInfo.name = name;
            deviceInfo.serial = serial;
            deviceInfo.content = rtu;
            deviceInfo.msgSeq = subSequence;
            // Optional fields are copied only when their tags were present; otherwise DeviceInfo
            // keeps its own values.
            if (type != null) {
                deviceInfo.type = type;
            }
            if (wifiver != null) {
                deviceInfo.wifiver = wifiver;
            }
            if (mcuver != null) {
                deviceInfo.mcuver = mcuver;
            }
            return deviceInfo;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This return in finally replaces both returns above and discards any exception the
            // try did not catch, such as one from isExist or a null head. The method therefore
            // never throws and yields deviceInfo as built so far.
            return deviceInfo;
        }
    }

    /**
     * 判断body字段是否存在
     */
    private static String isExist(String infor, String _start, String _end, String strContent) {
        // Takes the text between the first opening tag and the first closing tag:
        // "<NAME>ab</NAME>" gives _s = 6, _e = 8 and "ab". If the opening tag is absent, the
        // passed-in value comes back unchanged. If the closing tag is missing or comes before it,
        // substring throws StringIndexOutOfBoundsException.
        if (infor.contains(_start)) {
            int _s = infor.indexOf(_start) + _start.length();
            int _e = infor.indexOf(_end);
            strContent = infor.substring(_s, _e);
        }
        return strContent;
    }
}
