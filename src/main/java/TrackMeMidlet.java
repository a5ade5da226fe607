import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TrackMeMidlet extends MIDlet{

	/* Name of the application */
	public static String appName="TrackME";

	/* TrackMe Screen is the display object for this application */
	public TrackMeScreen screen;

	/* The Display object of this application */
	public static Display display;

	/* Reference to the TrackingController, the controller which drives this application */
	public TrackingController tracker;
	
	/* Will be true when the midlet application is in the paused state */
	public boolean paused;
	
	/**
	 * Creates the user interface.
	 */
	 public final void createScreen() {
		if (screen == null) {
			screen = new TrackMeScreen(this);
			screen.refresh();
		}
	}

	 /**
	  * Exits the application or sends it to the background.
	  * 
	  * @param reallyDestroy TRUE to destroy the application, FALSE to pause it and later resume it through startApp
	  */
	 public final void exitApp(boolean reallyDestroy) {		
		try {
			if (reallyDestroy) {
				// Stops the tracker and ends the MIDlet
				destroyApp(true);
				notifyDestroyed();
			} else {
				// set the display`s current value as null
				getDisplay().setCurrent(null);
				// Marks the MIDlet paused so the next startApp shows the existing screen again.
				paused=true;
			}
		} catch (MIDletStateChangeException ex) {

		}
	}

	/**
	 * Initializes this application.
	 */
	private void initApp() {
		// The body runs only once per process, since display is static and stays set afterwards.
		if (display == null) {
			
			display = Display.getDisplay(this);
			screen = new TrackMeScreen(this);
			// The tracker must exist before screen.refresh() runs, because refresh starts tracking
			// through midlet.tracker once a user id is stored.
			tracker = new TrackingController(this);
			screen.refresh();
		}
	}
	
	/**
	 * Returns the Display instance for this MIDlet.
	 *
	 * @return the Display of this MIDlet
	 */
	public final Display getDisplay() {
		return (Display.getDisplay(this));
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() throws MIDletStateChangeException {
		// After pauseApp or Minimize the screen is shown again instead of rebuilding everything;
		// the first start goes through initApp.
		if(paused){
			createScreen();
			getDisplay().setCurrent(screen);
		}else
		   initApp();
		
		paused=false;
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		
		if(tracker!=null){
			tracker.stop();	
		}
		
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
		// getInstance must run before log, because the log form is created only there.
		AppLog.getInstance();
		AppLog.log(AppLog.DEBUG, "PAUSE APP()");
		if(tracker!=null)
			tracker.pauseSession();		
		paused=true;
	}
}
