package com.zentatec.uniconf;

import java.io.PrintStream;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Implementation of UniConfEventListener that does printlns for all events
 * it receives. The default is to print on System.out, but you can specify
 * another PrintStream if you want.
 */
public class UniConfEventDumper
    extends UniConfEventAdapter {

    private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfEventDumper");

    private PrintStream out;
    private boolean tmpNotices;

    /**
     * Prints to System.out. NOTICEs for tmp/ keys stay hidden until setTmpNotices(true) is called.
     */
    public UniConfEventDumper() {
        out = System.out;
    }

    public UniConfEventDumper(PrintStream out) {
        this.out = out;
    }

    /**
     * Flag to control whether UniConf NOTICEs that begin with tmp/ should be
     * displayed or ignored. They are ignored by default.
     */
    public void setTmpNotices(boolean b) {
        tmpNotices = b;
    }

    protected void println(String msg) {
        // Each line starts with the current time as printed by Date.toString().
        out.println(""+new Date(System.currentTimeMillis())+" "+msg);
    }

    public void gotOK(String contextKey) {
        println("OK "+WvTclString.wvTclEscape(contextKey));
    }

    public void gotFAIL(String contextKey) {
        println("FAIL "+WvTclString.wvTclEscape(contextKey));
    }

    public void gotCHILD(String key, boolean children) {
        println("CHILD "+WvTclString.wvTclEscape(key)+" "+
                (children?"TRUE":"FALSE"));
    }

    /**
     * Unlike gotVAL, this prints only the key and value, not the context key.
     */
    public void gotONEVAL(String contextKey, String key, String value) {
        println("ONEVAL "+WvTclString.wvTclEscape(key)+" "+
                WvTclString.wvTclEscape(value));
    }

    public void gotVAL(String contextKey, String key, String value) {
        println("VAL "+WvTclString.wvTclEscape(contextKey)+" "+
                WvTclString.wvTclEscape(key)+" "+
                WvTclString.wvTclEscape(value));
    }

    public void gotTEXT(String text) {
        println("TEXT "+WvTclString.wvTclEscape(text));
    }

    public void gotHELLO(String version, String message) {
        println("HELLO "+WvTclString.wvTclEscape(version)+" "+
                WvTclString.wvTclEscape(message));
    }

    public void gotNOTICE(String key, String newval) {
        // With tmpNotices off, any key starting with "tmp/" is dropped without being printed.
        if (tmpNotices || !key.startsWith("tmp/")) {
            println("NOTICE "+WvTclString.wvTclEscape(key)+" "+
                    WvTclString.wvTclEscape(newval));
        }
    }

}
