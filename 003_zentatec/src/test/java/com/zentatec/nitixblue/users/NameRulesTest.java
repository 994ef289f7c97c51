package com.zentatec.nitixblue.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zentatec.domino.DominoName;
import com.zentatec.uniconf.UniConfUserChangeListener;
import com.zentatec.uniconf.UserChangeInfo;

/** The name rules user synch rests on: full names split into Domino name parts, Domino names parsed. */
public class NameRulesTest
{
    private static String parts(String fullName)
    {
        UserChangeInfo uci = new UserChangeInfo("jdoe", false);
        uci.setFullName(fullName);
        UniConfUserChangeListener.decodeFullNameIntoParts(uci);
        return uci.getFirstName() + "|" + uci.getMiddleInitial() + "|" + uci.getLastName();
    }

    @Test
    public void fullNamesSplitIntoFirstMiddleLast()
    {
        assertEquals("John|Q.|Public", parts("John Q. Public"));
        assertEquals("|A B|Smith Jones", parts("A B Smith Jones"));
        assertEquals("Mary||Ann Smith", parts("Mary Ann Smith"));
        assertEquals("||Cher", parts("Cher"));
        assertEquals("||jdoe", parts(null));
        assertEquals("O_Neil||Smith", parts("O@Neil Smith"));
    }

    @Test
    public void dominoNamesParsedCanonicalOrPositional()
    {
        DominoName n = new DominoName("CN=Ann Test/OU=Sales/O=Acme");
        assertEquals("Ann Test/Sales/Acme", n.getAbbreviated());
        assertEquals("CN=Billy Bob/O=High Schools/C=CA", new DominoName("Billy Bob/High Schools/CA").getCanonical());
        assertTrue(new DominoName("CN=Domino/O=Zentatec").equals(new DominoName("domino/zentatec")));
    }
}
