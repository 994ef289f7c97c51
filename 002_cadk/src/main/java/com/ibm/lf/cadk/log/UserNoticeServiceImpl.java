/*
 * Sends user notices to the message service destination and path, either to one UI or as a
 * broadcast. A targeted message wraps one UserMessageParams in a UserMessage call. A broadcast
 * builds one GlobalMessageParams per translated string and sends them all in one BroadcastMessages
 * call. Both paths tag messages with the add-on name from Manager and map the java.util.logging
 * level through convertLogLevel.
 */
package com.ibm.lf.cadk.log;

import com.ibm.lf.cadk.core.CadkException;
import com.ibm.lf.cadk.core.CadkInstantiationException;
import com.ibm.lf.cadk.core.EmptyArrayException;
import com.ibm.lf.cadk.core.Manager;
import com.ibm.lf.cadk.ui.TranslatedString;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * The UserNotices Service interacts with the UI to notify the user with
 * messages.
 */
public final class UserNoticeServiceImpl extends Manager implements
        UserNoticeService {

    private final String messdestination = "com.ibm.lfcore.messageservice";
    private final String messpath = "/com/ibm/lfcore/messageservice";

    public UserNoticeServiceImpl() throws CadkInstantiationException {
        super();
    }

    /**
     * {@inheritDoc}
     */
    public void displayUserMessage(String uiId, Level lvl,
            TranslatedString translated, String link) throws CadkException {
        // The target UI id and the message's language go as separate call arguments beside the
        // parameters; unlike the broadcast path, a null link is passed on as given.
        callVoidFunction(messdestination, messpath, uiId, translated
                .getLanguage().toString(), "UserMessage",
                new UserMessageParams(getAddonName(), Integer
                        .valueOf(convertLogLevel(lvl)), translated
                        .getTranslatedString(), link));
    }

    /**
     * {@inheritDoc}
     */
    public void displayUserMessage(String uiId, Level lvl,
            TranslatedString translated) throws CadkException {
        this.displayUserMessage(uiId, lvl, translated, "");
    }

    /**
     * {@inheritDoc}
     */
    public void globalUserMessage(Level level,
            List<TranslatedString> translatedStrings) throws CadkException {
        globalUserMessage(level, translatedStrings, "");
    }

    /**
     * {@inheritDoc}
     */
    public void globalUserMessage(Level level,
            List<TranslatedString> translatedStrings, String link)
            throws CadkException {
        // A null or empty list fails with EmptyArrayException before anything is sent.
        if ((translatedStrings == null) || (translatedStrings.size() < 1)) {
            throw new EmptyArrayException(
                    "The list of translated strings cannot be empty.");
        }
        int lvl = convertLogLevel(level);
        if (link == null) {
            link = "";
        }
        List<Serializable> params = new LinkedList<Serializable>();
        // Each entry keeps its own language and text but shares the add-on name, level and link,
        // and list order is kept.
        for (int i = 0; i < translatedStrings.size(); i++) {
            String lang = (translatedStrings.get(i)).getLanguage();
            String msg = (translatedStrings.get(i)).getTranslatedString();
            params.add(new GlobalMessageParams(lang, getAddonName(), lvl, msg,
                    link));
        }
        // LinkedList implements Serializable, so the cast succeeds at runtime.
        callVoidFunction(messdestination, messpath, "BroadcastMessages",
                (Serializable) params);

        return;
    }

    /**
     * Matches by identity against the standard constants, and CONFIG shares 4 with INFO; FINEST,
     * ALL, OFF, null or any other Level falls through to 9.
     */
    public static byte convertLogLevel(Level level) {
        if (level == Level.SEVERE) {
            return 0;
        } else if (level == Level.WARNING) {
            return 2;
        } else if (level == Level.INFO || level == Level.CONFIG) {
            return 4;
        } else if (level == Level.FINE) {
            return 5;
        } else if (level == Level.FINER) {
            return 7;
        }
        return 9;
    }

}
