package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.core.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * This event class is sent from the server and received by the client when a 
 * send signal is received from the UserManager interface with a member of
 * UserCreated.  This signal is sent to let everyone know that a new user has been
 * created.
 * @see <interface>com.ibm.lfcore.usermanager<interface>
 * @see UserManager
 */
public final class UserCreatedEvent extends Event {
    /**
     * Empty for a default-constructed event.
     */
    private String username;
    private Map<AttributeType, String> attrs; 
    
    /** Create a new UserCreatedEvent with default parameters */
    public UserCreatedEvent() { this("", new HashMap<AttributeType, String>()); }
    
    /**
     * Create a new UserCreatedEvent with the new user's name and attributes.  This is intended
     * for internal use only.
     * 
     * @param username new user name
     * @param attrs new user attributes
     */
    public UserCreatedEvent(String username, Map<AttributeType, String> attrs) {
        // The second argument is the match rule that selects the UserCreated signal of the
        // usermanager interface.
        super("UserCreatedEvent", "type='signal',interface='com.ibm.lfcore.usermanager',member='UserCreated'");
        this.username = username;
        this.attrs = attrs;
    }
    
    /** Returns the new user name */
    public String getUsername() { return username; }
    
    /** Returns the attribute list */
    public Map<AttributeType, String> getAttributes() { return attrs; }
    
}
