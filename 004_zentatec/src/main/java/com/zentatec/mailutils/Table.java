package com.zentatec.mailutils;

import java.util.List;

/**
 * An interface used by objects representing tables in email messages.
 */
public interface Table
{
    /**
     * Return the name of the table. The returned string should be terse and will be used as an annotation with ~tildes~
     *
     * @return The table name
     */
    public String getName();

    /**
     * Return a list of columns headers, one for each column of interest in the table.
     *
     * @return The English locale read headers
     */
    public List<String> getColumnHeaders();

    /**
     * Return a list of columns headers, one for each column of interest in the table.
     *
     * @return The localized table headers
     */
    public List<String> getLocalizedColumnHeaders();

    /**
     * Return a list of lists of rows, one for each row in the table of interest.
     *
     * @return A list of lists of table elements populated in English
     */
    public List<List<String>> getRows();

    /**
     * Return a list of lists of rows, one for each row in the table of interest, localized.
     *
     * @return A list of lists of table elements populated in localized string form
     */
    public List<List<String>> getLocalizedRows();
}
