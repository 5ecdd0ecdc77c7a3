/*
 * Runs one sync exchange on its own thread. run() connects a socket to the host and port given by
 * setTarget, wraps it in a UTF-8 line reader and writer, and wakes any thread waiting on this
 * object. It then hands control to the subclass's process(), which talks through sendCommand,
 * readCommand and readFeedback. Failures while connecting or exchanging are logged and kept as the
 * last error text instead of being thrown. The socket is closed and the end runnable runs whatever
 * the outcome, so setTarget must be called before start().
 */
package com.dalmenix.wasync2;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A sync job that connects back to the desktop program and runs its exchange over that socket.
 */
public abstract class AbsSyncThread extends Thread {

	public static class LocalException extends Exception {
		public LocalException(String message) {
			super(message);
		}
	}

	public static class RemoteException extends Exception {
		public RemoteException(String message) {
			super(message);
		}
	}

	public static class SocketDataTransferException extends Exception {
		public SocketDataTransferException(String message) {
			super(message);
		}
	}

	private final int m_socketTimeout;
	private final Runnable m_endRunnable;
	private String m_host;
	private int m_port;
	private volatile String m_lastErr = "";
	private BufferedReader m_in;
	private Writer m_out;

	public AbsSyncThread(Context context, int socketTimeout, Runnable endRunnable) {
		m_socketTimeout = socketTimeout;
		m_endRunnable = endRunnable;
	}

	void setTarget(String host, int port) {
		m_host = host;
		m_port = port;
	}

	protected abstract void process() throws LocalException, RemoteException, SocketDataTransferException;

	/**
	 * Each command is one line: cmd and params are joined with no separator and ended by a
	 * newline. Pass flush as false to batch several commands before one flush.
	 */
	protected void sendCommand(String cmd, String params, boolean flush) throws SocketDataTransferException {
		try {
			m_out.write(cmd + params + "\n");
			if (flush)
				m_out.flush();
		} catch (IOException e) {
			throw new SocketDataTransferException(e.getMessage());
		}
	}

	/**
	 * A null from readLine means the peer closed the stream, so it is raised as a transfer error
	 * rather than returned.
	 */
	protected String readCommand() throws SocketDataTransferException {
		try {
			String line = m_in.readLine();
			if (line == null)
				throw new SocketDataTransferException("connection closed");
			return line;
		} catch (IOException e) {
			throw new SocketDataTransferException(e.getMessage());
		}
	}

	/**
	 * Any reply line that does not start with expected, such as an error line from the desktop,
	 * becomes a RemoteException whose message is that whole line.
	 */
	protected String readFeedback(String expected) throws RemoteException, SocketDataTransferException {
		String line = readCommand();
		if (!line.startsWith(expected))
			throw new RemoteException(line);
		return line;
	}

	public String getLastSocketErr() {
		return m_lastErr;
	}

	private void setError(Exception e) {
		Log.e(getClass().getName(), "", e);
		// Some exceptions carry no message; toString still gives at least the class name for the
		// error text.
		m_lastErr = e.getMessage() == null ? e.toString() : e.getMessage();
	}

	@Override
	public void run() {
		Socket sock = new Socket();
		boolean connected = false;
		try {
			try {
				sock.connect(new InetSocketAddress(m_host, m_port), m_socketTimeout);
				sock.setSoTimeout(m_socketTimeout);
				m_in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
				m_out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
				connected = true;
			} catch (Exception e) {
				setError(e);
			}
			// SyncService waits on this thread until the connection is made or has failed.
			synchronized (this) {
				notifyAll();
			}
			// When connecting failed, the error is already recorded and process() is skipped; the
			// finally block still closes the socket and runs the end callback.
			if (connected)
				process();
		} catch (Exception e) {
			setError(e);
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
			if (m_endRunnable != null)
				m_endRunnable.run();
		}
	}
}
