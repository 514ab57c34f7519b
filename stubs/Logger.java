// Stand-in for the in-app browser's UI library: its log, printed on the console.
public final class Logger {

	public static void info(String message) {
		System.out.println("INFO " + message);
	}

	public static void warn(String message) {
		System.out.println("WARN " + message);
	}

	public static void warn(String message, Throwable error) {
		System.out.println("WARN " + message + " " + error);
	}

	public static void error(String message) {
		System.out.println("ERROR " + message);
	}

	public static void error(String message, Throwable error) {
		System.out.println("ERROR " + message + " " + error);
	}
}
