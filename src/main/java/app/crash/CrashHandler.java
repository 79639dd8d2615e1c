/*
 * Records an uncaught exception's stack trace in a report file and then passes the same thread and
 * exception to the handler given at construction, so the usual crash handling still follows the
 * report.
 */
package app.crash;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	public CrashHandler(Thread.UncaughtExceptionHandler pDefaultUEH) {
		defaultUEH = pDefaultUEH;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
		try {
			Random rd = new Random();
			// nextInt(99999) gives 0 to 99998, so the report lands at a path like
			// stackTraceDir/prefix-4711.stacktrace.
			int rdint = rd.nextInt(99999);
			String crsair = "";
			
			crsair = CrashConfig.fileNamePrefix + "-" + Integer.toString(rdint);

			BufferedWriter bos = new BufferedWriter(new FileWriter(
					CrashConfig.stackTraceDir + "/" + crsair + ".stacktrace"));
			try {
				bos.write(CrashConfig.reportHeader + "\n");
				bos.write(CrashConfig.reportInfo + "\n");
				bos.write(result.toString());
				bos.flush();
			} finally {
				bos.close();
			}
			
		} catch (Exception ebos) {
			ebos.printStackTrace();
		}

		defaultUEH.uncaughtException(t, e);
		
	}
}
