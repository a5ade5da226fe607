/*
 * Main canvas of the tracking MIDlet, which also runs the first-run flow and owns the About,
 * License and Settings forms. refresh decides what to show: without the acceptance record in the
 * "trackme" store it shows the license, accepting writes that record and opens Settings, and once
 * a mobile number is saved in the "userSettings" store the canvas is shown and the midlet's
 * tracker is started. commandAction routes each command by the displayable it came from. paint
 * draws the Vector of status lines through a word-wrapper whose cursor lives in fields shared by
 * drawText, hasMore, nextLine, findBreak and nextBreak.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class TrackMeScreen extends Canvas implements CommandListener {

	/**
	 * Each form is built once by its create method and then reused; commandAction tells the forms
	 * apart by comparing the source displayable with these references.
	 */
	public Form settingsForm,aboutForm,licenseForm;
	/**
	 * Number entry on the Settings form; its string is read when OK is pressed.
	 */
	public TextField number;
	
	/* The user's mobile number */
	public String userId=null;
	
	/* The url of the tracking server */
	public  String serverUrl=null;
	
	/* The port of the server url */
	public String serverPort=null;
	
	/* Commands for the main screen*/
	public Command aboutCommand = new Command("About", Command.SCREEN, 1);
	public Command settingsCommand = new Command("Settings", Command.SCREEN, 2);
	public Command exitCommand = new Command("Exit", Command.SCREEN, 3);
	public Command minimizeCommand = new Command("Minimize", Command.EXIT, 1);
	
	/**
	 * Accept and Reject are created with the license form; okCommand is assigned by both
	 * createAboutForm and createSettingsForm.
	 */
	public Command okCommand, acceptCommand, rejectCommand;

	/* The TrackMeMidlet */
	public TrackMeMidlet midlet;

	/**
	 * Status lines painted top to bottom, the first in bold; setLines replaces the whole Vector.
	 */
	public Vector lines;
	/**
	 * started is set once refresh has started the tracker, so closing Settings later does not call
	 * refresh again; keyArmed is set by the 0 key and consumed by 5.
	 */
	public boolean started = false, keyArmed = false;
	
	/*The product,version, build, variant to be displayed in the About menu */
	public String product="TRACKME",platform="J2ME",variant="BP",version="0.1.3";

	// Word-wrap state
	public Font font;
	/**
	 * Word-wrap cursor: text and textLength describe the string being wrapped, maxWidth is the
	 * pixel limit, segStart is where the segment being measured begins, and pos is where the next
	 * returned substring begins.
	 */
	public String text;
	public int textLength, maxWidth, segStart, pos;
	
	/**
	 * Constructor
	 */
	public TrackMeScreen(TrackMeMidlet m) {

		midlet = m;
		addCommand(settingsCommand);
		addCommand(aboutCommand);
		addCommand(exitCommand);
		addCommand(minimizeCommand);
		// Commands of the canvas itself arrive in commandAction with displayable == this.
		setCommandListener(this);

		lines = new Vector(10);
		// serverUrl and serverPort are still null here; they are filled only by loadSettings or
		// createSettingsForm.
		System.out.println("Jad properties " + serverUrl + ","+ serverPort);
		// Placeholder text painted until setLines supplies real content.
		lines.addElement("Initializing...");

	}

	public final void refresh() {
		// A missing or empty "trackme" store means the license has not been accepted yet.
		if (!hasStore()) {
			// force license agrement form
			Display display = midlet.getDisplay();
			display.setCurrent(createLicenseForm());
		} else {
			// Create the main screen and send update
			loadSettings();
			// loadSettings has just overwritten userId when a saved record exists; otherwise it
			// keeps its previous value.
			if (userId == null || userId.length() == 0) {
				midlet.getDisplay().setCurrent(createSettingsForm());
			} else {
				// Once tracking starts the Settings command is removed, so the number can no
				// longer be edited from the canvas.
				removeCommand(settingsCommand);
				midlet.getDisplay().setCurrent(this);
				// The tracker is started from this branch after both the license and a number
				// exist; started keeps commandAction from running refresh again.
				midlet.tracker.start();
				started = true;
			}
		}
		repaint();
	}

	/**
	 * @param p
	 *            the lines to set
	 */
	public final void setLines(Vector p) {
		// Empties the previous Vector before dropping it, so any other holder of that Vector sees
		// it cleared; p itself is kept by reference.
		lines.removeAllElements();
		lines = p;
		repaint();
	}

	/**
	 * Draws the text wrapped to the given width.
	 * @param g the graphics context
	 * @param s the text to draw
	 * @param x the left position
	 * @param y the top position
	 * @param mWidth the maximum line width
	 * @param f the font to use
	 * @param anchor the anchor for each line
	 * @return the y position below the last drawn line
	 */
	private int drawText(Graphics g, String s, int x, int y, int mWidth,
			Font f, int anchor) {
		// Copies the arguments into the wrap fields so hasMore, nextLine and findBreak share one
		// cursor.
		font = f;
		text = s;
		textLength = s.length();
		maxWidth = mWidth;

		segStart = pos = 0;

		// Line pitch is the font height plus a one-pixel gap.
		int maxHeight = font.getHeight() + 1;

		g.setFont(font);
		while (hasMore()) {
			g.drawString(nextLine().trim(), x, y, Graphics.TOP | anchor);
			y += maxHeight;
		}
		// The returned y lets paint stack the next item directly below this one.
		return y;
	}

	/**
	 * Empty text yields no line.
	 */
	private boolean hasMore() {
		// findBreak sets segStart to textLength once the remaining text fits on one line.
		if (segStart < textLength) {
			return true;
		} else {
			return false;
		}
	}

	private String nextLine() {
		int length = text.length();
		// findBreak moves segStart to the break and returns it; the line is text from pos up to
		// there. Example "ab cd" where only "ab" fits: the break is 2, the line is "ab", the space
		// at 2 is skipped so segStart and pos become 3, and the next call yields "cd".
		int breakPoint = findBreak();

		if ((pos >= length) || breakPoint > length) {
			return null;
		}
		String subStr = text.substring(pos, breakPoint);
		pos = breakPoint;

		// The separator is skipped only when it is not the last character; segStart and pos move
		// together so the next segment starts after it.
		if ((text.length() - 1) > pos)
			if ((text.charAt(pos) == '\n') || (text.charAt(pos) == ' ')) {
				segStart++;
				pos++;
			}

		return subStr;
	}

	private int findBreak() {
		// Starts with the first word ending after segStart and measures its pixel width.
		int nextbreak = nextBreak(segStart);
		String newStr = text.substring(segStart, nextbreak);
		int segmentLength = font.stringWidth(newStr);
		int lastBreakPoint = -1;

		// Extends the candidate word by word while it still fits, remembering the last space; a
		// newline ends the line at once.
		while ((nextbreak < textLength) && (segmentLength <= maxWidth)) {
			if (text.charAt(nextbreak) == ' ') // If space comes.
			{
				lastBreakPoint = nextbreak;
			} else if (text.charAt(nextbreak) == '\n') {
				lastBreakPoint = nextbreak;
				break;
			}
			nextbreak++;
			if (nextbreak < textLength) {
				nextbreak = nextBreak(nextbreak);
				newStr = text.substring(segStart, nextbreak);
				segmentLength = font.stringWidth(newStr);
			}
		}
		// Whole remainder fits: segStart goes to the end. Break equals segStart: step one ahead so
		// the loop cannot stall on a zero-length line. No space seen, as when the first word is
		// too wide: break after that word, so it gets its own line unsplit. Otherwise break at the
		// last space that fitted. Example "abcdef gh" with "abcdef" too wide: lastBreakPoint stays
		// -1, so segStart becomes 6.
		if (nextbreak == textLength && segmentLength <= maxWidth)
			segStart = nextbreak;
		else if (lastBreakPoint == segStart)
			segStart++; // make progress.
		else if (lastBreakPoint < segStart)
			segStart = nextbreak;
		else
			segStart = lastBreakPoint;

		return segStart;
	}

	/**
	 * Returns the nearer of the next space or newline at or after index, or textLength if neither
	 * follows. Example "ab\ncd" from 0: no space gives 5, the newline gives 2, so 2 is returned.
	 */
	private int nextBreak(int index) {
		int b = text.indexOf(' ', index);
		int c = text.indexOf('\n', index);

		if (b == -1)
			b = textLength;
		if (c == -1)
			c = textLength;

		if (b < c)
			return b;
		else
			return c;
	}

	/**
	 * Paints the display.
	 *
	 * @param g
	 *            the graphics context
	 */
	public final void paint(Graphics g) {

		// Text starts 10% down the canvas. The x margin is 2% of the width and the wrap width is
		// 96%, so a 240-pixel-wide canvas starts lines at x=4 and wraps at 230 pixels.
		int y = getHeight() * 10 / 100;
		int xLoc = getWidth();
		// This local font hides the field of the same name; drawText then stores it into the
		// field.
		Font f,font=null;

		// Clears the whole canvas to white before drawing in black.
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 0);

		boolean first = true;

		for (int i = 0; i < lines.size(); i++) {

			// Only the first line is bold; the rest use the plain medium system font.
			if (first) {
				f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM);
				g.setFont(f);
				font=f;
				first = false;
			} else {
				f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_MEDIUM);
				g.setFont(f);
				font=f;
			}
			String item=(String) lines.elementAt(i);
			// The wrap width leaves the same 2% margin on the right.
			y = drawText(g, item, xLoc * 2 / 100, y, xLoc * 96 / 100,
					font, Graphics.TOP | Graphics.LEFT);
		}
	}

	// ########### Control Commands

	/**
	 * Called by the system when a command action has occurred.
	 *
	 */
	public final void commandAction(Command command, Displayable displayable) {

		// ############ Controls from TrackMeScreen screen

		if (displayable == this) {
			if (command == aboutCommand) {
				midlet.getDisplay().setCurrent(createAboutForm());
				return;
			}
			if (command == exitCommand || command == minimizeCommand) {

				// Minimize calls exitApp(false), which clears the current displayable and marks
				// the midlet paused; Exit destroys it, stopping the tracker.
				if (command == minimizeCommand)
					midlet.exitApp(false);
				else
					midlet.exitApp(true);
				return;
			}
			if (command == settingsCommand) {
				midlet.getDisplay().setCurrent(createSettingsForm());
				return;
			}
		}
		
		// ########### Controls from About form

		else if (displayable == aboutForm) {
			// Any command on the About form returns to the canvas.
			midlet.getDisplay().setCurrent(this);
			return;
		}
		
		// ############ Controls from License Form

		else if (licenseForm == displayable) {
			if (command == acceptCommand) {
				// Writes the acceptance record so later refresh calls skip the license.
				ensureStore();
				midlet.getDisplay().setCurrent(createSettingsForm());
				return;
			}
			if (command == rejectCommand) {
				// Rejecting the license destroys the MIDlet.
				midlet.exitApp(true);
				return;
			}
		}
		
		// ########### Control Commands from Settings window

		else if (displayable == settingsForm) {
			if (command == okCommand) {
				// An empty number saves nothing: the error alert is shown, then the display
				// returns to the settings form.
				if(number.getString().equalsIgnoreCase("")){
					Alert a=new Alert("Error","Setting are not valid",null,AlertType.ERROR);				
					midlet.getDisplay().setCurrent(a,settingsForm);
					return;
				}else{
					// When a number was already saved, the field was built with it but not
					// appended to the form, so OK saves that same number again.
					userId=number.getString();
					
					saveSettings();				
				}
			}
							
			midlet.getDisplay().setCurrent(this);
			if (!started) {
				// First-time path: refresh now finds the saved number, removes the Settings
				// command and starts the tracker.
				refresh();
			}

			return;
		}else{
			//########## Controls from Log Screen
			AppLog.getInstance();
			// The log form comes from AppLog; the getInstance call just before makes sure it
			// exists.
			if (displayable == (Form) AppLog.getLogger()) {
				midlet.getDisplay().setCurrent(this);
			}
		}
	}

	public final void keyPressed(int keyCode) {

		// Pressing 0 then 5 opens the log form. Other keys in between do not disarm, and 5 without
		// a prior 0 does nothing.
		if (keyCode == KEY_NUM0) {
			keyArmed = true;
			return;
		}

		if (keyCode == KEY_NUM5 && keyArmed) {
			Display display = midlet.getDisplay();
			AppLog.getInstance();
			display.setCurrent((Form) AppLog.getLogger());
			keyArmed = false;
		}
	}

	// ############## RMS STUFF

	private static final String RECORDSTORE = "trackme";

	/**
	 * Creates the "trackme" store if needed and adds one single-byte record when it is empty;
	 * errors are swallowed, in which case hasStore keeps returning false.
	 */
	private static void ensureStore() {
		RecordStore recordstore;

		try {
			recordstore = RecordStore.openRecordStore(RECORDSTORE, true);
			if (recordstore.getNumRecords() <= 0) {
				byte[] dummy = new byte[1];
				dummy[0] = 1;
				recordstore.addRecord(dummy, 0, dummy.length);
			}
			recordstore.closeRecordStore();
		} catch (RecordStoreNotFoundException rnfe) {
			// ignore
		} catch (RecordStoreException rse) {

		}
	}

	/**
	 * Opens without creating, so a missing store or any failure returns false.
	 */
	private static boolean hasStore() {
		boolean recordstored = false;
		RecordStore recordstore;

		try {
			recordstore = RecordStore.openRecordStore(RECORDSTORE, false);
			if (recordstore.getNumRecords() > 0) {
				recordstored = true;
			}
			recordstore.closeRecordStore();
		} catch (RecordStoreNotFoundException rnfe) {

		} catch (RecordStoreException rse) {

		}
		return recordstored;
	}

	// #### save the settings
	private void saveSettings() {

		// Record layout is three writeUTF strings, userId, serverUrl and serverPort, which
		// loadSettings reads back in that order.
		String name = "userSettings";
		RecordStore rs = null;
		ByteArrayOutputStream bytes = null;
		DataOutputStream out = null;
		try {
			// open record store
			rs = RecordStore.openRecordStore(name, true);
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeUTF(userId);
			out.writeUTF(serverUrl);
			out.writeUTF(serverPort);
			// check for record number greater than 0
			if (rs.getNumRecords() > 0) {
				// update record
				int updateId = 1;
				// In a new store the first added record gets ID 1, so updating ID 1 replaces the
				// record written earlier.
				rs.setRecord(updateId, bytes.toByteArray(), 0, bytes
						.toByteArray().length);
			} else {
				// add new record
				rs.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
			}
			rs.closeRecordStore();
			// Nulling after a successful close keeps the finally block from closing the store
			// twice.
			rs = null;
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		} finally {
			// a failed write leaves the store open
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	// #### load the settings
	private void loadSettings() {
		String name = "userSettings";
		RecordStore rs = null;
		ByteArrayInputStream bytes = null;
		DataInputStream in = null;
		try {
			// Opening without create throws RecordStoreNotFoundException before anything is saved;
			// it is caught and the fields stay unchanged.
			rs = RecordStore.openRecordStore(name, false);
			// check for record number greater than 0
			if (rs.getNumRecords() > 0) {
				// get record
				int getId = 1;

				byte[] getRec = rs.getRecord(getId);
				bytes = new ByteArrayInputStream(getRec);
				in = new DataInputStream(bytes);
				// The read order must match the write order in saveSettings.
				userId = in.readUTF();			
				serverUrl = in.readUTF();
				serverPort = in.readUTF();
				bytes.close();
			}
			
			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
	}

	private String versionString() {
		// With the default fields this gives "TRACKME_J2ME_BP_0.1.3".
		return product+"_"+platform+"_"+variant+"_"+version;
	}
	
	// ########### Form Screens creation
	/**
	 * Creates the About screen.
	 */
	private Form createAboutForm() {
		// Built on the first call; later calls return the same form.
		if (aboutForm == null) {
			aboutForm = new Form("About" + midlet.appName);
			okCommand = new Command("OK", Command.OK, 1);
			aboutForm.addCommand(okCommand);
			aboutForm.setCommandListener(this);
			try {
				// The icon is optional; if loading it throws IOException the form shows only the
				// text.
				Image img = Image.createImage("/trackme_16x16.png");
				aboutForm.append(img);
			} catch (IOException e) {

			}
			aboutForm.append("TrackMe (Beta), Larkspur Systems \r\n "
					+ "Version :"
					+ versionString()
					+"("+VersionInfo.getVersion()+")"
					+ "\r\n TrackMe mobile application helps users to "
					+ "update their mobile location to friends, family and location managing server. "
					+ "TrackMe is designed, developed and hosted by Larkspur Systems. " +
							"Larkspur Systems, Inc. is a world leader in creating technologies that confer "
					+ "\"location awareness\" or \"location intelligence\" to a wide range of consumer products. " +
							"Larkspur's location-awareness solutions are based on the GPS, " +
							"the same technology used to guide everything from the space shuttle to handheld devices.");
		}
		return aboutForm;
	}

	/**
	 * Creates the License screen.
	 */
	private Form createLicenseForm() {
		// Built once; Accept and Reject are handled by the license branch of commandAction.
		if (licenseForm == null) {
			licenseForm = new Form("License Agreement");
			rejectCommand = new Command("Reject", Command.EXIT, 1);
			acceptCommand = new Command("Accept", Command.OK, 1);
			licenseForm.addCommand(acceptCommand);
			licenseForm.addCommand(rejectCommand);
			licenseForm.setCommandListener(this);
			try {
				Image img = Image.createImage("/trackme_16x16.png");
				licenseForm.append(img);
			} catch (IOException e) {

			}
			licenseForm
					.append(" TrackMe (Beta), Larkspur Systems \r\n Thank you for selecting TrackMe Mobile "
							+ "software (the \"TrackMe\"). This software license agreement "
							+ "(Agreement) is a legal agreement between you (\"you\",\" licensee\"), "
							+ "and Larkspur Systems (Developer, we, our or us) that describes the terms and conditions applicable "
							+ "to your use of the Software. By clicking ACCEPT, you indicate that you have read and understood "
							+ "and assent to be bound by the terms of this Agreement. If you do not agree to the terms of this "
							+ "Agreement, you are not granted any rights whatsoever in the Software, and you will not be able "
							+ "to access or use the Software. "
							+ "LICENSE GRANT AND RESTRICTIONS. Subject to the terms and conditions of this Agreement, "
							+ "including the payment of the applicable subscription fees, Developer grants you a personal, "
							+ "limited, non-exclusive, non-transferable license, during the initial term of the subscription "
							+ "and any Renewal Term (as defined in Section 4), to electronically access and use the Software "
							+ "for which the applicable fee has been paid by you. In addition to the TrackMe software, the "
							+ "term Software includes any other programs, tools, internet-based services, "
							+ "components and any updates (for example, Software maintenance, service information, help content, "
							+ "bug fixes, or maintenance releases etc.) of the Software that Developer provides or makes available to you. "
							+ "You are not licensed or permitted under this Agreement to do any of the following and shall not allow any third party to do any of the following: "
							+ "(i) access or attempt to access any other Developer systems, programs or data that are not made "
							+ "available for public use; (ii) copy, reproduce, republish, upload, post, transmit, resell or "
							+ "distribute in any way the material from the tracker.larkspur.example site; "
							+ "(iii) permit any third party to benefit from the use or functionality of the Software via a rental, "
							+ "lease, timesharing, service bureau, or other arrangement; iv) transfer any of the rights granted to "
							+ "you under this Agreement; "
							+ "(v) work around any technical limitations in the Software, use any tool to enable features or "
							+ "functionalities that are otherwise disabled in the Software, or decompile, disassemble, or otherwise "
							+ "reverse engineer the Software except as otherwise permitted by applicable law; "
							+ "(vi) perform or attempt to perform any actions that would interfere with the proper working of the Software, "
							+ "prevent access to or the use of the Software by Developer's other licensees or customers, or impose an "
							+ "unreasonable or disproportionately large load on Developer's infrastructure; or (vii) otherwise use the Software "
							+ "except as expressly allowed under http://portal.larkspur.example");

		}
		return licenseForm;

	}

	/**
	 * Creates the Settings screen where the mobile number is entered; the
	 * server url and port are read from the application properties.
	 */
	private Form createSettingsForm() {
		if (settingsForm == null) {
			// Loads first so the field is prefilled with any saved number.
			loadSettings();
			settingsForm = new Form("Settings");

			// Numeric input, up to 32 characters.
			number = new TextField( "Mobile Number(Including Country code)*",
					userId, 32, TextField.NUMERIC);

			okCommand = new Command("OK", Command.OK, 1);

			settingsForm.addCommand(okCommand);
			settingsForm.setCommandListener(this);

			// The field is shown only when no number was loaded.
			if (userId == null) {
				settingsForm.append(number);
			}

			// URL and port come from the application properties, replacing loaded values;
			// saveSettings stores them with the number. This happens only when the form is first
			// built.
			serverUrl = midlet.getAppProperty("SERVER_URL");
			serverPort = midlet.getAppProperty("SERVER_PORT");
		}
		return settingsForm;
	}
}
