package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.core.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * This event is sent from the server and received by the client when a
 * send signal is received from the UserManager interface with a member of
 * UserUpdated.  This signal is sent to let everyone know that an existing
 * user has been updated.
 * @see <interface>com.ibm.lfcore.usermanager<interface>
 * @see UserManager
 */
public final class UserUpdatedEvent extends Event {
    /**
     * Empty for a default-constructed event.
     */
    private String username;
    private Map<AttributeType, String> attrs; 
    
    /** Create a new UserUpdatedEvent with default parameters */
    public UserUpdatedEvent() { this("", new HashMap<AttributeType, String>()); }
    
    /**
     * Create a new UserUpdatedEvent with the updated user's name and attributes.  This is intended
     * for internal use only.
     * 
     * @param username updated user name
     * @param attrs updated user attributes
     */
    public UserUpdatedEvent(String username, Map<AttributeType, String> attrs) {
        // The second argument is the match rule that selects the UserUpdated signal of the
        // usermanager interface.
        super("UserUpdatedEvent", "type='signal',interface='com.ibm.lfcore.usermanager',member='UserUpdated'");
        this.username = username;
        this.attrs = attrs;
    }
    
    /** Returns the updated user name */
    public String getUsername() { return username; }
    
    /** Returns the attribute list */
    public Map<AttributeType, String> getAttributes() { return attrs; }
    
}
