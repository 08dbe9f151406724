package com.ralmenix.android.Util.Ftp;

import android.os.Handler;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads one file over FTP. download() reports to its Handler: what = percent while copying,
 * then 1000 done, -1 no such file, -2 too large, -3 size mismatch, -4 error.
 */
public class FtpImpl {

	public static final int DOWNLOAD_DONE = 1000;
	public static final int NO_FILE = -1;
	public static final int FILE_TOO_LARGE = -2;
	public static final int BAD_FILE = -3;
	public static final int ERROR = -4;

	/** Files larger than this are refused. */
	private static final long MAX_SIZE = 100L * 1024 * 1024;

	private final String host;
	private final int port;
	private final String account;
	private final String password;
	private final FTPClient ftp = new FTPClient();

	public FtpImpl(String host, int port, String account, String password) {
		this.host = host;
		this.port = port;
		this.account = account;
		this.password = password;
	}

	/**
	 * Connects and logs in; passive mode, binary transfers.
	 */
	public void openConnect() throws IOException {
		ftp.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			ftp.disconnect();
			throw new IOException("FTP server refused: " + ftp.getReplyString());
		}
		if (!ftp.login(account, password)) {
			ftp.disconnect();
			throw new IOException("FTP login failed for " + account);
		}
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	/**
	 * Copies remotePath to localPath and closes the connection. An IOException is reported as -4
	 * and rethrown.
	 */
	public void download(String remotePath, String localPath, Handler handler) throws IOException {
		try {
			FTPFile[] files = ftp.listFiles(remotePath);
			if (files.length != 1 || !files[0].isFile()) {
				handler.sendEmptyMessage(NO_FILE);
				return;
			}
			long size = files[0].getSize();
			if (size > MAX_SIZE) {
				handler.sendEmptyMessage(FILE_TOO_LARGE);
				return;
			}
			File local = new File(localPath);
			InputStream in = ftp.retrieveFileStream(remotePath);
			if (in == null) {
				handler.sendEmptyMessage(NO_FILE);
				return;
			}
			OutputStream out = new FileOutputStream(local);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int percent = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					int p = size > 0 ? (int) (done * 100 / size) : 100;
					// every step is sent, so CheckUpdate's titles for 1, 2 and 100 all show
					while (percent < p && percent < 100) {
						percent++;
						handler.sendEmptyMessage(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (!ftp.completePendingCommand() || local.length() != size) {
				handler.sendEmptyMessage(BAD_FILE);
				return;
			}
			handler.sendEmptyMessage(DOWNLOAD_DONE);
		} catch (IOException e) {
			handler.sendEmptyMessage(ERROR);
			throw e;
		} finally {
			close();
		}
	}

	private void close() {
		if (ftp.isConnected()) {
			try {
				ftp.logout();
			} catch (IOException ignored) {
			}
			try {
				ftp.disconnect();
			} catch (IOException ignored) {
			}
		}
	}
}
