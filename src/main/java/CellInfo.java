/**
 * The cell the phone is registered in, read from the platform's cell id property. cellId is -1
 * and valid is false while the platform does not tell it.
 */
public final class CellInfo {
	public int cellId = -1;
	public boolean valid = false;

	public static CellInfo getCurrent() {
		CellInfo info = new CellInfo();
		info.refresh();
		return info;
	}

	/**
	 * Picks the property name by platform prefix, as PlatformTimeSync does for the battery level.
	 */
	public final void refresh() {
		String platform = System.getProperty("microedition.platform");
		String property = "cellid";
		if (platform.startsWith("SonyEricsson")) {
			property = "com.sonyericsson.net.cellid";
		} else if (platform.startsWith("Nokia")) {
			property = "com.nokia.mid.cellid";
		}
		try {
			cellId = Integer.parseInt(System.getProperty(property));
			valid = true;
		} catch (NumberFormatException e) {
			cellId = -1;
			valid = false;
		}
	}

	public String toString() {
		return "CellId:" + cellId;
	}
}
