/*
 * Carries the argument of a single targeted user message: application, level, message text, link
 * and page, ordered by StructField positions 1 to 5 and marked as a parameter list.
 */
package com.ibm.lf.cadk.log;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

@ParamList
public class UserMessageParams implements Serializable {
	private static final long serialVersionUID = 1L;
	@StructField(position=1)
    private String  application;
    @StructField(position=2)
    private Integer level;
    @StructField(position=3)
    private String message;
    @StructField(position=4)
    private String link;
    @StructField(position=5)
    private String page;

    /**
     * Leaves every field null, so calling getLevel on such an instance throws NullPointerException
     * when the null level is unboxed.
     */
    public UserMessageParams()
    {

    }
    public UserMessageParams(String application,Integer level,String message,String link)
    {
        this.application = application;
        this.level = level;
        this.message = message;
        this.link = link;
        // Page is always empty when built here.
        this.page = "";
    }

    public String getApplication(){
        return application;
    }
    public int getLevel(){
        return level;
    }
    public String getMessage(){
        return message;
    }
    public String getLink(){
        return link;
    }
    protected String getPage(){
        return page;
    }
}
