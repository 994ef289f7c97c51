package com.zentatec.mailutils;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/* A middle level of generic mail services.
 * This class supports:
 *
 * - Converting a Table to annotation values
 *
 */
public class MailUtils
{
    /**
     * Convenience function to generate an HTML version of the given table
     * and store it in the given properties.
     * <p>
     * Example usage:
     * <pre>
     * MailUtils.generateTableHTML(bestPracticesTable, props);
     * </pre>
     *
     * <p> The generated table will have the HTML in <code>~with_tildes~</code>.
     * e.g. ~best_practices~
     *
     * @param tbl - A table to generate the HTML of
     * @param props - A Properties object to add the annotation with HTML to
     * @return True if data was added to the given annotation.
     */
    public static boolean generateTableHTML(Table tbl, Properties props)
    {
        // When either argument is null, nothing is added to props.
        if (tbl == null || props == null)
            return false;

        StringBuffer       table = new StringBuffer();
        List<String>       list1;
        Iterator<String>   itr1;
        List<List<String>> list2;
        Iterator<List<String>> itr2;

        // Generate this HTML...
        // <table style="border-collapse: collapse; width: 100%;">
        //      <tr>
        //          <th style="border: 1px solid black; vertical-align: top;">Recommendation</th>
        //          <th style="border: 1px solid black; vertical-align: top;">Alerts</th>
        //          <th style="border: 1px solid black; vertical-align: top;">Observations</th>
        //      </tr>
        //      <tr>
        //          <td style="border: 1px solid black; vertical-align: top;">information</td>
        //          <td style="border: 1px solid black; vertical-align: top;">information</td>
        //          <td style="border: 1px solid black; vertical-align: top;">information</td>
        //      </tr>
        // </table>

        table.append("<table style=\"border-collapse: collapse; width: 100%;\">");

        // Headers come from the localized list, not getColumnHeaders. An empty list gives an empty
        // header row.
        list1 = tbl.getLocalizedColumnHeaders();
        itr1  = list1.iterator();

        table.append("<tr>");
        while (itr1.hasNext())
        {
            table.append("<th style=\"border: 1px solid black; vertical-align: top;\">" + itr1.next() + "</th>");
        }
        table.append("</tr>");


        // Add the list of rows (list of items) to the buffer
        list2   = tbl.getLocalizedRows();
        itr2    = list2.iterator();

        // Each inner list becomes one row with one cell per item. Rows are not padded to the
        // header count, and an empty row list gives a table with only the header row.
        while (itr2.hasNext())
        {
            table.append("<tr>");

            list1 = itr2.next();

            itr1  = list1.iterator();

            while (itr1.hasNext())
            {
                table.append("<td style=\"border: 1px solid black; vertical-align: top;\">" + itr1.next() + "</td>");
            }

            table.append("</tr>");
        }

        table.append("</table>");

        // The key is the table name wrapped in tildes, e.g. name best_practices gives
        // ~best_practices~. An existing value under that key is replaced.
        props.put("~" + tbl.getName() + "~", table.toString());

        return true;
    }
}
