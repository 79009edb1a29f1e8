package pl.renririo.cyvarix.modules.codesearch;

/**
 * One row of a TwoItemArrayAdapter: an id with a title line and a subtitle line.
 */
public class TwoItemEntry {

  public long id;
  public String title;
  public String subtitle;

  public TwoItemEntry(long id, String title, String subtitle) {
    this.id = id;
    this.title = title;
    this.subtitle = subtitle;
  }

  @Override
  public String toString() {
    // AutoCompleteTextView shows this text for a picked entry.
    return title;
  }
}
