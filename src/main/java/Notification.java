/**
 * A notification's id and text, with the id of its application.
 */
public final class Notification {
   public String id;
   public String text;
   public String applicationId;
}
