/*
 * Holds one lazily created AppLog and a LogForm named "logger", both made by the first getInstance
 * call; init and prepare just forward to it. The static log, setListener, show and setDisplay
 * methods cast that form to LogForm and delegate to it, so getInstance must run before any of
 * them.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

public final class AppLog {
	 
	private static AppLog instance=null;
	
	private static Object logger=null;
	
	private AppLog(){
		
	}
	
	public static synchronized AppLog getInstance(){
		if(instance==null){
			instance= new AppLog();
			logger=new LogForm("logger");
		}
		return instance;
	}
	
	/**
	 * Same as getInstance.
	 */
	public static AppLog init(){
		return getInstance();
	}
	
	/**
	 * Same as getInstance.
	 */
	public static AppLog prepare(){
		return getInstance();
	}
	
	public static Object getLogger(){
		return logger;
	}
	
	public final static int DEBUG=0;
	
	public static synchronized void log(int level,String text){
		((LogForm)logger).appendLog(level, text);

	}
	
	public static void setListener(CommandListener listener){
		((LogForm)logger).setListener(listener);
	}
	
	public static void show(){
		((LogForm)logger).flushLogs();
	}
	
	public static void setDisplay(Display display){
		((LogForm)logger).setDisplay(display);
	}
	
}
