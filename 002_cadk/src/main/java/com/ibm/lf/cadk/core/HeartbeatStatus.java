package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.ui.Language;
import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the representation of the heart beat status structure.
 * <p>
 * <p>CORE API</p>
 * 
 *
 */
@ParamList
public final class HeartbeatStatus implements Serializable {

	/**
	 * UID.
	 */
    private static final long serialVersionUID = 1L;

    /**
     * The status field, represented as an integer. Use the ASSP API to convert
     * the status into the enum format.
     */
    @StructField(position = 1)
	private Integer status;
    
    /**
     * List of status messages sent up to DR.
     */
    @StructField(position = 2)
    private List<StatusMessage> messages;
    
    /**
     * Message language. 
     */
    private Language language;
    
    /**
     * Empty constructor, do not call this. It is called internally to initialize the object with defaults.
     */
    public HeartbeatStatus() {
    	// Status 0 maps to DOWN. Language stays null until setLanguage is called.
    	status = 0;
    	messages = new LinkedList<StatusMessage>();
    	// With this one placeholder element, even a default object passes the non-empty check of
    	// the copy constructor.
    	messages.add(new StatusMessage());
    }

    /**
     * The copy constructor of the heartbeat status object.  This constructor
     * takes an existing HeartbeatStatus object and copies all data elements into 
     * the newly created structure.  
     * @param hbs The heartbeat status object used as the base for duplication.
     * @throws EmptyArrayException - if messages array is empty
     */
    public HeartbeatStatus(HeartbeatStatus hbs) throws EmptyArrayException {
    	// The status is copied through the enum, so an out-of-range stored value such as 7 comes
    	// out as INACTIVE (3). The list is new, but the StatusMessage elements are shared with the
    	// source.
    	this(hbs.getStatus(),
    		 hbs.getLanguage(),
    		 hbs.getMessages());
    }
    
    /**
     * Individual fill constructor for this object.
     * @param val The general status of the addon.
     * @param lang The language of the messages.
     * @param list The list of messages for the heartbeat message.
     * @throws EmptyArrayException - If the messages array is empty
     */
    private HeartbeatStatus (int val,
    						  Language lang,
    						  List<StatusMessage> list) throws EmptyArrayException
    {
    	// The check runs before any field is set, so nothing is built from a null or empty list.
    	if ((list == null) || 
    		(list.size() == 0))  
    		throw new EmptyArrayException("The list of status messages must contain at least one valid value.");
    	
    	status   =  new Integer(val);
    	language =  lang;
    	messages =  new LinkedList<StatusMessage>();
    	messages.addAll(list);
    }
    
    /**
     * Sets the language String representation of the language. 
     * @param str language to set 
     */
    protected void setLanguage(String str) {
    	// Called after the body is read, because language is not one of the struct fields at
    	// positions 1 and 2.
    	language = Language.languageValue(str);
    }
    
    /**
     * This constructor is used to instantiate an heartbeat status
     * object based an individual data elements.
     * 
     * @param par
     *            The general status of the addon.
     * @param lang
     *            The language of the messages.
     * @param list
     *            The list of messages for the heartbeat message.
     * @throws EmptyArrayException - if messages array is empty
     */
    public HeartbeatStatus (GeneralStatus par,
    						Language lang,
    						List<StatusMessage> list) throws EmptyArrayException {
    	// par must not be null. Its integer code is stored; for example, CAUTION stores 2.
    	this(par.getValue(),
    		 lang,
    		 list);
    }
    
    /**
     * The status object is represented in two different ways.  The first 
     * is an integer entry (used for marshaling). The second is an enum constant.  
     * Use the ASSP API to convert the status into the enum value.
     *
     */
   public enum GeneralStatus { 
    	/**
		 * Returns down.
		 */
		DOWN (0), 
		/**
		 * Returns up.
		 */
		UP (1), 
		/**
		 * Returns caution.
		 */
		CAUTION (2),
		/**
		 * Returns inactive.
		 */
		INACTIVE (3); 
		
		/**
		 * The value for the status. 
		 */
		private Integer val;
		
    	/**
    	 * Constructs the status from an integer value.
    	 * @param par
    	 *            Integer representation of the enum value. 
    	 */
    	private GeneralStatus(int par) {
    		val = new Integer(par);
    	}
    	
    	/**
    	 * Returns the integer value of this GeneralStatus object.
    	 * @return
    	 * 		integer status value.
    	 */
    	protected Integer getValue() {return val;}
    	
    	/**
    	 * Given an integer value, return the relavent GeneralStatus object. 
    	 * @param par
    	 *        The integer value of the status.
    	 * @return
    	 *       GeneralStatus object containing the appropriate enum.
    	 */
    	protected static GeneralStatus getStatusVal(int par) {
    		// Any value outside 0 to 3, for example -1 or 4, maps to INACTIVE.
    		GeneralStatus ret = GeneralStatus.INACTIVE;
    		switch (par) {
    		case 0:
    			ret = GeneralStatus.DOWN;
    			break;
    		case 1:
    			ret = GeneralStatus.UP;
    			break;
    		case 2:
    			ret = GeneralStatus.CAUTION;
    			break;
    		case 3:
    			ret = GeneralStatus.INACTIVE;
    			break;
			default:
				break;
    		}
    		return ret;
    	}
    }

    /**
     * Returns the enum associated with the general status.
     *
     * @return
     *        GeneralStatus enum associated with this data object.
     */
    public GeneralStatus getStatus() {return GeneralStatus.getStatusVal(this.status);}


    /**
     * Returns the list of messages.
     *
     * @return
     *        list of messages sent from the addon.
     */
    public List<StatusMessage> getMessages() {return messages;}

    /**
     * Returns the language object.
     *
     * @return
     *        the language.
     */
    public Language getLanguage() {return language;}

    /**
     * Creates a skeleton object of the heartbeat status.
     * @return
     * 		HeartbeatStatus object with the appropriate skeleton objects set inside.
     */
    protected static HeartbeatStatus createSkeleton() {
    	HeartbeatStatus hbs = new HeartbeatStatus();
    	// This adds a second placeholder, after the one the no-argument constructor already put in
    	// the list.
    	hbs.messages.add(new StatusMessage());
    	return hbs;
    }
}
