/*
 * Checks for root by starting su, feeding it the id command and reading the first output line. Any
 * failure to start the process or read from it counts as no root, and the process is destroyed in
 * every case.
 */
package com.dalmenix.wasync2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class RootUtil {
	/**
	 * True only when su runs a command as uid 0.
	 */
	public static boolean canRunRootCommands() {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("su");
			OutputStream os = p.getOutputStream();
			os.write("id\nexit\n".getBytes());
			os.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = in.readLine();
			return line != null && line.contains("uid=0");
		} catch (Exception e) {
			return false;
		} finally {
			if (p != null)
				p.destroy();
		}
	}
}
