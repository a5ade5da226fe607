/**
 * Holds seventeen optional string fields addressed by 1-based index, renders the non-null ones as
 * one comma-separated line, and compares instances field by field ignoring case. getField and
 * setField reject any index outside 1..17, and toString, equals and hashCode all read through
 * getField, so that range holds everywhere. hashCode lowercases the toString text to follow the
 * case-insensitive equals.
 */
public final class AddressInfo
{
  private String[] fields = new String[17];
  
  public final String getField(int fieldIndex)
  {
    if ((fieldIndex >= 1) && (fieldIndex <= 17)) {
      // Index 1 maps to array slot 0, so field 17 reads fields[16].
      return this.fields[(fieldIndex - 1)];
    }
    throw new IllegalArgumentException("Invalid AddressInfo field");
  }
  
  public final void setField(int fieldIndex, String value)
  {
    if ((fieldIndex >= 1) && (fieldIndex <= 17))
    {
      // A null value is accepted and clears the field, which toString then skips.
      this.fields[(fieldIndex - 1)] = value;
      return;
    }
    throw new IllegalArgumentException("Invalid AddressInfo field");
  }
  
  public final String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // Fields are emitted in index order; e.g. field 2 = "A" and field 5 = "B" with the rest null
    // give "A, B".
    appendField(getField(1), buffer);
    appendField(getField(2), buffer);
    appendField(getField(3), buffer);
    appendField(getField(4), buffer);
    appendField(getField(5), buffer);
    appendField(getField(6), buffer);
    appendField(getField(7), buffer);
    appendField(getField(8), buffer);
    appendField(getField(9), buffer);
    appendField(getField(10), buffer);
    appendField(getField(11), buffer);
    appendField(getField(12), buffer);
    appendField(getField(13), buffer);
    appendField(getField(14), buffer);
    appendField(getField(15), buffer);
    appendField(getField(16), buffer);
    appendField(getField(17), buffer);
    return buffer.toString();
  }
  
  // Appends a non-null field, comma separated from the previous ones.
  private static void appendField(String value, StringBuffer buffer)
  {
    if (value != null)
    {
      // The separator goes only before a value that follows earlier text, so leading null fields
      // add no stray comma.
      if (buffer.length() > 0) {
        buffer.append(", ");
      }
      buffer.append(value);
    }
  }
  
  public final boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if ((other == null) || (other.getClass() != getClass())) {
      return false;
    }
    AddressInfo that = (AddressInfo)other;
    for (int i = 1; i <= 17; i++) {
      // A null field matches only a null field; a non-null one is compared ignoring case, and
      // equalsIgnoreCase returns false when the other side is null.
      if (getField(i) == null)
      {
        if (that.getField(i) != null) {
          return false;
        }
      }
      else if (!getField(i).equalsIgnoreCase(that.getField(i))) {
        return false;
      }
    }
    return true;
  }
  
  public final int hashCode()
  {
    // Lowercasing keeps, e.g., "Main St" and "MAIN ST" on the same hash, as equals treats them as
    // equal.
    return toString().toLowerCase().hashCode();
  }
}
