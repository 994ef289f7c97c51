package com.zentatec.fcs;

import java.util.logging.Logger;

/** <P>Stored credentials for any authenticated service, passed into the authenticate()
    function of those services.</P> */

public class CoreServiceAccessCredentials {

    private static Logger logger = Logger.getLogger("com.zentatec.fcs.CoreServiceAccessCredentials");

    public String stringify() {
        return "";
    }
}
