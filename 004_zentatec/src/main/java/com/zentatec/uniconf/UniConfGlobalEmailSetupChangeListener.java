package com.zentatec.uniconf;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

/**
 *	A class that maintains a local cache of all keys relevant to global configurations that SHOULD affect Exchange-related operations.
 */
public class UniConfGlobalEmailSetupChangeListener extends UniConfKeyCacheAdapter implements UniConfGlobalEmailSetup {
  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfGlobalEmailSetupChangeListener");
	// required keys definitions - only add here as needed!
  private static final String cfg_servers_smtp = "cfg/servers/smtp";
  private static final String cfg_servers_imap = "cfg/servers/imap";
  private static final String cfg_servers_imap_ssl = "cfg/servers/imap/ssl";
  private static final String cfg_servers_pop_3 = "cfg/servers/pop-3";
  private static final String cfg_servers_pop_3_ssl = "cfg/servers/pop-3/ssl";
  private static final String cfg_servers_web_mail = "cfg/servers/web mail";
  private static final String cfg_servers_ldap = "cfg/servers/ldap";
  private static final String cfg_servers_exchangeit = "cfg/servers/exchangeit";

  private static final String cfg_global_domain = "cfg/global/domain";
  private static final String cfg_global_hostname = "cfg/global/hostname";
  private static final String cfg_global_mail_domain = "cfg/global/mail domain";
  private static final String cfg_global_rbl = "cfg/global/rbl";
  private static final String cfg_global_rblserver = "cfg/global/rblserver";
  private static final String cfg_global_smarthost = "cfg/global/smarthost";
  private static final String cfg_global_version = "cfg/global/version";

  private static final String cfg_email_smtp_user = "cfg/email/smtp user";
  private static final String cfg_email_smtp_passwd = "cfg/email/smtp passwd";
  private static final String cfg_email_dont_smarthost = "cfg/email/dont smarthost";

  private static final String cfg_global_x509certificate = "cfg/global/x509certificate";
  private static final String cfg_email_pop_before_smtp = "cfg/email/pop-before-smtp";
  private static final String cfg_email_pop_before_smtp_timeout = "cfg/email/pop-before-smtp-timeout";
  private static final String cfg_email_bounce_limit = "cfg/email/bounce limit";
  private static final String cfg_email_i_want_to_be_a_spam_relay = "cfg/email/i want to be a spam relay";
  private static final String cfg_email_size_limit = "cfg/email/size limit";
  private static final String cfg_fetchmail_how_often = "cfg/fetchmail/how often";
  private static final String cfg_users_root = "cfg/users/root";

  /**
   * Each ~AddonName~ is replaced per instance in the constructor; with an addon name of domino
   * this key becomes cfg/domino/websslport.
   */
  private static final String cfg_domino_websslport_TEMPLATE = "cfg/~AddonName~/websslport";
  private static final String cfg_domino_httpport_TEMPLATE = "cfg/~AddonName~/httpport";
  private static final String cfg_domino_smtpport_TEMPLATE = "cfg/~AddonName~/smtpport";
  private static final String cfg_domino_maxemailsize_TEMPLATE = "cfg/~AddonName~/maxemailsize";
  private static final String cfg_domino_noemailrelay_TEMPLATE = "cfg/~AddonName~/noemailrelay";

  private static final String cfg_eth0_TREE = "cfg/eth0/*";
  private static final String cfg_eth1_TREE = "cfg/eth1/*";
  private static final String cfg_eth2_TREE = "cfg/eth2/*";
  private static final String cfg_eth3_TREE = "cfg/eth3/*";
  private static final String cfg_eth4_TREE = "cfg/eth4/*";
  private static final String cfg_eth5_TREE = "cfg/eth5/*";
  private static final String cfg_eth6_TREE = "cfg/eth6/*";
  private static final String cfg_eth7_TREE = "cfg/eth7/*";

  private static final String cfg_domino_translog_TEMPLATE = "cfg/~AddonName~/translog";
  private static final String cfg_domino_config_TREE = "cfg/~AddonName~/config/*";
  private static final String cfg_addons_domino_mail_logging_support_TEMPLATE = "cfg/addons/~AddonName~/mail logging support";
  private static final String cfg_addons_domino_mail_logging_active_TEMPLATE = "cfg/addons/~AddonName~/mail logging active";
  private static final String cfg_addons_domino_mail_log_retention_period_TEMPLATE = "cfg/addons/~AddonName~/mail log retention period";
  private static final String cfg_addons_domino_private_no_mail_logging_emails_TEMPLATE = "cfg/addons/~AddonName~/private/no-mail-logging-emails";
  private static final String cfg_mail_logging = "cfg/Mail Log/Log Mail";

  private static final String cfg_domino_serversettings_TREE = "cfg/~AddonName~/serversettings/*";

  private static final String tmp_email_stop_retchmail = "tmp/Email/Stop Retchmail";
  private static final String tmp_email_virtual_domains = "tmp/Email/Virtual Domains";
  private static final String cfg_oem_product_name = "cfg/oem/product name";
  private static final String cfg_global_version_string = "cfg/global/version string";
  /**
   * This template uses ~AddonID~ rather than ~AddonName~, so it is resolved with the second
   * constructor argument.
   */
  private static final String cfg_addons_addonname_name_TEMPLATE = "cfg/addons/~AddonID~/name";

  private static final String cfg_wild_enabled = "cfg/wild/enabled";
  private static final String cfg_email_disabled = "cfg/email/disabled";
  private static final String cfg_email_min_disk_free = "cfg/email/min disk free";
  private static final String cfg_global_have_idb = "cfg/global/have idb";
  private static final String cfg_domino_admin_mail_access_TEMPLATE = "cfg/~AddonName~/AdminMailAccess";
  private static final String cfg_httpd_domino_integration_primary = "cfg/httpd/Domino Integration/_primary";

  // required keys - initialize in constructor before any calls to this API
  private static final String requiredKeysTemplates[] = {cfg_servers_smtp,
																				cfg_servers_imap,
																				cfg_servers_imap_ssl,
																				cfg_servers_pop_3,
																				cfg_servers_pop_3_ssl,
																				cfg_servers_web_mail,
																				cfg_servers_ldap,
																				cfg_servers_exchangeit,
																				cfg_global_domain,
																				cfg_global_hostname,
																				cfg_global_mail_domain,
																				cfg_global_rbl,
																				cfg_global_rblserver,
																				cfg_global_smarthost,
																				cfg_global_version,
																				cfg_email_smtp_user,
																				cfg_email_smtp_passwd,
																				cfg_email_dont_smarthost,
																				cfg_global_x509certificate,
																				cfg_email_pop_before_smtp,
																				cfg_email_pop_before_smtp_timeout,
																				cfg_email_bounce_limit,
																				cfg_email_i_want_to_be_a_spam_relay,
																				cfg_email_size_limit,
																				cfg_fetchmail_how_often,
																				cfg_users_root,
                                        // modify for Domino
                                        cfg_domino_websslport_TEMPLATE,
                                        cfg_domino_httpport_TEMPLATE,
                                        cfg_domino_smtpport_TEMPLATE,
                                        cfg_domino_maxemailsize_TEMPLATE,
                                        cfg_domino_noemailrelay_TEMPLATE,
                                        cfg_eth0_TREE,
                                        cfg_eth1_TREE,
                                        cfg_eth2_TREE,
                                        cfg_eth3_TREE,
                                        cfg_eth4_TREE,
                                        cfg_eth5_TREE,
                                        cfg_eth6_TREE,
                                        cfg_eth7_TREE,
                                        cfg_domino_translog_TEMPLATE,
                                        cfg_domino_config_TREE,
                                        cfg_addons_domino_mail_logging_support_TEMPLATE,
                                        cfg_addons_domino_mail_logging_active_TEMPLATE,
                                        cfg_addons_domino_mail_log_retention_period_TEMPLATE,
                                        cfg_addons_domino_private_no_mail_logging_emails_TEMPLATE,
                                        cfg_mail_logging,
                                        cfg_domino_serversettings_TREE,
                                        tmp_email_stop_retchmail,
                                        tmp_email_virtual_domains,
                                        cfg_oem_product_name,
                                        cfg_global_version_string,
                                        cfg_addons_addonname_name_TEMPLATE,
                                        cfg_wild_enabled,
                                        cfg_email_disabled,
                                        cfg_email_min_disk_free,
                                        cfg_global_have_idb,
                                        cfg_domino_admin_mail_access_TEMPLATE,
                                        cfg_httpd_domino_integration_primary};
  /**
   * Same length and order as requiredKeysTemplates, with placeholders resolved; entries without a
   * placeholder are copied unchanged.
   */
  private final String requiredKeys[];

  /**
   * The trailing slash matters: whatever follows this prefix in a key is taken as the parameter
   * name given to generalDominoConfigChanged.
   */
  private static final String CfgDominoConfigPrefixTemplate = "cfg/~AddonName~/config/";
  private final String CfgDominoConfigPrefix;
  private static String CfgDominoServerSettingsPrefixTemplate = "cfg/~AddonName~/serversettings/";
  private final String CfgDominoServerSettingsPrefix;

  /**
   * Resolved forms of the placeholder templates, set once in the constructor and used both for
   * matching in keyChanged and for reads in the getters.
   */
  private final String cfg_domino_websslport;
  private final String cfg_domino_httpport;
  private final String cfg_domino_smtpport;
  private final String cfg_domino_maxemailsize;
  private final String cfg_domino_noemailrelay;
  private final String cfg_domino_translog;
  private final String cfg_addons_domino_mail_logging_support;
  private final String cfg_addons_domino_mail_logging_active;
  private final String cfg_addons_domino_mail_log_retention_period;
  private final String cfg_addons_domino_private_no_mail_logging_emails;
  private final String cfg_addons_addonname_name;
  private final String cfg_domino_admin_mail_access;



  /**
   * Stays null until getEthConfig first runs; keyChanged calls getEthConfig before ethKeyChanged
   * so that this object exists when ethKeyChanged writes to it.
   */
  private UniConfEthConfig ethConfig;
  protected final String addonName;
  protected final String addonID;


  /**
   * Takes the name and ID used to fill the key templates; both are stored before any template is
   * resolved, because getAddonSpecificKey reads the fields.
   */
  public UniConfGlobalEmailSetupChangeListener( String _addonName, String _addonID )
  {
    // A null name or ID is logged and replaced by an empty string, so the placeholder disappears:
    // cfg/~AddonName~/httpport becomes cfg//httpport.
    if( _addonName == null )
    {
      logger.warning( "UniConfGlobalEmailSetupChangeListener: addonName = null" );
      _addonName = "";
    }
    if( _addonID == null )
    {
      logger.warning( "UniConfGlobalEmailSetupChangeListener: addonID = null" );
      _addonID = "";
    }

    addonName = _addonName;
    addonID = _addonID;

  	// All placeholders are resolved here, so the keys stay fixed for the life of the instance even
  	// if the templates would resolve differently for another addon.
  	requiredKeys = new String[ requiredKeysTemplates.length ];

    for( int i = 0; i < requiredKeys.length; i++ )
	  {
  		requiredKeys[i] = getAddonSpecificKey( requiredKeysTemplates[i] );
	  }

    // Both prefixes keep their trailing slash after resolution, e.g. cfg/domino/config/ for the
    // addon name domino.
    CfgDominoConfigPrefix = getAddonSpecificKey( CfgDominoConfigPrefixTemplate );
    CfgDominoServerSettingsPrefix = getAddonSpecificKey( CfgDominoServerSettingsPrefixTemplate );

    cfg_domino_websslport = getAddonSpecificKey( cfg_domino_websslport_TEMPLATE );
    cfg_domino_httpport = getAddonSpecificKey( cfg_domino_httpport_TEMPLATE );
    cfg_domino_smtpport = getAddonSpecificKey( cfg_domino_smtpport_TEMPLATE );
    cfg_domino_maxemailsize = getAddonSpecificKey( cfg_domino_maxemailsize_TEMPLATE );
    cfg_domino_noemailrelay = getAddonSpecificKey( cfg_domino_noemailrelay_TEMPLATE );
    cfg_domino_translog = getAddonSpecificKey( cfg_domino_translog_TEMPLATE );
    cfg_addons_domino_mail_logging_support = getAddonSpecificKey( cfg_addons_domino_mail_logging_support_TEMPLATE );
    cfg_addons_domino_mail_logging_active = getAddonSpecificKey( cfg_addons_domino_mail_logging_active_TEMPLATE );
    cfg_addons_domino_mail_log_retention_period = getAddonSpecificKey( cfg_addons_domino_mail_log_retention_period_TEMPLATE );
    cfg_addons_domino_private_no_mail_logging_emails = getAddonSpecificKey( cfg_addons_domino_private_no_mail_logging_emails_TEMPLATE );
    cfg_addons_addonname_name = getAddonSpecificKey( cfg_addons_addonname_name_TEMPLATE );
    cfg_domino_admin_mail_access = getAddonSpecificKey( cfg_domino_admin_mail_access_TEMPLATE );
  }

  /**
   * Replaces every ~AddonName~ and then every ~AddonID~; the tildes have no special meaning to
   * replaceAll, but the name and ID are used as regex replacement strings, where $ and backslash
   * are treated as group references and escapes rather than copied literally.
   */
  public String getAddonSpecificKey( String keyTemplate )
  {
    return keyTemplate.replaceAll( "~AddonName~", addonName ).replaceAll( "~AddonID~", addonID );
  }


  /**
   * Returns the array field itself, not a copy, so a caller that changes an element changes the
   * keys this instance reports.
   */
  public String[] getRequiredKeys()
  { return requiredKeys; }


  /**
   * Empty hook; a subclass can override it to react once the key set is complete.
   */
  public void allKeysAvailable()
  { }


  /**
   * Routes one changed key to its hook; keys that match no branch are ignored.
   */
  public void keyChanged( String key, String newval )
  {
    // Called when key is changed
    String keyLower = key.toLowerCase();

    // Exact-key branches come before the prefix branches, so a fixed key is never mistaken for a
    // subtree member. Several keys share a hook: the SMTP hook is reached from cfg/servers/smtp,
    // the addon smtpport, maxemailsize and noemailrelay keys and cfg/email/size limit, and the
    // webmail hook from cfg/servers/web mail and the addon websslport and httpport keys.
    if ( key.equalsIgnoreCase( cfg_servers_smtp ) )
		{ smtpServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_servers_imap ) )
		{ imapServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_servers_imap_ssl ) )
		{ imapSSLServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_servers_pop_3 ) )
		{ pop3ServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_servers_pop_3_ssl ) )
		{ pop3SSLServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_servers_web_mail ) )
		{ webmailServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_servers_ldap ) )
		{ ldapServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_servers_exchangeit ) )
		{ exchangeitServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_global_domain ) )
		{ domainChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_global_hostname ) )
		{ hostnameChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_global_mail_domain ) )
		{ mailDomainChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_global_rbl ) )
		{ rblChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_global_rblserver ) )
		{ rblServerListChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_global_smarthost ) )
		{ smarthostNameChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_email_smtp_user ) )
		{ smarthostUsernameChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_email_smtp_passwd ) )
		{ smarthostPasswordChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_email_dont_smarthost ) )
		{ dontSmarthostChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_global_version ) )
		{ zentatecVersionChanged(); }

    else if ( key.equalsIgnoreCase( cfg_global_x509certificate ) )
		{ x509CertChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_email_pop_before_smtp ) )
		{ popBeforeSMTPChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_email_pop_before_smtp_timeout ) )
		{ popBeforeSMTPTimeoutChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_email_bounce_limit ) )
		{ emailBounceLimitChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_email_i_want_to_be_a_spam_relay ) )
		{ iWantToBeASpamRelayChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_fetchmail_how_often ) )
		{ fetchMailHowOftenChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_users_root ) )
		{ rootPasswordChanged(); return; }

    // modify for Domino
    else if ( key.equalsIgnoreCase( cfg_domino_websslport ) ||
              key.equalsIgnoreCase( cfg_domino_httpport ) )
		{ webmailServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_domino_smtpport ) )
		{ smtpServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_domino_maxemailsize ) ||
		    key.equalsIgnoreCase( cfg_email_size_limit ) )
		{ smtpServiceEnabledChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_domino_noemailrelay ) )
		{ smtpServiceEnabledChanged(); return; }

    else if ( keyLower.startsWith( "cfg/extra hostnames/" ) )
		{ String[] keyElements = key.split( "/" );
		  // split drops trailing empty strings, so the bare cfg/extra hostnames/ gives two
		  // elements while cfg/extra hostnames/example.com gives three.
		  if ( keyElements.length < 3 )
		  { return; }

		  // this is a keyChanged for a specified additional inbound email domain
			return; }

    else if ( keyLower.startsWith( "cfg/extra mail exchangers/" ) )
		{ String[] keyElements = key.split( "/" );
		  if ( keyElements.length < 3 )
		  { return; }

			return; }

    else if ( keyLower.startsWith( "cfg/qmail aliases/" ) )
    { String[] keyElements = key.split( "/" );
      if ( keyElements.length < 3 )
      { return; }

      // this is a keyChanged for a specified additional email alias
      return; }

    else if ( keyLower.startsWith( "cfg/eth" ) )
		{ getEthConfig();
		  // getEthConfig must run first; it builds the config from all cached eth keys on first
		  // use, and ethConfigChanged fires only when this single key actually altered an address
		  // or trusted flag.
		  if ( ethKeyChanged( key, newval ) )
		  { ethConfigChanged(); }
			return; }

    // modify for Domino
    else if ( key.equalsIgnoreCase( cfg_domino_translog ) )
		{ enableTransLogChanged(); return; }

    // mail logging related keys
    else if ( key.equalsIgnoreCase( cfg_addons_domino_mail_logging_support ) )
    { mailLoggingSupportedChanged(); return; }
    else if ( key.equalsIgnoreCase( cfg_addons_domino_mail_logging_active ) )
    { mailLoggingActiveChanged(); return; }
    else if ( key.equalsIgnoreCase( cfg_addons_domino_mail_log_retention_period ) )
    { mailLogRetentionPeriodChanged(); return; }
    else if ( key.equalsIgnoreCase( cfg_mail_logging ) )
    { mailLoggingEnabledChanged(); return; }
    else if ( key.equalsIgnoreCase( cfg_addons_domino_private_no_mail_logging_emails ) )
    { noMailLoggingEmailsChanged(); return; }

    else if ( keyLower.startsWith( CfgDominoConfigPrefix.toLowerCase() ) )
		{ String configParam = key.substring( CfgDominoConfigPrefix.length() );
			// The prefix is matched ignoring case but the parameter is cut from the original key,
			// so cfg/domino/config/MaxUsers yields MaxUsers with its case kept.
			generalDominoConfigChanged( configParam, newval ); }

    else if ( keyLower.startsWith( CfgDominoServerSettingsPrefix.toLowerCase() ) )
		{ String settingsParam = key.substring( CfgDominoServerSettingsPrefix.length() );
		  // false tells the hook that this is a single live change, as opposed to the replay done
		  // by processAllDominoServerSettingsKeys, which passes true.
		  dominoServerSettingsChanged( settingsParam, newval, false ); }

    // misc keys
    else if ( key.equalsIgnoreCase( tmp_email_stop_retchmail ) )
		{ stopRetchmailChanged(); return; }
    else if ( key.equalsIgnoreCase( tmp_email_virtual_domains ) )
		{ virtualDomainsChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_oem_product_name ) )
		{ foundationsDisplayNameChanged(); return; }
    else if ( key.equalsIgnoreCase( cfg_global_version_string ) )
		{ foundationsDisplayVersionChanged(); return; }
    else if ( key.equalsIgnoreCase( cfg_addons_addonname_name ) )
		{ addonDisplayNameChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_global_have_idb ) )
		{ haveIdbChanged(); return; }
    else if ( key.equalsIgnoreCase( cfg_domino_admin_mail_access ) )
		{ adminMailAccessChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_httpd_domino_integration_primary ) )
		{ httpdDominoIntegrationPrimaryChanged(); return; }

    else if ( key.equalsIgnoreCase( cfg_email_min_disk_free ) )
		{ emailMinDiskFreeChanged(); return; }
    // else ignore it!
  }


  //
  // SMTP service
  //

  public boolean getSmtpServiceEnabled()
  {
  	// Reads the cached value through getKeyValue with false as the default; most getters below
  	// follow this pattern with a default of the matching type.
  	return getKeyValue( cfg_servers_smtp, false );
  }


  // modify for Domino
  public int getDominoSmtpPort()
  {
    // Reads the addon-resolved smtpport key, so each addon instance keeps its own port setting.
    return getKeyValue( cfg_domino_smtpport, 26 );	// note nonstandard default
  }

   // modify for Domino
  public String getDominoMaxEmailSize()
  {
    // Only cfg/email/size limit is read here; the addon maxemailsize key is used solely to trigger
    // the SMTP hook in keyChanged.
    String cfgEmailSizeLimit = getKeyValue( cfg_email_size_limit );

    if ( cfgEmailSizeLimit != null )
		{ try {
      // The stored number is multiplied by 1024 and returned as text: 25 gives 25600, the same as
      // the default. Values above 2097151 overflow int and wrap, e.g. 2097152 gives -2147483648.
      int value = Integer.parseInt( cfgEmailSizeLimit );
      return ( "" + ( value * 1024 ) );
		}
		catch( NumberFormatException e ) 
		{ logger.warning( "UniConfGlobalEmailSetupChangeListener: Invalid value for " + cfg_email_size_limit + " (" + cfgEmailSizeLimit + ") - ignoring!" ); }
    }

    // default value
    return "25600";
  }

   // modify for Domino
  public boolean getDisableEmailRelay()
  {
    // Reads the addon-resolved noemailrelay key; a change to that key reaches subclasses through
    // the SMTP hook, not a hook of its own.
    return getKeyValue( cfg_domino_noemailrelay, false );
  }


  /**
   * Empty hook reached from five different keys (see keyChanged), so an override should re-read
   * every SMTP-related getter rather than assume which key changed.
   */
  protected void smtpServiceEnabledChanged()
  { }



  //
  // IMAP service
  //

  public boolean getImapServiceEnabled()
  {
  	// The IMAP, POP3 and SSL variants each read one cfg/servers key and each has its own hook.
  	return getKeyValue( cfg_servers_imap, false );
  }


  protected void imapServiceEnabledChanged()
  { }



  //
  // IMAP over SSL service
  //

  public boolean getImapSSLServiceEnabled()
  {
  	return getKeyValue( cfg_servers_imap_ssl, false );
  }


  protected void imapSSLServiceEnabledChanged()
  { }



  //
  // POP3 service
  //

  public boolean getPop3ServiceEnabled()
  {
  	return getKeyValue( cfg_servers_pop_3, false );
  }


  protected void pop3ServiceEnabledChanged()
  { }



  //
  // POP3 over SSL service
  //

  public boolean getPop3SSLServiceEnabled()
  {
  	return getKeyValue( cfg_servers_pop_3_ssl, false );
  }


  protected void pop3SSLServiceEnabledChanged()
  { }



  //
  // Webmail service
  //

  public boolean getWebmailServiceEnabled()
  {
  	return getKeyValue( cfg_servers_web_mail, false );
  }


  // modify for Domino
  public int getWebmailSSLPort()
  {
    return getKeyValue( cfg_domino_websslport, 4443 );	// note nonstandard default
  }


  // modify for Domino
  public int getHTTPPort()
  {
    return getKeyValue( cfg_domino_httpport, 60080 );	// note nonstandard default
  }


  /**
   * Empty hook reached from the web mail service key and from the addon websslport and httpport
   * keys.
   */
  protected void webmailServiceEnabledChanged()
  { }



  //
  // LDAP service
  //

  public boolean getLdapServiceEnabled()
  {
  	return getKeyValue( cfg_servers_ldap, false );
  }


  protected void ldapServiceEnabledChanged()
  { }



  //
  // ExchangeIT! services
  //

  public boolean getExchangeitServiceEnabled()
  {
  	// Reads cfg/servers/exchangeit, whose changes are routed to exchangeitServiceEnabledChanged.
  	return getKeyValue( cfg_servers_exchangeit, false );
  }


  protected void exchangeitServiceEnabledChanged()
  { }



  //
  // Email Domain
  //

  public String getDomain()
  {
  	// The empty-string default means callers cannot tell an unset domain from an empty one.
  	return getKeyValue( cfg_global_domain, "" );
  }


  protected void domainChanged()
  { }



  //
  // Hostname
  //

  public String getHostname()
  {
  	return getKeyValue( cfg_global_hostname, "" );
  }


  protected void hostnameChanged()
  { }



  //
  // Mail domain
  //

  public String getMailDomain()
  {
  	// Reads cfg/global/mail domain, a separate key from cfg/global/domain read by getDomain, with
  	// its own hook.
  	return getKeyValue( cfg_global_mail_domain, "" );
  }


  protected void mailDomainChanged()
  { }



  //
  // Real-time Blackhole List - flag if we use RBL or not
  //

  public int getRbl()
  {
  	// Read as an int flag with 0 as the default.
  	return getKeyValue( cfg_global_rbl, 0 );
  }


  protected void rblChanged()
  { }



  //
  // Real-time Blackhole List - comma separated list of servers to be used
  //

  public String getRblServerList()
  {
  	return( getKeyValue( cfg_global_rblserver, "" ));
  }


  protected void rblServerListChanged()
  { }



  //
  // Smarthost - FQDN or IP Address of an outgoing SMTP server to which we should send our email to be relayed by.
  //

  public String getSmarthostName()
  {
  	// The smarthost name, username and password each come from different branches (cfg/global and
  	// cfg/email) but are read and hooked separately.
  	return getKeyValue( cfg_global_smarthost, "" );
  }


  protected void smarthostNameChanged()
  { }



  //
  // Smarthost Username - Username required to use Smarthost, if any
  //

  public String getSmarthostUsername()
  {
  	return getKeyValue( cfg_email_smtp_user, "" );
  }


  protected void smarthostUsernameChanged()
  { }



  //
  // Smarthost Password - Password required to use Smarthost, if any
  //

  public String getSmarthostPassword()
  {
  	return getKeyValue( cfg_email_smtp_passwd, "" );
  }


  protected void smarthostPasswordChanged()
  { }



  //
  // Dont use Smarthost - Flag whether or not to use a Smarthost as the outgoing mail server w/ no exceptions
  //

  public boolean getDontSmarthost()
  {
  	// Read with false as the default, so an unset key reads as false.
  	return getKeyValue( cfg_email_dont_smarthost, false );
  }


  protected void dontSmarthostChanged()
  { }


  //
  // Foundations Software Version - Software version, though key given away by Foundations - w/in cfg/global branch
  //

  public String getZentatecVersion()
  {
  	// Returns the raw text of cfg/global/version, or an empty string as the default.
  	return getKeyValue( cfg_global_version, "" );
  }

  /**
   * Passes the version text, which may be empty, to VerString for conversion to an int.
   */
  public int getZentatecVersionNumeric()
  { return VerString.stringToVer( getZentatecVersion() ); }


  /**
   * Reached from keyChanged for cfg/global/version; unlike the other exact-key branches that one
   * has no return, but it is the last statement reached, so the effect is the same.
   */
  protected void zentatecVersionChanged()
  { }


  //
  // x.509 Certificate
  //

  public String getX509Cert()
  {
  	return getKeyValue( cfg_global_x509certificate, "" );
  }


  protected void x509CertChanged()
  { }



  //
  // Pop-Before-SMTP - Flag for enabling Pop-Before-SMTP
  //

  public boolean getPopBeforeSMTP()
  {
  	return getKeyValue( cfg_email_pop_before_smtp, false );
  }


  protected void popBeforeSMTPChanged()
  { }



  //
  // Pop-Before-SMTP Timeout
  //
  public int getPopBeforeSMTPTimeout()
  {
  	// The timeout is read as an int with 0 as the default; its meaning and unit are left to the
  	// overriding subclass.
  	return getKeyValue( cfg_email_pop_before_smtp_timeout, 0 );
  }


  protected void popBeforeSMTPTimeoutChanged()
  { }



  //
  // Email Bounce Limit
  //

  public int getEmailBounceLimit()
  {
  	// Read as an int with 0 as the default.
  	return( getKeyValue( cfg_email_bounce_limit, 0 ));
  }


  protected void emailBounceLimitChanged()
  { }



  //
  // Relay - Flag for indicating if the user wants their server to operate as an open mail relay.
  //

  public boolean getIWantToBeASpamRelay()
  { return getKeyValue( cfg_email_i_want_to_be_a_spam_relay, false ); }


  protected void iWantToBeASpamRelayChanged()
  { }



  //
  // Fetchmail "How Often..."
  //

  public int getFetchMailHowOften()
  {
  	// Default of 5 is used when the fetch interval has no cached value.
  	return getKeyValue( cfg_fetchmail_how_often, 5 );
  }


  protected void fetchMailHowOftenChanged()
  { }



  //
  // The Root Password
  //

  public String getRootPassword()
  { return UniConfPasswordDecoder.decodePassword(getKeyValue( cfg_users_root )); }


  /**
   * Fired on cfg/users/root; getRootPassword reads that key with no default and passes the raw
   * value to UniConfPasswordDecoder.
   */
  protected void rootPasswordChanged()
  { }




  //
  // Ethernet Configuration Data
  //

	public UniConfEthConfig getEthConfig()
	{
		// Builds the config once; later calls return the same object, which ethKeyChanged keeps
		// current.
		if( ethConfig == null ) {
		  ethConfig = new UniConfEthConfig();
		  // initialize ethConfig
		  String[] ethKeys = getKeysStartingWith( "cfg/eth" );
		  // Replays every cached eth key through ethKeyChanged; the returned change flags are
		  // ignored, so ethConfigChanged does not fire during this first build.
		  for( int i = 0; i < ethKeys.length; i++ ) {
			ethKeyChanged( ethKeys[i], getKeyValue( ethKeys[i] ));
		  }
		} // if

		return ethConfig;
	} // getEthConfig()


  /**
   * Reached only when ethKeyChanged reports that an address or trusted flag changed value.
   */
  protected void ethConfigChanged()
  { }


	/**
	 * Parses keys of the form cfg/eth<digit>/ipaddr or cfg/eth<digit>/trusted and applies them to
	 * ethConfig, returning whether the stored value changed; ethConfig must already be built.
	 */
	private boolean ethKeyChanged( String key, String newval )
  {
    String keyLower = key.toLowerCase();

    // This prefix test is case-sensitive, so only keys written with a lowercase cfg/eth are
    // handled here.
    if( !( key.startsWith( "cfg/eth" ))) return false;

    String temp = keyLower.substring( "cfg/eth".length() );
    // A key that is exactly cfg/eth has nothing after the prefix and is rejected.
    if( temp.length() == 0 ) return false;
    // at this point temp is at a number

	  int n = -1;
    // Only the single character after cfg/eth is read, so cfg/eth10/ipaddr gives n = 1 with the
    // remainder 0/ipaddr, which then matches neither subkey.
    switch( temp.charAt( 0 ) ) {
      case '0':
		    n = 0;
			break;
      case '1':
			  n = 1;
			break;
      case '2':
			  n = 2;
			break;
      case '3':
			  n = 3;
			break;
      case '4':
			  n = 4;
			break;
      case '5':
			  n = 5;
			break;
      case '6':
			  n = 6;
			break;
      case '7':
			  n = 7;
			break;
    } // switch

	  // Any character outside 0 to 7, such as in cfg/eth8/ipaddr or cfg/ethx, leaves n at -1.
	  if( n < 0 ) return false;

	  boolean changed = false;
	  // Drops the interface digit, so cfg/eth0/ipaddr leaves /ipaddr.
	  temp = temp.substring( 1 );
	  if( temp.startsWith( "/ipaddr" )) {
	    changed = ethConfig.setIPAddr( n, newval );
	  } else if( temp.startsWith( "/trusted" )) {
	    // Only the exact text 1 marks the interface trusted; 0, true, an empty string or null all
	    // give false.
	    changed = ethConfig.setTrusted( n, "1".equals( newval ) );
	  }

	  // Other subkeys, such as cfg/eth0/netmask, change nothing and return false.
	  return changed;
  } // ethKeyChanged( String, String )


  //
  // trans logs support
  //

  public boolean getEnableTransLog()
  {
    // Unlike most flags here, transaction logging defaults to true when the key has no value.
    return getKeyValue( cfg_domino_translog, true );
  }


  protected void enableTransLogChanged()
  { }


  /**
   * The mail logging support, active and no-mail-logging flags come from addon-specific keys,
   * while getMailLoggingEnabled reads the shared cfg/Mail Log/Log Mail key.
   */
  public boolean getMailLoggingSupported()
  { return getKeyValue( cfg_addons_domino_mail_logging_support, false ); }


  protected void mailLoggingSupportedChanged()
  { }


  public boolean getMailLoggingActive()
  { return getKeyValue( cfg_addons_domino_mail_logging_active, false ); }


  protected void mailLoggingActiveChanged()
  { }


  /**
   * Read as an int with 0 as the default.
   */
  public int getMailLogRetentionPeriod()
  { return getKeyValue( cfg_addons_domino_mail_log_retention_period, 0 ); }


  protected void mailLogRetentionPeriodChanged()
  { }


  public boolean getMailLoggingEnabled()
  { return getKeyValue( cfg_mail_logging, false ); }


  protected void mailLoggingEnabledChanged()
  { }


  public boolean getNoMailLoggingEmails()
  { return getKeyValue( cfg_addons_domino_private_no_mail_logging_emails, false ); }


  protected void noMailLoggingEmailsChanged()
  { }

  //
  // Domino config parameters support
  //

  protected String[] getGeneralDominoConfigKeys()
  { return getKeysStartingWith( CfgDominoConfigPrefix ); }

  /**
   * Replays every cached key under the addon config prefix through generalDominoConfigChanged,
   * e.g. cfg/domino/config/MaxUsers with value 50 becomes the call ("MaxUsers", "50").
   */
  protected void processAllGeneralDominoConfigKeys()
  {
    String[] keys = getGeneralDominoConfigKeys();

    for( int i = 0; i < keys.length; i++ )
    { // get the param -> key is prefixed with CfgDominoConfigPrefix
      // Cutting by prefix length assumes each returned key starts with the prefix, as
      // getKeysStartingWith is asked for.
      String key = keys[i].substring( CfgDominoConfigPrefix.length() );
      generalDominoConfigChanged( key, getKeyValue( keys[i] ));
    } // for i
  }

  /**
   * Empty hook called both from keyChanged and from the full replay; the two callers pass the same
   * argument shapes, so an override cannot tell them apart.
   */
  protected void generalDominoConfigChanged( String configParam, String configValue )
  { }


  //
  // Domino Server Settings parameters support
  //

  protected String[] getDominoServerSettingsKeys()
  { return getKeysStartingWith( CfgDominoServerSettingsPrefix ); }

  /**
   * Same replay as for the config keys, but over the serversettings subtree.
   */
  protected void processAllDominoServerSettingsKeys()
  {
    String[] keys = getDominoServerSettingsKeys();

    for( int i = 0; i < keys.length; i++ )
    { // get the param -> key is prefixed with CfgDominoServerSettingsPrefix
      String key = keys[i].substring( CfgDominoServerSettingsPrefix.length() );
      // true marks these calls as part of a full replay, so an override can postpone work until
      // the loop ends.
      dominoServerSettingsChanged( key, getKeyValue( keys[i] ), true );
    } // for i
  }

  /**
   * inProcessAll is false for a single change from keyChanged and true during
   * processAllDominoServerSettingsKeys.
   */
  protected void dominoServerSettingsChanged( String settingsParam, String settingsValue, boolean inProcessAll )
  { }


  //
  // Stop Retchmail
  public boolean getStopRetchmail()
  {
  	return getKeyValue( tmp_email_stop_retchmail, false );
  }


  protected void stopRetchmailChanged()
  { }


  //
  // Virtual Domains
  //

  public Vector getVirtualDomains()
  {
  	// A new Vector is built on each call, so callers get a fresh list every time.
  	Vector v = new Vector();

  	// StringTokenizer splits on whitespace only, so "a.com b.com" gives two entries, an empty or
  	// unset value gives an empty Vector, and commas stay inside the entries.
  	StringTokenizer st = new StringTokenizer( getKeyValue( tmp_email_virtual_domains, "" ));

  	while( st.hasMoreTokens() )
  	{
  	  v.add( st.nextToken() );
  	}

  	return v;
  }


  protected void virtualDomainsChanged()
  { }


  //
  // Foundations Display Name
  //

  public String getFoundationsDisplayName()
  {
  	return getKeyValue( cfg_oem_product_name, "" );
  }


  protected void foundationsDisplayNameChanged()
  { }


  //
  // Foundations Display Version (Software Version, though key given away by Foundations)
  //

  public String getFoundationsDisplayVersion()
  {
  	return getKeyValue( cfg_global_version_string, "" );
  }


  protected void foundationsDisplayVersionChanged()
  { }



  //
  // addon Display Name
  //

  public String getAddonDisplayName()
  {
  	// Reads the key resolved from the ~AddonID~ template, so the display name is found under the
  	// addon ID, not the addon name.
  	return getKeyValue( cfg_addons_addonname_name, "" );
  }


  protected void addonDisplayNameChanged()
  {}


  /**
   * The wild and email-disabled flags have no hook; keyChanged ignores changes to them, so their
   * values are only seen when a getter is called.
   */
  public boolean isWildEnabled()
  { return getKeyValue( cfg_wild_enabled, false ); }	// enabled = true


  public boolean isEmailDisabled()
  { return getKeyValue( cfg_email_disabled, false ); }	// disabled = true


  /**
   * The 100L literal selects the long overload of getKeyValue.
   */
  public long getEmailMinDiskFree()
  { return getKeyValue( cfg_email_min_disk_free, 100L ); }


  protected void emailMinDiskFreeChanged()
  { }

 //
 // Have IDBs
 //

public boolean getHaveIdb() {
    // Read with false as the default; changes are routed to haveIdbChanged.
    return getKeyValue(cfg_global_have_idb, false);
}


  protected void haveIdbChanged()
  { }

  /**
   * Admin mail access defaults to true, one of the few flags here that is on when unset.
   */
  public boolean getAdminMailAccess() 	{ return getKeyValue(cfg_domino_admin_mail_access,true); }
  protected void adminMailAccessChanged() {}

  public  int getHttpdDominoIntegrationPrimary() {
        // Read as an int with 5 as the default.
        return getKeyValue(cfg_httpd_domino_integration_primary,5);
  }

  protected void httpdDominoIntegrationPrimaryChanged() {
  }
}
