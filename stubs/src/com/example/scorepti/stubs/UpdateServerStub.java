package com.example.scorepti.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Stand-in for the vendor's update server, which can't be had here. It serves a folder over FTP on
 * port 21 (Apache FtpServer, with the user and password that Main's update check logs in with) and
 * its public/www part over HTTP on port 80, on this machine (stubs/hosts maps the vendor's names
 * here). The folder holds public/www/MAJSCOREPROTECT, whose third name Main compares with its version.
 */
public final class UpdateServerStub {

	private static FtpServerFactory factory;
	private static FtpServer ftp;
	private static HttpServer http;
	private static File root;

	/** Serves the folder, starting the servers the first time. */
	public static synchronized void serve(File folder) throws Exception {
		root = folder;
		if (ftp == null) {
			factory = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(21);
			factory.addListener("default", listener.createListener());
			ftp = factory.createServer();
			ftp.start();

			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", exchange -> {
				File file = new File(root, "public/www" + exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			});
			http.start();
		}
		BaseUser user = new BaseUser();
		user.setName("FTP_USER");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(root.getAbsolutePath());
		factory.getUserManager().save(user);
	}

	public static synchronized void stop() {
		if (ftp != null) {
			ftp.stop();
			http.stop(0);
			ftp = null;
		}
	}
}
