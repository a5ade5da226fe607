import javax.microedition.lcdui.Font;

/**
 * Static holder for the server URL, which setUrl can replace at runtime.
 */
public final class ServerConfig {
	
	static final Font SMALL_BOLD_FONT = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
	static final Font SMALL_NORMAL_FONT = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	
	//**** HTTP ADDRESSES
	private static String url="http://server.larkspur.example:8082/GAServer/servlet/GANotificationSbpServlet";
	
	//**** PROTOCOL FLAG
	private static int mode=1;
	
	/**
	 * @param url the url to set
	 */
	public static void setUrl(String url) {
		ServerConfig.url = url;
	}
	
	/**
	 * @return the url
	 */
	public static String getUrl() {
		return url;
	}
	
	/* Checks that the host address is set */
	public static void checkAddress(String host,int port){
		// Only host is checked; port is not.
		if(host==null)
			throw new NullPointerException("IPAdress Is null");
	}
}
