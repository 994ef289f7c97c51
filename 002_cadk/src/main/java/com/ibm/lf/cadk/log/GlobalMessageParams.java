/*
 * Holds one language-specific message for a broadcast: the sending application, the numeric level,
 * the text, a link and a page. It is a serializable struct whose field order is fixed by
 * StructField positions 1 to 6, and after construction it is only read through getters.
 */
package com.ibm.lf.cadk.log;

import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

public final class GlobalMessageParams implements Serializable {
	private static final long serialVersionUID = 1L;
	@StructField(position=1)
	private String language;
    @StructField(position=2)
    private String application;
    @StructField(position=3)
    private Integer level;
    @StructField(position=4)
    private String message;
    @StructField(position=5)
    private String link;
    @StructField(position=6)
    private String page;

    /**
     * Every field starts non-null, so a default instance serializes as empty strings and level 0.
     */
    public GlobalMessageParams()
    {
        language = "";
        application = "";
        level = 0;
        message = "";
        link = "";
        page = "";
    }
    public GlobalMessageParams(String language,String application,int level,String message,String link)
    {
        this.language = language;
        this.application = application;
        this.level = level;
        this.message = message;
        this.link = link;
        // Page is never taken from callers and is always empty after this constructor.
        this.page = "";
    }

    public String getApplication(){
        return application;
    }
    public int getLevel(){
        return level;
    }
    public String getLink(){
        return link;
    }
    public String getMessage(){
        return message;
    }
    public String getLanguage(){
        return language;
    }
    protected String getPage(){
        return page;
    }

}
