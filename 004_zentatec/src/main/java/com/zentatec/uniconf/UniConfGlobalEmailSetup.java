/*
 * Exposes the global mail-server settings as read-only getters, with no setters or other methods:
 * which services (SMTP, IMAP, POP3, webmail, LDAP and others) are enabled, domain and host names,
 * blacklist, smarthost, ports, mail logging and version details. Callers only read values, and how
 * they are gathered is left to each implementing class.
 */
package com.zentatec.uniconf;

import java.util.Vector;

public interface UniConfGlobalEmailSetup
{
  public boolean getSmtpServiceEnabled();
  public boolean getImapServiceEnabled();
  public boolean getImapSSLServiceEnabled();
  public boolean getPop3ServiceEnabled();
  public boolean getPop3SSLServiceEnabled();
  public boolean getWebmailServiceEnabled();
  public boolean getLdapServiceEnabled();
  public boolean getExchangeitServiceEnabled();

  // Email domain and hostnames
  public String getDomain();
  public String getHostname();
  public String getMailDomain();

  // Realtime Blacklist black holes.
  public int getRbl();
  public String getRblServerList();

  public String getSmarthostName();
  public String getSmarthostUsername();
  public String getSmarthostPassword();
  public boolean getDontSmarthost();

  public String getX509Cert();

  // POP before SMTP
  public boolean getPopBeforeSMTP();
  public int getPopBeforeSMTPTimeout();

  // Email bounce limit.
  public int getEmailBounceLimit();
  
  // Spam relay
  public boolean getIWantToBeASpamRelay();

  // Mail fetching.
  public int getFetchMailHowOften();

  // Root password.
  public String getRootPassword();

  // Network configuration
  public UniConfEthConfig getEthConfig();
  
  public int getWebmailSSLPort();
  public int getHTTPPort();
  
  public int getDominoSmtpPort();
  public String getDominoMaxEmailSize();
  public boolean getDisableEmailRelay();
  public boolean getEnableTransLog();
  public boolean getMailLoggingSupported();
  public boolean getMailLoggingActive();
  public int getMailLogRetentionPeriod();
  public boolean getMailLoggingEnabled();
  public boolean getNoMailLoggingEmails();
  public String getZentatecVersion();
  public int getZentatecVersionNumeric();
  public boolean getStopRetchmail();
  /**
   * Returns a raw Vector, so its element type is not fixed here and callers must cast each
   * element.
   */
  public Vector getVirtualDomains();
  public String getFoundationsDisplayName();
  public String getFoundationsDisplayVersion();
  public String getAddonDisplayName();
  public boolean isWildEnabled();
  public boolean isEmailDisabled();
  public boolean getHaveIdb();
  public boolean getAdminMailAccess();

  public int getHttpdDominoIntegrationPrimary();
  public long getEmailMinDiskFree();

  /**
   * The four HTTP constants are distinct single bits, so several can be combined into one int with
   * bitwise OR; for example ApacheHTTP | DominoHTTPS gives 0x09, and testing (flags & DominoHTTPS)
   * != 0 picks one out.
   */
  public static final int ApacheHTTP = 0x01;
  public static final int DominoHTTP = 0x02;
  public static final int ApacheHTTPS = 0x04;
  public static final int DominoHTTPS = 0x08;
}
