/*
 * Checks, without a daemon, the pure rules user synch relies on: splitting a full name into first,
 * middle and last parts, parsing Domino names in canonical or slash-separated form, and telling a
 * group deletion from a change.
 */
package com.zentatec.nitixblue.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zentatec.domino.DominoName;
import com.zentatec.uniconf.GroupChangeInfo;
import com.zentatec.uniconf.UniConfUserChangeListener;
import com.zentatec.uniconf.UserChangeInfo;

/**
 * The rules user synch rests on: full names split into Domino name parts, Domino names parsed, group
 * notices read as changes or deletions.
 */
public class SynchRulesTest
{
    /**
     * Decodes fullName on a UserChangeInfo for user jdoe and joins first, middle and last with
     * "|". An empty part shows as nothing between bars.
     */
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
        // A middle word ending in a period becomes the middle initial. Without one, "Mary Ann
        // Smith" puts "Ann Smith" in the last name, and four words give an empty first name. With
        // no full name the user name jdoe becomes the last name, and '@' turns into '_'.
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
        // A slash-separated name is read by position: CN, then O, then C for the two-letter last
        // part. equals matches across forms and letter case.
        assertEquals("CN=Billy Bob/O=High Schools/C=CA", new DominoName("Billy Bob/High Schools/CA").getCanonical());
        assertTrue(new DominoName("CN=Domino/O=Zentatec").equals(new DominoName("domino/zentatec")));
    }

    @Test
    public void groupNoticesReadAsChangeOrDeletion()
    {
        // Null members with a set type, or set members with a null type, both read as
        // GROUP_DELETED; only both set gives GROUP_CHANGED.
        GroupChangeInfo membersGone = new GroupChangeInfo("sales", false);
        membersGone.setMembers(null);
        membersGone.setType(GroupChangeInfo.GroupTypeGroup); // as the listener types a group without a Group Type key
        assertEquals(GroupChangeInfo.GROUP_DELETED, membersGone.getChangeType());
        GroupChangeInfo typeGone = new GroupChangeInfo("sales", false);
        typeGone.setMembers("bob carol");
        typeGone.setType(null);
        assertEquals(GroupChangeInfo.GROUP_DELETED, typeGone.getChangeType());
        GroupChangeInfo changed = new GroupChangeInfo("sales", false);
        changed.setMembers("bob");
        changed.setType(GroupChangeInfo.GroupTypeGroup);
        assertEquals(GroupChangeInfo.GROUP_CHANGED, changed.getChangeType());
    }
}
