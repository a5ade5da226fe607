/**
 * Three public strings, each null until assigned.
 */
public final class TextRecord {
   public String first;
   public String second;
   public String third;
}
