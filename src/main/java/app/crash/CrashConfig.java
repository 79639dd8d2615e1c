package app.crash;

/**
 * Where and under which name CrashHandler writes a report, and the two lines it starts with.
 * AppInitializer fills these in.
 */
public class CrashConfig {
	public static String fileNamePrefix = "crash";
	public static String stackTraceDir = ".";
	public static String reportHeader = "";
	public static String reportInfo = "";
}
