package com.ixmezo.bamboo.ansible;

import java.util.ArrayList;
import java.util.List;

/**
 * How one deployment variable is entered: its input type ("checkbox", "select" or "extravars"),
 * the separator that joins several chosen values, and the values offered.
 */
public class VariableElement
{
    private String type = "";
    /**
     * Used when no separator is set, so two chosen values "a" and "b" are joined as "a,b".
     */
    private String separator = ",";
    private List<String> values = new ArrayList<>();

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getSeparator()
    {
        return separator;
    }

    public void setSeparator(String separator)
    {
        this.separator = separator;
    }

    public List<String> getValues()
    {
        return values;
    }

    public void setValues(List<String> values)
    {
        // Keeps the caller's list itself, not a copy, so later changes to that list show here.
        this.values = values;
    }
}
