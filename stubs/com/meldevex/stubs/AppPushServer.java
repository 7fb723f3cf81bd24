/*
 * Stand-in for the app's push server (Consts.SERVER), which can't be had here. A small HTTP
 * server on a loopback port that serves the push list (/superappmanager/apppush.php) and the
 * pushed apps' icons (/superappmanager/res/<name>.png) from the files of a folder: apppush.xml
 * and res/<name>.png. What the folder does not hold answers 404. The system property
 * "appmanager.server" points the app at it.
 */
package com.meldevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AppPushServer {
	private static final String PREFIX = "/superappmanager/";

	private HttpServer mServer;
	private File mFolder;

	public AppPushServer(File folder, int port) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(PREFIX, this::serve);
		mServer.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		File file = null;
		if (path.equals("apppush.php")) {
			file = new File(mFolder, "apppush.xml");
		} else if (path.startsWith("res/") && path.indexOf('/', 4) < 0 && !path.contains("..")) {
			file = new File(mFolder, path);
		}
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		mServer.stop(0);
	}
}
