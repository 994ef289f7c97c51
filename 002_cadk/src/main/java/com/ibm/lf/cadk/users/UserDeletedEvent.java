package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.core.Event;

import java.util.HashMap;
import java.util.Map;

/** 
 * This event is sent from the server and received by the client when a 
 * send signal is received from the UserManager interface with a member of
 * UserDeleted.  This signal is sent to let everyone know that an existing
 * user has been deleted.
 * @see <interface>com.ibm.lfcore.usermanager<interface>
 * @see UserManager
 */
public final class UserDeletedEvent extends Event {
    /**
     * Empty for a default-constructed event.
     */
    private String username;
    private Map<AttributeType, String> attrs; 
    
    /** Create a new UserDeletedEvent with default parameters */
    public UserDeletedEvent() { this("", new HashMap<AttributeType, String>()); }
    
    /**
     * Create a new UserDeletedEvent with the deleted user's name and attributes.  This is intended
     * for internal use only.
     * 
     * @param username deleted user name
     * @param attrs deleted user attributes
     */
    public UserDeletedEvent(String username, Map<AttributeType, String> attrs) {
        // The second argument is the match rule that selects the UserDeleted signal of the
        // usermanager interface.
        super("UserDeletedEvent", "type='signal',interface='com.ibm.lfcore.usermanager',member='UserDeleted'");
        this.username = username;
        this.attrs = attrs;
    }
    
    /** Returns the deleted user name */
    public String getUsername() { return username; }
    
    /** Returns the attribute list */
    public Map<AttributeType, String> getAttributes() { return attrs; }
    
}
