/*
 * Prints a cache path with its [user] token replaced by the OS user name; escaping the opening
 * bracket makes the regex match the token literally.
 */
package it.zalderix.applet.test;

public class testCache {

	public static void main(String[] args) {
		try{
			String cachePath = "C:/Users/[user]/AppData/Local/Microsoft/Windows/Temporary Internet Files/";
			String user = System.getProperty("user.name");
			
			System.out.println(cachePath.replaceAll("\\[user]", user));
			
		}catch (Exception e) {
			System.out.println(e);
		}
	}

}
