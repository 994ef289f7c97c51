package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.core.Event;

/**
 * This event is sent from the server and received by the client when a send
 * signal is received from the UserManager interface with a member of UserRenamed.
 * This signal is sent to let everyone know that an existing user has been renamed.
 * 
 * @see <interface>com.ibm.lfcore.usermanager<interface>
 * @see UserManager
 */
public class UserRenamedEvent extends Event {
    /**
     * Empty for a default-constructed event.
     */
    private String oldname;
    private String newname;
    
    /**
     * Creates a new UserRenamedEvent with default values specified and the
     * appropriate signal parameters to be registered with the messaging server.
     */
    public UserRenamedEvent() { this("", ""); }
    
    /**
     * Creates a new UserRenamedEvent with the given parameters and the appropriate
     * signal parameters needed to be registered with the messaging server.
     * 
     * @param oldname the user's old name
     * @param newname the user's new name
     */
    public UserRenamedEvent(String oldname, String newname) {
        // The second argument is the match rule that selects the UserRenamed signal of the
        // usermanager interface.
        super("UserRenamedEvent", "type='signal',interface='com.ibm.lfcore.usermanager',member='UserRenamed'");
        this.oldname = oldname;
        this.newname = newname;
    }
    
    /**
     * Returns the user's old name.
     * @return this user's old name.
     */
    public String getOldName() { return oldname; }
    /**
     * Returns the user's new name.
     * @return this user's new name.
     */
    public String getNewName() { return newname; }
}
