/**
 * Builds version and build-description strings from fixed parts.
 */
public final class VersionInfo {
   public static String getVersion() {
      // Joins the three version parts with dots, giving "1.6.7".
      return "" + getMajorVersion() + "." + getMinorVersion() + "." + getPatchVersion();
   }

   public static String getBuildInfo() {
      // Joins the product, platform, version, build date and build time with underscores.
      return "" + getProductName() + '_' + getPlatformName() + '_' + getVersion() + '_' + getBuildDate() + "_" + getBuildTime();
   }

   private static String getMajorVersion() {
      return "1";
   }

   private static String getMinorVersion() {
      return "6";
   }

   private static String getPatchVersion() {
      return "7";
   }

   private static String getBuildDate() {
      return "08-05-2010";
   }

   private static String getBuildTime() {
      return "11:28 AM";
   }

   private static String getProductName() {
      return "SSC";
   }

   private static String getPlatformName() {
      return "J2ME";
   }
}
