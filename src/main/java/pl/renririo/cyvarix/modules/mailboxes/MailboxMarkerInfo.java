/*
 * Info attached to each mailbox marker. Identity is the id alone: equals and hashCode ignore the
 * other fields, so two rows with the same id count as the same marker, which lets the map skip
 * mailboxes it has already drawn.
 */
package pl.renririo.cyvarix.modules.mailboxes;

@SuppressWarnings("WeakerAccess")
public class MailboxMarkerInfo {
  /**
   * Values of mailboxPosition, the same numbers the location filters compare against.
   */
  public static final int POSITION_INSIDE = 1;
  public static final int POSITION_OUTSIDE = 2;
  public static final int POSITION_OTHER = 3;

  public boolean handicapped;
  public String street;

  public int id;

  /** 1 = wewnątrz budynku, 2 - na zewnątrz budynku, 3 - inne */
  public int mailboxPosition;
  /**
   * Formatted emptying time, or null when the database gives none.
   */
  public String emptying;

  public MailboxMarkerInfo(int id, String street, int mailboxPosition, String emptying,
                           boolean handicapped) {  this.id = id;
    this.street = street;
    this.mailboxPosition = mailboxPosition;
    this.emptying = emptying;
    this.handicapped = handicapped;
  }

  @Override
  public int hashCode() {
    // Hash is 31 + id, consistent with equals comparing only id.
    final int prime = 31;
    int result = prime + id;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MailboxMarkerInfo other = (MailboxMarkerInfo) obj;
    if (id != other.id)
      return false;
    return true;
  }
}
