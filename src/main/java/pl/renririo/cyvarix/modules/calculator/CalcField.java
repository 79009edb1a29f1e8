/*
 * Plain holder for one calculator field, with subFields nesting children the way a fieldset does.
 */
package pl.renririo.cyvarix.modules.calculator;

import java.util.ArrayList;

public class CalcField {

    public String type;
    public String id;
    public String label;
    public String format;
    public String mask;
    public ArrayList<CalcField> subFields;
}
