/*
 * Decodes device messages of type "MSG_TRANSIT_SHAS_REQ" and publishes the results through
 * OverAllObservable. The body is Base64 text, and its first byte picks the branch: 0 is a
 * compressed 2-bit grid unpacked into the shared static mapData, 1 is a list of track points, and
 * anything else is a status frame parsed by AnalyticDeviceStatus and routed by a 16-bit content
 * id. Status frames either update robots in Global.mRobotList or update schedules in
 * Global.mRobotappoint. getInstance must run before any message arrives, because it creates
 * mapData and stores the Context that getAppointment reads strings from.
 */
package com.ralmenix.android.roomba.receive;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.observerable.OverAllObservable;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.DeviceInfo;
import com.ralmenix.android.roomba.entity.MapData;
import com.ralmenix.android.roomba.entity.MapFloatPoint;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * 返回地图信息
 */
public class DeviceStatusNotifyReq extends Observable implements MessageReceiver {

	private  static DeviceStatusNotifyReq statusNotify=null;
	/**
	 * Created once, in the first getInstance call, and sized by MAP_SIZE; each map message
	 * overwrites its grid in place rather than replacing the object.
	 */
	public static MapData mapData = null;
	/**
	 * Every getInstance call replaces this, so the latest caller's Context supplies the day names
	 * in getAppointment.
	 */
	private static Context mContext = null;
	private final String TAG = getClass().getSimpleName();
	/**
	 * Working state of the last accepted status update; kept across messages to spot the step out
	 * of pause.
	 */
	private String workingState_lastTime = "";
	private DeviceStatusNotifyReq() {
	}
	/**
	 * The instance and mapData are built only on the first call; later calls just swap the stored
	 * Context.
	 */
	public static DeviceStatusNotifyReq getInstance(Context c){
		if (statusNotify == null) {
			synchronized (DeviceStatusNotifyReq.class) {
				if (statusNotify == null) {
					 statusNotify=new DeviceStatusNotifyReq();
					 mapData = new MapData();
					 mapData.init(SmartHomeApplication.MAP_SIZE);
				}
			}
		}
		mContext = c;
		return statusNotify;
	}

	@Override
	public void onMessageReceived(MessageDispatcher transporter, final Message msg) {
		Log.d(TAG, msg.getHead().getMsgSeq() + "===" + msg.getHead().getMsgType());
		final int mapLength = SmartHomeApplication.MAP_SIZE;
		String body = msg.getBody("BODY").getText().trim();
		String id = msg.getHead().getFrom();
		byte[] datas = Base64.decode(body, android.util.Base64.DEFAULT);
        // An empty payload is dropped before any branch reads datas[0].
        if (datas.length == 0) {
            return;
        }
        if (datas[0] == 0) {
            // Map payloads carry a 9-byte header before the compressed bytes; for example, a
            // 20-byte payload yields 11 compressed bytes copied from index 9.
            if (datas.length < 9) {
                return;
            }

            byte[] datas_zip = new byte[datas.length - 9];
            for (int i = 0; i < datas.length - 9; i++) {
                datas_zip[i] = datas[i + 9];
            }

            // uncompress always returns a 2500-byte buffer, and analysis reads MAP_SIZE*MAP_SIZE/4
            // bytes of it; a side of 100 would read exactly 2500.
            datas_zip = uncompress(datas_zip, datas_zip.length);
            mapData.setMap_maxLength(mapLength);
            analysis(mapData.maps, datas_zip, mapLength);
            // The sender id is set only after the grid is filled, just before observers are
            // notified.
            mapData.id = id;
            /** 通知数据更改 */
            OverAllObservable.overAllObservable.activeObserver(mapData);
		}else if(datas[0]==1){
			Log.d(TAG, "轨迹面积"+datas[1]+" length "+datas.length);
			List<MapFloatPoint> tracks_temp = new ArrayList<>();
			// Points are byte pairs starting at index 4, so bytes 2 and 3 are skipped, and a
			// trailing odd byte is ignored; for example, length 9 gives points at i=4 and i=6, and
			// byte 8 is unused.
			for(int i=4;i+1<=datas.length-1;i+=2){
				MapFloatPoint moveInfo = new MapFloatPoint(datas[i], datas[i + 1]);
				// Only the first point carries the cleaning type from byte 1 and the sender id;
				// every later point gets type 9.
				if (i==4 ) {
					moveInfo.type = datas[1] ;//清扫类型标志
					moveInfo.setFromId(id);
				}else {
					moveInfo.type = 9;//普通轨迹点
				}
				tracks_temp.add(moveInfo);
			}
			// Observers are notified only when the new list differs from the stored one by
			// List.equals; an identical list is discarded.
			if (!mapData.tracks.equals(tracks_temp)) {
				mapData.tracks=tracks_temp;
				OverAllObservable.overAllObservable.activeObserver(mapData);
			}else {
				tracks_temp.clear();
			}
		}else {
			DeviceInfo deviceInfo = AnalyticDeviceStatus.getDeviceInfo(msg);
			if (deviceInfo != null){
				byte[] tem_datas = AnalyticDeviceStatus.hexStringToByte(deviceInfo.content);
				// Bytes 6 and 7 form a little-endian id: 0xE3 then 0x09 gives 0x09E3 = 2531.
				int content_id = tem_datas[6]&0xff | ((tem_datas[7]&0xff)<<8);
				switch (content_id){
					case 2531:
					case 2808:
						RobotInfoBean robotInfoBean = AnalyticDeviceStatus.parseDeviceStatus(deviceInfo);
						if (robotInfoBean !=null) {
							// Only the first stored robot with the same id whose sequence check
							// passes is updated, after which the loop breaks.
							for (RobotInfoBean rb:Global.mRobotList){
								if (robotInfoBean.getId().equals(rb.getId())) {
									// a much smaller sequence number means the device counter restarted
									if (robotInfoBean.getMsgSeq() > rb.getMsgSeq() || robotInfoBean.getMsgSeq() + 15 < rb.getMsgSeq()){
										// The update is accepted when the sequence is newer, or
										// older by more than 15: with 100 stored, 80 passes (95 <
										// 100) but 90 fails (105 is not < 100).
										updateRobotInfo(robotInfoBean,rb);
										robotInfoBean.setOnlineState("1");
										// Leaving pause for any state other than trouble clears
										// the map and its id and notifies observers with the
										// emptied map.
										if (workingState_lastTime.equals(StringUtils.getString(R.string.working_state_pause))
										&& !robotInfoBean.getWorkingState().equals(workingState_lastTime)
										&& !robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_trouble))) {
											mapData.id = null;
											mapData.clearData();
											OverAllObservable.overAllObservable.activeObserver(mapData);
										}
										// Recorded only for accepted updates, so rejected frames
										// never affect the pause check.
										workingState_lastTime = robotInfoBean.getWorkingState();
										break;
									}

								}
							}
							// The parsed bean is published even when no stored robot matched or
							// its sequence was rejected.
							OverAllObservable.overAllObservable.activeObserver(robotInfoBean);
						}
						break;
					case WeekTimeCalu.CMD_TIMER_INFO:
						WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
						String serial = deviceInfo.serial;
						// A schedule that fails to decode is dropped silently.
						if (weekTimeCalu.DecodeWeekTime(deviceInfo.content)){
							Appointment appointment = getAppointment(weekTimeCalu,serial);
							// An existing appointment for this serial keeps its object and takes
							// only the new day list; otherwise the new one is stored. Observers
							// always receive the freshly built object.
							if (Global.mRobotappoint.get(serial)!=null){
								Global.mRobotappoint.get(serial).setWeekTimeInfos(appointment.getWeekTimeInfos());
							}else {
								Global.mRobotappoint.put(serial,appointment);
							}
							OverAllObservable.overAllObservable.activeObserver(appointment);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Merges a parsed status into the stored bean: empty strings, a blank name or a power value of
	 * -1 mean not reported and keep the old value, while the moving direction and fault message
	 * are always overwritten.
	 */
	private void updateRobotInfo(RobotInfoBean newRobotInfo, RobotInfoBean oldRobotInfo) {
		oldRobotInfo.setOnlineState("1");
		newRobotInfo.setOnlineState("1");
		if(!StringUtils.isBlank(newRobotInfo.getName())){
			oldRobotInfo.setName(newRobotInfo.getName());
		}
		if(!TextUtils.isEmpty(newRobotInfo.getWorkingState())){
			oldRobotInfo.setWorkingState(newRobotInfo.getWorkingState());
		}
		if(!TextUtils.isEmpty(newRobotInfo.getOperationMode())){
			oldRobotInfo.setOperationMode(newRobotInfo.getOperationMode());
		}
		if(!TextUtils.isEmpty(newRobotInfo.getWorkingMode())){
			oldRobotInfo.setWorkingMode(newRobotInfo.getWorkingMode());
		}
		if(!TextUtils.isEmpty(newRobotInfo.getFanSpeed())){
			oldRobotInfo.setFanSpeed(newRobotInfo.getFanSpeed());
		}
		oldRobotInfo.setMovingDirection(newRobotInfo.getMovingDirection());
		if(!TextUtils.isEmpty(newRobotInfo.getArea())){
			oldRobotInfo.setArea(newRobotInfo.getArea());
		}
		if(!TextUtils.isEmpty(newRobotInfo.getSpeechControl())){
			oldRobotInfo.setSpeechControl(newRobotInfo.getSpeechControl());
		}
		if(newRobotInfo.getPower() != -1){
			oldRobotInfo.setPower(newRobotInfo.getPower());
		}
		if(newRobotInfo.getPowerDetails() != -1){
			oldRobotInfo.setPowerDetails(newRobotInfo.getPowerDetails());
		}
		if(!TextUtils.isEmpty(newRobotInfo.getComponent())){
			oldRobotInfo.setComponent(newRobotInfo.getComponent());
		}
		oldRobotInfo.setFaultMessage(newRobotInfo.getFaultMessage());
		if(!TextUtils.isEmpty(newRobotInfo.getType())){
			oldRobotInfo.setType(newRobotInfo.getType());
		}
		if(!TextUtils.isEmpty(newRobotInfo.getWifiVer())){
			oldRobotInfo.setWifiVer(newRobotInfo.getWifiVer());
		}
		if(!TextUtils.isEmpty(newRobotInfo.getMcuVer())){
			oldRobotInfo.setMcuVer(newRobotInfo.getMcuVer());
		}

	}

	/**
	 * Keeps only the active days, in Monday-to-Sunday order, each labelled with the localized day
	 * name from mContext.
	 */
	private Appointment getAppointment( WeekTimeCalu weekTimeCalu,String id){
		Appointment appointment = new Appointment();
		appointment.serial = id;
		List<WeekTimeInfo> datas = new ArrayList<>();
		WeekTimeInfo monInfo = weekTimeCalu.getMonInfo();
		if (monInfo.getTimeActive()){
			monInfo.setDate(mContext.getResources().getString(R.string.monday));
			datas.add(monInfo);

		}
		WeekTimeInfo tueInfo = weekTimeCalu.getTueInfo();
		if (tueInfo.getTimeActive()){
			tueInfo.setDate(mContext.getResources().getString(R.string.tuesday));
			datas.add(tueInfo);
		}
		WeekTimeInfo wedInfo = weekTimeCalu.getWedInfo();
		if (wedInfo.getTimeActive()){
			wedInfo.setDate(mContext.getResources().getString(R.string.wednesday));
			datas.add(wedInfo);
		}
		WeekTimeInfo thuInfo = weekTimeCalu.getThuInfo();
		if (thuInfo.getTimeActive()){
			thuInfo.setDate(mContext.getResources().getString(R.string.thursday));
			datas.add(thuInfo);
		}
		WeekTimeInfo friInfo = weekTimeCalu.getFriInfo();
		if (friInfo.getTimeActive()){
			friInfo.setDate(mContext.getResources().getString(R.string.friday));
			datas.add(friInfo);
		}
		WeekTimeInfo satInfo = weekTimeCalu.getSatInfo();
		if (satInfo.getTimeActive()){
			satInfo.setDate(mContext.getResources().getString(R.string.saturday));
			datas.add(satInfo);
		}
		WeekTimeInfo sunInfo = weekTimeCalu.getSunInfo();
		if (sunInfo.getTimeActive()){
			sunInfo.setDate(mContext.getResources().getString(R.string.sunday));
			datas.add(sunInfo);
		}
		appointment.setWeekTimeInfos(datas);
		return appointment;
	}

	@Override
	public Object acceptMessageType() {
		// The dispatcher routes messages whose type matches this key to onMessageReceived;
		// LANDeviceStatusNotify also compares against it.
		return "MSG_TRANSIT_SHAS_REQ";
	}

	// each byte holds four 2-bit cells, most significant bits first
	private int[][] analysis(int[][] maps, byte[] datas, int map_length) {

		for (int y = 0; y < map_length; y++) {
			for (int x = 0; x < map_length; x++) {
				// Cell (y,x) lies in byte (y*len+x)/4; ~(x&3)&3 equals 3-(x&3), so x=1 shifts by 4
				// and takes bits 5..4, and x=0 takes the top two bits.
				maps[y][x] = (datas[(y * map_length + x) / 4] & 0xff) >> ((~ (x & 0x3)) & 0x3) * 2 & 0x3;
			}
		}
		return maps;
	}

	// run-length decoding: bytes with the two top bits set carry 6 bits of the repeat count for the next byte
	byte[] uncompress(byte[] datas, int len) {
		// Output stops at 2500 bytes and any excess is dropped; unfilled bytes stay zero.
		byte[] data_uncompressed=new byte[2500];
		int idx_data_uncompressed=0;
		int idx_data_compressed=0;
		int repeat_len = 0;

		while ( idx_data_compressed < len) {

			// Consecutive count bytes combine: 0xC1, 0xC2, then 0x05 gives (1<<6)+2 = 66 copies of
			// 0x05.
			if ((datas[idx_data_compressed] & 0xc0) == 0xc0) {
				repeat_len <<= 6;
				repeat_len += datas[idx_data_compressed] & 0x3f;
			} else {
				if (repeat_len != 0) {
					for (int j = 0; j < repeat_len && idx_data_uncompressed < data_uncompressed.length; j++) {
						data_uncompressed[idx_data_uncompressed] = datas[idx_data_compressed];
						idx_data_uncompressed ++;
					}
					repeat_len = 0;
				} else if (idx_data_uncompressed < data_uncompressed.length) {
					data_uncompressed[idx_data_uncompressed] = datas[idx_data_compressed];
					idx_data_uncompressed ++;
				}
			}
			idx_data_compressed ++;

		}
		assert idx_data_uncompressed != 2500;
		return data_uncompressed;
	}

}
