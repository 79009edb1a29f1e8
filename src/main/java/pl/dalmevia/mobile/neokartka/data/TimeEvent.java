package pl.dalmevia.mobile.neokartka.data;

/**
 * A scheduled local reminder, stored as JSON in SharedUserData: its id (the alarm's request
 * code), the category symbol it opens and its message.
 */
public class TimeEvent {

    private int id;
    private String symbol;
    private String message;

    public int getId() {
        return id;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getMessage() {
        return message;
    }
}
