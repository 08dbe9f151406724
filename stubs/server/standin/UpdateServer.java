// Stand-in for the maker's update server (not the real service): Apache FtpServer on
// 127.0.0.1:2121 (passive data ports 2122-2129 on 127.0.0.1) with one account whose home, a temporary
// folder, holds the offered files under update/: an app apk, an MCU firmware (.mcu) and a Wi-Fi module
// firmware (.bin), each a few bytes of generated text.
package standin;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

	public static final int PORT = 2121;
	/** Sent in SOFTWARE_DOWNLOAD Accout / Password. */
	public static final String USER = "update";
	public static final String PASSWORD = "update123";
	/** Folder of the files in the account's home; the ADDR path is DIR + "/" + file. */
	public static final String DIR = "update";
	/** The app (version Cloud.appVersion). */
	public static final String APK = "roomba_2.0.apk";
	/** MCU firmware: CheckUpdate sets MCU_Version to the name without ".mcu". */
	public static final String MCU = "HRMCU__1.0.7.mcu";
	/** Wi-Fi module firmware: CheckUpdate sets Module_Version_Normal to the name minus 6 characters. */
	public static final String BIN = "HRWIFI_1.0.7_0.bin";

	/** The account's home folder (a temporary folder, deleted by stop()). */
	public File home;
	private FtpServer server;

	public void start() throws IOException, FtpException {
		home = Files.createTempDirectory("standin-ftp").toFile();
		File dir = new File(home, DIR);
		dir.mkdirs();
		for (String name : new String[] { APK, MCU, BIN }) {
			Files.write(new File(dir, name).toPath(), ("stand-in update file " + name + "\n").getBytes(StandardCharsets.UTF_8));
		}

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(PORT);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassivePorts("2122-2129");
		data.setActiveLocalAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getAbsolutePath());
		users.save(user);

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop();
		server = null;
		if (home != null)
			delete(home);
		home = null;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
