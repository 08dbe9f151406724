/*
 * Handles software-update notices pushed over the TCP client and turns them into downloads. Each
 * notice's FTP address is split into a remote path and a local cache path, which are stored at a
 * growing index in two parallel lists. Firmware files (".bin", ".mcu") are downloaded silently. An
 * APK notice opens a confirm dialog whose positive button downloads that entry and starts the
 * package installer. setContext must come before init, which registers the receiver, builds the
 * dialog and creates the Handlers. Those Handlers bind to the calling thread's Looper and carry
 * download results back from worker threads; the downloading flag is copied into StatisticStore.
 */
package com.ralmenix.android.roomba.receive;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.ralmenix.android.Util.Ftp.FtpImpl;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.StatisticStore;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.widget.RoombaDialog;
import com.jokoin.client.AutoResponseMessageReceiver;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheckUpdate implements MessageReceiver {

	private static final String TAG = "CheckUpdate";
	/**
	 * Kept so that unregisterMessageReceiver removes the same wrapper object that init registered.
	 */
	private AutoResponseMessageReceiver autoResponse = null;
	private Handler mUpdateHandler;
	private Handler mCheckResultHandler;
	private Handler mNotifyHandler;
	private Handler mModuleHandler; //模糊提示,Module更新

	public NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * The single id used to post, update and cancel the progress notification.
	 */
	private int notifyId = 102;
	private RoombaDialog roombaDialog_;
	private Thread downThread = null;
	/**
	 * Set when a ".bin" or ".mcu" notice arrives and cleared by an APK notice; while set,
	 * showMessageDialog shows nothing and the silent download threads go ahead.
	 */
	private boolean isModuleUpdate = false;
	private boolean isMcuUpdate = false;
	PackageInfo mPackageInfo;
	private String mAccount;
	private String mPwd;
	private String mRemoteFileStr;
	private String mLocalFileStr;
	private String mLocalFilename;
	private Activity activity;
	private boolean isAutoCheck;
	boolean hasNewVersion;
	boolean isDialogDis;
	private boolean downLoding;
	/**
	 * Starts at -1 and is incremented before each processFileString, so the first announced file
	 * is stored at index 0 of both lists.
	 */
	private int count = -1;
	/**
	 * 应用(apk)在下载列表中的位置
	 */
	private int apkIndex = -1;
	/**
	 * 远程要下载的文件。可能包含多个APK的更新，比如：APP、module信息
	 */
	private List<String> mRemoteFileStrList = new ArrayList<>();
	/**
	 * 本地要保存的文件。与远程下载的文件一一对应
	 */
	private List<String> mLocalFileStrList = new ArrayList<>();

	/**
	 * mPackageInfo supplies the version that reportConfig() sends. The Handlers are created here,
	 * so init must run on a thread that has a Looper.
	 */
	public void init() {
		PackageManager pm = SmartHomeApplication.context.getPackageManager();

		try {
			mPackageInfo = pm.getPackageInfo(SmartHomeApplication.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		autoResponse = new AutoResponseMessageReceiver(this);
		TcpClient.getTcpClient(activity).registerMessageReceiver(autoResponse);

		roombaDialog_ = setRoombaDialog_(roombaDialog_);
		registerObserverAndDownload();
	}

	/**
	 * Relies on mBuilder and mNotificationManager, which only initNotify creates, and initNotify
	 * runs only after an APK notice.
	 */
	public void sendNotify() {
		showProgressNotify();
		downLoding = true;
		StatisticStore.isDownloading = downLoding;
		StatisticStore.downloadFile = mLocalFileStr;
	}

	/**
	 * Does nothing until the notification manager exists. Dropping queued messages stops a late
	 * progress update from posting the notification again after it has been cancelled.
	 */
	public void cancle() {
		if (mNotificationManager != null) {
			if (downThread != null && downThread.isAlive())
				downThread.interrupt();
			mUpdateHandler.removeCallbacksAndMessages(null);
			mNotificationManager.cancel(notifyId);
		}
	}

	private RoombaDialog setRoombaDialog_(RoombaDialog roombaDialog_) {
		final RoombaDialog roombaDialog = new RoombaDialog(activity, StringUtils.getString(R.string.dialog_software_update), StringUtils.getString(R.string.dialog_software_update_tip));
		roombaDialog.setOnSureListener(new RoombaDialog.OnSureListener() {

			@Override
			public void OnPositiveListener() {
				// 启动新线程，下载最新的版本
				downThread = new Thread(new Runnable() {

					@Override
					public void run() {
						downLoding = true;
						FtpImpl mFtp = new FtpImpl(SmartHomeApplication.UasInfo.getFtpHost(), SmartHomeApplication.UasInfo.getFtpPort(),
								mAccount, mPwd);

						try {
							mFtp.openConnect();
							mFtp.download(mRemoteFileStrList.get(apkIndex), mLocalFileStrList.get(apkIndex), mUpdateHandler);

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Clears the flag whether the transfer ended normally or with an
							// IOException.
							downLoding = false;
						}
					}
				});
				downThread.start();
			}
		});
		return roombaDialog;
	}


	/**
	 * 处理版本更新
	 */
	public void registerObserverAndDownload() {

		// what 1 means a firmware notice and starts silent downloads; what 0 means an APK notice
		// and shows the prompt.
		mNotifyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					isModuleUpdate = true;
					if (mRemoteFileStrList.size() > 0) {
						// Starts one thread for every file recorded so far, not only the newest.
						// Each thread reads isModuleUpdate when it runs, so if an APK notice has
						// cleared the flag by then, that thread skips its download.
						for(int i =0; i <mRemoteFileStrList.size();i++) {
							// The anonymous Runnable can only capture an effectively final copy of
							// the loop index.
							final int finalI = i;
							downThread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										if (isModuleUpdate) {
											FtpImpl mFtp = new FtpImpl(SmartHomeApplication.UasInfo.getFtpHost(), SmartHomeApplication.UasInfo.getFtpPort(), mAccount, mPwd);
											mFtp.openConnect();
											mFtp.download(mRemoteFileStrList.get(finalI), mLocalFileStrList.get(finalI), mModuleHandler);//如果是模型文件先默默下载
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									downLoding = false;
								}
							});
							downThread.start();
						}
					} else {
						Log.e(TAG, StringUtils.getString(R.string.dialog_up_version_msg_connect_error));
					}
				} else if (msg.what == 0) {
					isModuleUpdate = false;
					// 显示更新提示
					initNotify();

					mCheckResultHandler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							String result = (String) msg.obj;
							showMessageDialog(-1, result);
						}
					};

					// Labels the cancel button "ask me later" and the positive button "update
					// now"; the positive button starts the download thread built in
					// setRoombaDialog_.
					roombaDialog_.show();
					roombaDialog_.setCancel(R.string.ask_me_later);
					roombaDialog_.setSure(R.string.update_now);
				}
			}
		};

		// While a firmware update is active, only DOWNLOAD_DONE changes the flag; every other code
		// just refreshes StatisticStore.
		mModuleHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (isModuleUpdate) {
					switch (msg.what) {
						case FtpImpl.DOWNLOAD_DONE:
							downLoding = false;
							Log.e(TAG, "1000");
							break;

					}
				}
				StatisticStore.isDownloading = downLoding;
			}
		};


		// 下载新版本状态监听
		mUpdateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case FtpImpl.DOWNLOAD_DONE:
						downLoding = false;

						mNotificationManager.cancel(notifyId);
						installApk();

						break;
					case FtpImpl.NO_FILE:
						mNotificationManager.cancel(notifyId);
						showMessageDialog(R.string.dialog_up_version_msg_nofile, null);
						downLoding = false;
						break;
					// After this message the installer is still launched on the local file.
					case FtpImpl.FILE_TOO_LARGE:
						mNotificationManager.cancel(notifyId);
						showMessageDialog(R.string.dialog_up_version_msg_filelarge, null);
						downLoding = false;
						//安装APK
						installApk();
						break;
					case FtpImpl.BAD_FILE:
						mNotificationManager.cancel(notifyId);
						showMessageDialog(R.string.dialog_up_version_msg_errorfile, null);
						downLoding = false;
						break;
					case FtpImpl.ERROR:
						mNotificationManager.cancel(notifyId);
						showMessageDialog(R.string.dialog_up_version_msg_error, null);
						downLoding = false;
						break;
					// For example, what 2 shows the "download" title with a bar at 2 of 100, and
					// what 100 shows the completed title.
					default:
						downLoding = true;
						setNotify(msg.what);
						break;


				}
				StatisticStore.isDownloading = downLoding;
			}
		};

		// Handles result strings from reportConfig and versionCheck; resid -1 tells
		// showMessageDialog to show the text itself.
		mCheckResultHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				showMessageDialog(-1, result);
			}
		};

	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application context,
	 * not from an Activity.
	 */
	private void installApk() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(new File(mLocalFileStrList.get(apkIndex))), type);
		SmartHomeApplication.context.startActivity(intent);
	}

	private void processFileString(String add) {
		int i = add.indexOf(":21/");
		mRemoteFileStr = add.substring(i + 4);

		mLocalFilename = add.substring(add.lastIndexOf("/") + 1);

		mLocalFileStr = SmartHomeApplication.CachePath + mLocalFilename;
		Log.e("CheckUpdate ", mLocalFilename);

		// Inserting at count works because each notice adds exactly one entry, so count always
		// equals the current list size.
		mRemoteFileStrList.add(count, mRemoteFileStr);
		mLocalFileStrList.add(count, mLocalFileStr);

		if (mLocalFilename.contains(".bin")) {
			// Drops the last six characters, which are ".bin" and the two characters before it:
			// "HR105ab.bin" becomes "HR105".
			SmartHomeApplication.Module_Version_Normal = mLocalFilename.substring(0, mLocalFilename.length() - 6);
		}
		if (mLocalFilename.contains(".mcu")) {
			isModuleUpdate = true;
			// Drops only the four-character ".mcu" extension.
			SmartHomeApplication.MCU_Version = mLocalFilename.substring(0, mLocalFilename.length() - 4);
		}
	}

	/**
	 * 更新对话框
	 *
	 * @param resid   在配置文件中的ID
	 * @param message 信息内容
	 */
	private void showMessageDialog(int resid, String message) {
		// Firmware updates never show dialogs. A finishing Activity gets a Toast instead, so no
		// window is attached to a closing screen.
		if (!isModuleUpdate) {
			// 修复bug dialog window leak
			if (activity.isFinishing()) {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				return;
			} else {
				// On a manual check the user gets a detailed dialog; on an automatic check only a
				// generic failure Toast is shown.
				if (!isAutoCheck) {
					RoombaDialog roombaDialog;
					if (resid == -1) {
						roombaDialog = new RoombaDialog(activity, R.string.dialog_title, message);
					} else {
						roombaDialog = new RoombaDialog(activity, R.string.dialog_up_version_title, resid);
					}

					roombaDialog.setOneButton(StringUtils.getString(R.string.sure));
					roombaDialog.show();
				} else {
					Toast.makeText(activity, StringUtils.getString(R.string.dialog_download_fail), Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * 设备上报的安卓系统下载信息
	 */
	public void reportConfig() {
		// On a worker thread, sends the app name and its version to the server. A result of "0"
		// means the request was accepted: versionCheck is scheduled 3 s later, which gives a
		// SOFTWARE_DOWNLOAD notice time to set hasNewVersion. Any other result is shown as text.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String result = TcpClient.reportConfigInfo(StringUtils.getString(R.string.app_update_name), mPackageInfo.versionName);
					//1，请求UAS成功，判断是否需要更新;2，请求UAS失败，则发送msg
					if (!result.equalsIgnoreCase("0")) {
						Message msg = mCheckResultHandler.obtainMessage();
						msg.obj = result;
						mCheckResultHandler.sendMessage(msg);
						return;
					}
					mCheckResultHandler.postDelayed(versionCheck, 3000);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "请求超时");
				}
			}
		}).start();
	}

	/**
	 * 设备上报系统和外围设系统的下载信息
	 */
	public void reportConfig(final List<String> namelist, final List<String> versionList) {
		// Reports several names with their versions; the server's reply is not read.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					TcpClient.reportConfigInfo(namelist, versionList);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "请求超时");
				}
			}
		}).start();
	}

	/**
	 * Shows "no new version" only for a manual check when no download notice arrived before the 3
	 * s delay ran out.
	 */
	private Runnable versionCheck = new Runnable() {

		@Override
		public void run() {
			if (!hasNewVersion && !isAutoCheck) {
				Message msg = mCheckResultHandler.obtainMessage();
				msg.obj = StringUtils.getString(R.string.dialog_software_no_version);
				mCheckResultHandler.sendMessage(msg);
			}
		}
	};

	public void setContext(Activity context) {
		activity = context;
	}

	public void setAutoCheck(boolean isAuto) {
		isAutoCheck = isAuto;
	}

	@Override
	public void onMessageReceived(MessageDispatcher messageDispatcher, com.jokoin.client.protocol.Message message) {
		// The account and password are reused for every later FTP connection, and only the first
		// child element is read as the file address.
		Body body = message.getBody("SOFTWARE_DOWNLOAD");
		Log.d(TAG, ProtocolXmlTool.renderToXml(message));
		hasNewVersion = true;
		mAccount = body.getAttribute("Accout");
		mPwd = body.getAttribute("Password");
		String addr = body.getChildren().get(0).getText();

		count++;

		processFileString(addr);

		Log.d(TAG, "a:" + mAccount + " add:" + addr + " re:" + mRemoteFileStr + " loc:" + mLocalFileStr);
		// The type is chosen from the last three characters of the address. Any other suffix is
		// recorded in the lists but sends no message to mNotifyHandler.
		if (addr.substring(addr.length() - 3, addr.length()).equals("bin")) {
			isModuleUpdate = true;
			// Removes any older cached copy before the new file is downloaded.
			compareTo(mLocalFilename);
			mNotifyHandler.sendEmptyMessage(1);
		} else if (addr.substring(addr.length() - 3, addr.length()).equals("mcu")) {
			isModuleUpdate = true;
			isMcuUpdate = true;
			compareTo(mLocalFilename);
			mNotifyHandler.sendEmptyMessage(1);
		} else if (addr.substring(addr.length() - 3, addr.length()).equals("apk")) {
			isModuleUpdate = false;
			// Makes the dialog's download and installApk use the entry that was just recorded.
			apkIndex = count;
			mNotifyHandler.sendEmptyMessage(0);
		}
	}

	//比较下载的版本与本地的版本
	private void compareTo(String remoteName) {

		List<String> _mcuList = new ArrayList<>();
		//保存的本地的
		List<String> sdFileList = new ArrayList<>();
		if (!isMcuUpdate) {
			// If the cache directory is missing, findFiles only nulls its own parameter, so the
			// caller's list stays empty and nothing is deleted.
			findFiles(".bin", SmartHomeApplication.CachePath, sdFileList);
		} else {
			findFiles(".mcu", SmartHomeApplication.CachePath, _mcuList);
		}

		//本地存放有bin文件 并且当前的不是mcu
		if (sdFileList.size() > 0 && !isMcuUpdate) {
			for (int i = 0; i < sdFileList.size(); i++) {
				String sdVersion = sdFileList.get(i).substring(sdFileList.get(i).lastIndexOf("/HR") + 1, sdFileList.get(i).indexOf(".bin") - 2);
				//获取并且包含.bin文件
				int position_back = remoteName.indexOf(".bin");
				int position_front = remoteName.lastIndexOf("/HR");
				String remoteVersion = remoteName.substring(position_front + 1, position_back - 2);
				if (remoteVersion.compareTo(sdVersion) > 0) {
					deletefile(sdFileList.get(i));
				}
			}

		} else if (isMcuUpdate && _mcuList.size() > 0) {  //如果当前的更新是mcu并且本地有更新的文件数组
			// Only the first cached ".mcu" file is compared, by its whole file name against the
			// remote name.
			int position = _mcuList.get(0).lastIndexOf("/");
			String sdVersion = _mcuList.get(0).substring(position + 1, _mcuList.get(0).length());
			if (remoteName.compareTo(sdVersion) > 0) {
				deletefile(_mcuList.get(0));
			}
		}
	}

	@Override
	public Object acceptMessageType() {
		return "MSG_SOFTWARE_UPDATE_NOTIFY_REQ";
	}

	public void unregisterMessageReceiver() {
		if (autoResponse != null) {
			TcpClient.getTcpClient(activity).unregisterMessageReceiver(autoResponse);
		}
	}

	//标准类型notification,用来显示下载进度
	public void showProgressNotify() {
		mBuilder.setContentTitle(StringUtils.getString(R.string.waiting_down)).setContentText(StringUtils.getString(R.string.progress));
		mBuilder.setProgress(100, 0, false);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * Marked ongoing and not auto-cancelled, so the notification stays until cancel(notifyId) is
	 * called.
	 */
	private void initNotify() {
		// NotificationManager
		mNotificationManager = (NotificationManager) activity.getSystemService(activity.NOTIFICATION_SERVICE);

		mBuilder = new NotificationCompat.Builder(activity);
		mBuilder.setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示
				.setContentIntent(getDefalutIntent())
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				// 设置该通知优先级
				.setAutoCancel(false)// 设置这个标志当用户单击面板就可以让通知将自动取消
				.setOngoing(true)// ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
				.setSmallIcon(R.drawable.ic_roomba_item);
	}

	public void setNotify(int progress) {
		switch (progress) {
			case 1:
				mBuilder.setContentTitle(StringUtils.getString(R.string.start_down)).setContentText(StringUtils.getString(R.string.progress));

				break;

			case 2:
				mBuilder.setContentTitle(StringUtils.getString(R.string.download)).setContentText(StringUtils.getString(R.string.progress));
				break;
			case 100:
				mBuilder.setContentTitle(StringUtils.getString(R.string.complete_down)).setContentText(StringUtils.getString(R.string.progress));

				break;
		}
		// 取当前进度，分为最大进度，当前进度，是否是不明确的进度
		mBuilder.setProgress(100, progress, false);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	// 设置等待页面的PendingInent
	public PendingIntent getDefalutIntent() {
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, // 跟activity绑定
				1,
				new Intent(), // 這個是点击notification跳转的页面。但是这里没有页面。所以我们不应该设为Null.给他一个空的Intent就可以了
				2);
		return pendingIntent;
	}

	/***
	 * 遍历目录下的文件
	 *
	 * @param filenameSuffix 文件名称后缀
	 * @param path 遍历的目录
	 * @param currentFilenameList 当前目录下的文件列表
	 * @return
	 */
	public List<String> findFiles(String filenameSuffix, String path, List<String> currentFilenameList) {

		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			for (File f : file.listFiles()) {
				if (f.isDirectory()) {
					findFiles(filenameSuffix, f.getAbsolutePath(), currentFilenameList);
				} else if (f.getAbsolutePath().endsWith(filenameSuffix)) {
					currentFilenameList.add(f.getAbsolutePath());
				}
			}
		} else {
			currentFilenameList = null;
		}
		return currentFilenameList;
	}

	/**
	 * 查找文件是否存在
	 *
	 * @param path
	 * @return
	 */
	private String findFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		return path;
	}

	private void deletefile(String path) {
		File f = new File(path);
		f.delete();

	}

}
