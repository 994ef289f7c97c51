/*
 * Holds the description of one Domino server: its hostname, DominoName, Domino and mail domain
 * names, and admin user. setServerName and setOrganizationName change the stored DominoName in
 * place, so a name must first be supplied through setDominoServerName or the four-argument
 * constructor. The getters and canonical-name helpers return null when no server name is set. The
 * static applyEscapes expands %h, %d and %f macros in a pattern using a hostname and a domain.
 */
package com.zentatec.domino;

import java.util.logging.Logger;

/** 
 * This is a helper class that aggregates Domino-related object into one convenient location.
 */
public class DominoServerInfo {
    private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoServerInfo");

    private DominoName dominoServerName;
    private String dominoDomainName;
    private String hostname;
    private String dominoMailDomainName;

    private DominoUserInfo adminUserInfo;

    // setters
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Throws NullPointerException if no DominoName has been set yet; setOrganizationName behaves
     * the same way.
     */
    public void setServerName(String serverName) {
        dominoServerName.setCommonName(serverName);
    }

    public void setDominoServerName(DominoName dominoServerName) {
        this.dominoServerName = dominoServerName;
    }

    public void setOrganizationName(String organizationName) {
        dominoServerName.setOrganizationName(organizationName);
    }

    public void setDominoDomainName(String dominoDomainName) {
        this.dominoDomainName = dominoDomainName;
    }

    public void setDominoMailDomainName(String dominoMailDomainName) {
        this.dominoMailDomainName = dominoMailDomainName;
    }

    public void setAdminUserInfo(DominoUserInfo adminUserInfo) {
        this.adminUserInfo = adminUserInfo;
    }
    
    // constructors
    public DominoServerInfo() {
    }

    public DominoServerInfo(String hostname,
                            DominoName dominoServerName,
                            String dominoDomainName,
                            String dominoMailDomainName)
    {
        this.dominoServerName = dominoServerName;
        this.dominoDomainName = dominoDomainName;
        this.hostname = hostname;
        this.dominoMailDomainName = dominoMailDomainName;
    }

    // getters
    public String getHostname() {
        return hostname;
    }

    public String getServerName() {
        return (dominoServerName==null) ? null :dominoServerName.getCommonName();
    }

    public DominoName getDominoServerName() {
        return dominoServerName;
    }

    public String getOrganizationName() {
        return (dominoServerName==null) ? null : dominoServerName.getOrganizationName();
    }

    public String getDominoDomainName() {
        return dominoDomainName;
    }

    public String getDominoMailDomainName() {
        return dominoMailDomainName;
    }

    public DominoUserInfo getAdminUserInfo() {
        return adminUserInfo;
    }

    // helpers
    public String getFullyQualifiedHostname() {
        // Plain string concatenation, so an unset field shows up as the text "null".
        return ""+hostname+"."+dominoMailDomainName;
    }

    public String getCanonicalName(String cn) {
        // no server name set
        if (dominoServerName==null)
            return null;
        // Builds the name from the server's DominoName with the common name replaced by cn.
        DominoName dn = new DominoName(dominoServerName);
        dn.setCommonName(cn);
        return dn.getCanonical();
    }
    
    public String getCanonicalServerName() {
        if (dominoServerName==null)
            return null;
        return dominoServerName.getCanonical();
    }

    public String getCanonicalUsername(String username) {
        return getCanonicalName(username);
    }
    
    public String getCanonicalUsername(DominoUserInfo dui) {
        // A null user info passes a null common name through to getCanonicalName.
        return getCanonicalName(dui==null ? null : dui.getUsername());
    }

    public String getCanonicalAdminName() {
        return getCanonicalUsername(adminUserInfo);
    }

    // apply escape macros
    //  %h hostname
    //  %d mail domain name
    //  %f first component of above  - guaranteed to be at least 3 bytes long
    public static String applyEscapes(String pattern, String hostname, String domain) {
        // Macros are replaced in the order %h, %d, %f, each with replaceAll. For example,
        // "mail.%d" with domain "ab.example.com" becomes "mail.ab.example.com", and "%f" becomes
        // "abe".
        String firstComponent = getFirstComponent(domain);
        pattern = pattern.replaceAll("%h", hostname);
        pattern = pattern.replaceAll("%d", domain);
        pattern = pattern.replaceAll("%f", firstComponent);
        return pattern;
    }

    /**
     * Takes the text before the first '.', then pads it to 3 characters. For "ab.example.com" it
     * appends 'e' from the dot-free rest "examplecom", giving "abe". For "x.y" it gives "xy", then
     * "xy1". For "a" with no dot it gives "a11". A component that is already 3 or more characters
     * is returned unchanged.
     */
    private static String getFirstComponent(String domain) {
        String firstComponent = domain;
        int index = firstComponent.indexOf('.');
        if (index >= 0)
           firstComponent = firstComponent.substring(0, index);                         // dump anything from the first '.' onwards

        // a short first component is padded with characters from the rest of the domain
        if (firstComponent.length()<3 && index >= 0) {
           StringBuilder sb = new StringBuilder();
           for (int i=index; i<domain.length(); i++) {
              if (domain.charAt(i)!='.')
                 sb.append(domain.charAt(i));                               // collect the remaining characters, without the '.'s
           }

           int src = 0;
           while (firstComponent.length()<3 && src<sb.length()) {
              firstComponent = firstComponent + sb.charAt(src++);
           }
        }

        // still too short: pad with '1'
        while (firstComponent.length()<3) {
           firstComponent = firstComponent + '1';
        }

        return firstComponent;
    }

    // handy debug method
    public String toString() {
        // The admin's password is only reported as null or non-null, never its value.
        String admin="";
        if (adminUserInfo!=null)
            admin=getCanonicalAdminName()+(adminUserInfo.getPassword()==null ? " (pw:null)" : " (pw:non-null)");
        return getCanonicalServerName()+'@'+dominoDomainName+"["+hostname+"."+dominoMailDomainName+"]"+admin;
    }
}
