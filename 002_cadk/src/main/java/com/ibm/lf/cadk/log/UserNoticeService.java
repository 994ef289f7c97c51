package com.ibm.lf.cadk.log;

import com.ibm.lf.cadk.core.CadkException;
import com.ibm.lf.cadk.ui.TranslatedString;

import java.util.List;
import java.util.logging.Level;

/**
 *
 * The UserNotices Service interacts with the worksapce UI to notify the user of
 * messages.
 *
 */
public interface UserNoticeService {

    /**
     *
     * Displays a user notice, message box, within the specified UI.
     *
     * @param uiId
     *            UI id targeted
     * @param level
     * @param message
     * @param link
     * @throws CadkException
     */
    public void displayUserMessage(String uiId, Level level,
            TranslatedString message, String link) throws CadkException;

    /**
     *
     * Displays a user notice, message box, within the specified UI.
     *
     * @param uiId
     *            UI id targeted
     * @param level
     * @param message
     * @throws CadkException
     */
    public void displayUserMessage(String uiId, Level level,
            TranslatedString message) throws CadkException;

    /**
     *
     * The Global User Messages method allows an add-on to send a common user
     * message(s) to all workspace UIs. If you would like to send an add-on
     * specific message to the workspace UI, you should use the
     * displayUserMessage method
     *
     * @param level
     * @param translatedStrings
     * @throws CadkException
     */
    public void globalUserMessage(Level level,
            List<TranslatedString> translatedStrings) throws CadkException;

    /**
     *
     * The Global User Messages method allows an add-on to send a common user
     * message(s) to all workspace UIs. If you would like to send an add-on
     * specific message to the workspace UI, you should use the
     * displayUserMessage method
     *
     * @param level
     * @param translatedStrings
     * @param link
     * @throws CadkException
     */
    public void globalUserMessage(Level level,
            List<TranslatedString> translatedStrings, String link)
            throws CadkException;

}
