/*
 * Runs PHP's built-in web server over the stubs folder on a loopback port, found free by binding
 * port 0 for a moment, and returns once the port accepts connections.
 */
package com.zenralia.smgmedia;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts stubs/media/media.php under PHP's built-in server on a free loopback port.
 */
class MediaServerStub {
	static final File UPLOADS = new File("stubs/media/uploads");

	final Process m_process;
	final String m_strBase;

	MediaServerStub() throws Exception {
		int nPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			nPort = socket.getLocalPort();
		}
		m_strBase = "http://127.0.0.1:" + nPort;
		m_process = new ProcessBuilder("php", "-S", "127.0.0.1:" + nPort, "-t", "stubs")
				.redirectErrorStream(true).redirectOutput(new File("target/php-stub.log")).start();
		// Waits up to 100 tries of 100 ms, which is 10 s, before giving up.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", nPort)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("media server stub did not start");
	}

	void stop() {
		m_process.destroy();
	}
}
