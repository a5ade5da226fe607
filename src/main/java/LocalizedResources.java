/*
 * Loads numbered text strings from a resource file chosen by the device encoding and looks them up
 * by integer id. getInstance reads the microedition.encoding property, falls back to ISO-8859-1
 * when the value is missing or unknown, and caches one instance per encoding. The private
 * constructor reads the matching file one entry at a time into an Integer-to-String table,
 * skipping blank lines, handling escapes and hexadecimal keys. getString returns the stored text,
 * or the id itself as text when there is none.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class LocalizedResources {
   private Hashtable strings = new Hashtable();
   /**
    * Cache keyed by the encoding name; an instance whose load failed is cached too, so the file is
    * not read again for that encoding.
    */
   private static Hashtable bundles = new Hashtable();

   /**
    * Maps each of the three supported encodings to its own resource file and rejects any other
    * encoding.
    */
   private static String getResourcePath(String encoding) throws UnsupportedEncodingException {
      if(encoding.equalsIgnoreCase("ISO-8859-1")) {
         return "/Language_enUS_iso-8859-1.txt";
      } else if(encoding.equalsIgnoreCase("UTF-16")) {
         return "/Language_enUS_utf-16.txt";
      } else if(encoding.equalsIgnoreCase("UTF-8")) {
         return "/Language_enUS_utf-8.txt";
      } else {
         throw new UnsupportedEncodingException();
      }
   }

   /**
    * Any load failure is logged and leaves the table empty, so getString then returns only the
    * numeric ids.
    */
   private LocalizedResources(String encoding) {
      try {
         InputStream in;
         if((in = this.getClass().getResourceAsStream(getResourcePath(encoding))) == null) {
            throw new IOException();
         }

         InputStreamReader reader = new InputStreamReader(in, encoding);
         StringBuffer buffer = new StringBuffer();

         // each entry is "key=value"; keys starting with 0x are hexadecimal
         while(reader.ready()) {
            boolean hex = false;

            char c;
            // Skips line breaks and spaces between entries; the first other character becomes the
            // first character of the key.
            for(c = (char)reader.read(); reader.ready() && (c == '\r' || c == '\n' || c == ' '); c = (char)reader.read()) {
               ;
            }

            while(reader.ready() && c != '=') {
               buffer.append(c);
               c = (char)reader.read();
            }

            String key;
            // The prefix test ignores case, so both 0x1F and 0X1F give the hexadecimal key 1F.
            if((key = buffer.toString()).toUpperCase().startsWith("0X")) {
               hex = true;
               key = key.substring(2);
            }

            buffer.delete(0, buffer.length());
            // Reads the character after the '=', which is the first character of the value.
            if(reader.ready()) {
               c = (char)reader.read();
            }

            for(; reader.ready() && c != '\r' && c != '\n'; c = (char)reader.read()) {
               // A backslash followed by n gives a newline, and followed by r a carriage return. A
               // backslash just before a line break continues the value on the next line.
               if(c == '\\') {
                  char escaped;
                  if(reader.ready() && (escaped = (char)reader.read()) != 'n') {
                     if(escaped == 'r') {
                        c = '\r';
                     } else if(escaped == '\n' && reader.ready()) {
                        c = (char)reader.read();
                     } else if(escaped == '\r' && reader.ready()) {
                        if((char)reader.read() == '\n' && reader.ready()) {
                           c = (char)reader.read();
                        } else {
                           c = '\n';
                        }
                     } else {
                        c = '\n';
                     }
                  } else {
                     c = '\n';
                  }
               }

               buffer.append(c);
            }

            // At end of stream the loop exits before appending its last character. For a file
            // ending in 5=Hi, the 'i' is added here.
            if(c != '\r' && c != '\n') {
               buffer.append(c);
            }

            String value = buffer.toString();
            buffer.delete(0, buffer.length());
            // Entries with an empty key or empty value are skipped, and a repeated key replaces
            // the earlier value.
            if(key != null && key.length() > 0 && value != null && value.length() > 0) {
               try {
                  // The key is trimmed and parsed in base 16 or 10. A key that does not parse is
                  // logged and the entry is dropped.
                  this.strings.put(Integer.valueOf(key.trim(), hex ? 16 : 10), value);
               } catch (NumberFormatException e) {
                  AppLog.getInstance();
                  AppLog.log(2, "Resource Error: key=");
               }
            }
         }

         reader.close();
         in.close();
         return;
      } catch (UnsupportedEncodingException e) {
         AppLog.getInstance();
         AppLog.log(2, "ResourceBundle encoding not supported: " + encoding);
         String defaultEncoding = System.getProperty("microedition.encoding");
         AppLog.getInstance();
         AppLog.log(2, "ResourceBundle default supported encoding is: " + defaultEncoding);
         return;
      } catch (IOException e) {
         AppLog.getInstance();
         AppLog.log(2, "ResourceBundle IOException: " + e);
      }
   }

   public static LocalizedResources getInstance() {
      String encoding;
      // Only the three encodings that have resource files are kept; anything else, including null,
      // uses ISO-8859-1.
      if((encoding = System.getProperty("microedition.encoding")) == null || !encoding.equalsIgnoreCase("ISO-8859-1") && !encoding.equalsIgnoreCase("UTF-16") && !encoding.equalsIgnoreCase("UTF-8")) {
         encoding = "ISO-8859-1";
      }

      synchronized(bundles) {
         LocalizedResources bundle;
         // The lookup and the insert share one lock, so each encoding is loaded at most once.
         if((bundle = (LocalizedResources)bundles.get(encoding)) == null) {
            bundle = new LocalizedResources(encoding);
            bundles.put(encoding, bundle);
         }

         return bundle;
      }
   }

   /**
    * For example, a missing id 42 returns the string "42".
    */
   public final String getString(int id) {
      Integer key = new Integer(id);
      String value;
      return (value = (String)this.strings.get(key)) == null?key.toString():value;
   }
}
