/*
 * Shows log entries on a form, newest first, after filtering them by a minimum level and an
 * optional prefix key. Accepted entries are also handed to a FileLogger and stamped with the
 * seconds since that logger's start time. Commands change the level, toggle file logging, clear
 * the logs, open a text box for the prefix filter, or forward Back to an outer listener. The
 * filter command is added only once setDisplay gets a non-null Display, because showing the text
 * box needs it. Level and file-logging changes go through updateTitle, which rewrites the title
 * and saves the settings.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class LogForm extends Form implements CommandListener {


    private Command logFileCommand = new Command("LogFile", Command.SCREEN, 1);
    private Command levelLowCommand = new Command("Level:Low", Command.OK, 2);
    private Command levelMediumCommand = new Command("Level:Medium", Command.OK, 2);
    private Command levelHighCommand = new Command("Level:High", Command.OK, 2);
    private Command clearLogsCommand = new Command("Clear Logs", Command.OK, 2);
    private Command backCommand = new Command("Back", Command.BACK, 1);

    private Command setFilterCommand = new Command("Set filter", Command.OK, 1);
    private Command okCommand = new Command("Ok", Command.OK, 1);

    private CommandListener listener;
    private Display display;
    private TextBox filterBox;

    /**
     * An empty key turns prefix filtering off.
     */
    public String filterKey = "";
    /**
     * Supplies minLevel, enabled and startTime to this form and writes each accepted entry.
     */
    public FileLogger logSettings = new FileLogger();


    public LogForm(String title) {
        super(title);
        this.addCommand(logFileCommand);

        this.addCommand(levelHighCommand);
        this.addCommand(levelMediumCommand);
        this.addCommand(levelLowCommand);

        this.addCommand(clearLogsCommand);
        this.addCommand(backCommand);
        updateTitle();

        this.setCommandListener(this);
    }


    public void setDisplay(Display display) {
        if (display != null) {
            this.addCommand(setFilterCommand);
            this.display = display;
        }
    }

    /**
     * Shares the form's lock with the clear-logs branch of commandAction, so appending and
     * clearing cannot interleave.
     */
    public synchronized void appendLog(int level, String str) {
        // keep at most 20 entries on screen
        if (size() >= 20) {
            delete(size() - 1);
        }
        StringBuffer text = new StringBuffer();
        if (level >= logSettings.minLevel){

            if (filterKey.length() > 0) {
                // The match is a case-sensitive prefix test, so key "GPS" keeps "GPS fix" but
                // drops "gps fix".
                if (!str.startsWith(filterKey)) {
                    return;
                }
            }

            logSettings.writeLog(level, str);
            // E.g. 125000 ms after startTime shows as "[125]".
            long time = (System.currentTimeMillis() - logSettings.startTime) / 1000;

            text.append("[").append(time).append("]").append(str);
        }
        else {
            return;
        }

        // Inserting at index 0 keeps the newest entry on top.
        this.insert(0, new StringItem(null, text.toString()));
    }

    public void setListener(Object listener) {
        // The argument must implement CommandListener, otherwise the cast throws
        // ClassCastException.
        this.listener = (CommandListener) listener;
    }


    public void commandAction(Command c, Displayable screen) {
        // The filter box is checked before the command, so its Ok stores the text and returns to
        // this form.
        if (screen == filterBox) {
            filterKey = filterBox.getString();
            display.setCurrent(this);
        }
        else if (c == levelHighCommand) {
            logSettings.minLevel = 2;
            updateTitle();
        }
        else if (c == levelMediumCommand) {
            logSettings.minLevel = 1;
            updateTitle();
        }
        else if (c == levelLowCommand) {
            logSettings.minLevel = 0;
            updateTitle();
        }
        else if (c == backCommand) {
            if (listener != null) {
                listener.commandAction(backCommand, this);
            }
        }
        else if (c == logFileCommand) {
            // Negation flips the sign to toggle, e.g. 1 becomes -1 and turns file logging off; a
            // value of 0 stays 0 and leaves it off.
            logSettings.enabled = -logSettings.enabled;
            if (logSettings.enabled > 0) {
                logSettings.setLogging(true);
            } else {
                logSettings.setLogging(false);
            }
            updateTitle();

        } else if (c == setFilterCommand) {
            // The key is limited to 10 characters.
            filterBox = new TextBox("Enter filter key", null, 10, TextField.ANY);
            filterBox.addCommand(okCommand);
            filterBox.setCommandListener(this);
            display.setCurrent(filterBox);
        } else if (c == clearLogsCommand) {
            synchronized (this) {
                this.deleteAll();
                // Clears both the on-screen items and the FileLogger buffer under the same lock
                // appendLog uses.
                FileLogger.clearBuffer();
            }
        }
    }

    private void updateTitle() {
        String levelText = "";
        // Levels 0, 1 and 2 match the Low, Medium and High commands.
        switch (logSettings.minLevel) {
            case 0:
                levelText = "LogLevel:LOW. ";
                break;

            case 1:
                levelText = "LogLevel:MEDIUM. ";
                break;

            case 2:
                levelText = "LogLevel:HIGH. ";
                break;

            default:
                levelText = "LogLevel:UNKNOWN. ";
                break;
        }
        String fileText = "";
        if (logSettings.enabled > 0) {
            fileText = "Logfile:TRUE.";
        } else {
            fileText = "Logfile:FALSE.";
        }
        this.setTitle(levelText + fileText);
        // Saving here persists every level and file-logging change, and also runs once from the
        // constructor.
        logSettings.saveSettings();
    }

    public void flushLogs() {
        logSettings.close();
    }
}
