/*
 * Opens the named file for reading; on any failure the reader stays null.
 */
package tellanor.CHAT_PROPER;

import java.io.BufferedReader;
import java.io.FileReader;

public class Config {
	BufferedReader in;
	
	public Config(String name) {
		try {
			in = new BufferedReader(new FileReader(name));
		} catch (Exception e) {
			in = null;
		}
	}
}
