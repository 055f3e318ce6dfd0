/*
 * Holds global flags shared by the whole app; isDriver is passed into order queries.
 */
package space.cymeria.cab;

/**
 *	AppConf - Cab应用全局配置
 */
public class AppConf{
	public static boolean isDriver = true;
	
	public static boolean isDebugging = false;
}
