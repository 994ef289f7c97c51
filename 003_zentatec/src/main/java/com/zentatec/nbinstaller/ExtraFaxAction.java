/*
 * Registers a fax application in a Domino installation by writing two documents. The first is a
 * foreign domain document in the names database that routes the "ExtraFax" domain to this server
 * and the mail file ExtraFax.nsf. The second is a server configuration document in ExtraFax.nsf
 * that holds the supplied license key. performAction reads the key, caches the server info in a
 * field that both helpers read, and runs the domain step before the license step. A false result
 * from either step stops the sequence and is returned to the caller as the signal to halt.
 */
package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoServerInfo;
import com.zentatec.domino.DominoUtils;
import com.zentatec.utils.PropertyList;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

public class ExtraFaxAction extends InstallerAction {

	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.ExtraFaxAction");
	/**
	 * Property key looked up in the action's simple properties; it is required, and its value is
	 * written unchanged into the license document.
	 */
	private static final String PROP_LICENSE_KEY = "licenseKey";
	
	/**
	 * Set by performAction before either helper runs; both helpers dereference it, so calling a
	 * helper before performAction would fail.
	 */
	private DominoServerInfo dsi;
	
	public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi) {
		Properties props = propList.getSimpleProperties();
		String licenseKey = props.getProperty(PROP_LICENSE_KEY);
		
		// A missing key ends the action before any database is opened, so neither document is
		// written.
		if(licenseKey == null) {
			logger.info("ZentatecBlueInstaller: ExtraFaxAction: No 'licenseKey' specified!");
			return false;
		}
		
		dsi = nbi.getDominoServerInfo();
		
		// If the domain document cannot be written, the license document is never created, so a
		// failed run leaves at most the domain document behind.
		if(!createExtraFaxForeignDomainDoc(nbi)) return false;
		
		if(!createExtraFaxLicenseDoc(nbi, licenseKey)) return false;
		
		return true;
	}
	
	/**
	 * Creates a new document on every call and never searches for an existing one, so running the
	 * action twice stores two license documents. Returns false only when a NotesException reaches
	 * the outer catch.
	 */
	private boolean createExtraFaxLicenseDoc(ZentatecBlueInstaller nbi, String licenseKey) {
		try{
			logger.log(Level.INFO, "ZentatecBlueInstaller: Creating License Document for ExtraFax.");
			Database extraFaxDb = nbi.getDbDirectory().openDatabase("ExtraFax.nsf");
			Document licenseDoc = extraFaxDb.createDocument();
			licenseDoc.replaceItemValue("Form", "Server Configuration");
			// The form's formulas run before the item values below are set, so those values
			// overwrite anything the form computed; a false result only logs, and the document is
			// still saved.
			if(!licenseDoc.computeWithForm(false, false)) {
				logger.log(Level.WARNING,
						"ZentatecBlueInstaller: ExtraFaxAction: Failure creating license doc, computeWithForm returned false.");
			}
			licenseDoc.replaceItemValue("LicenseType", "");
			licenseDoc.replaceItemValue("licenseKey", licenseKey);
			// The server name item is built from the domain name, e.g. domain "ACME" gives "Fax
			// User/ACME".
			licenseDoc.replaceItemValue("serverName", "Fax User/" + dsi.getDominoDomainName());
			licenseDoc.replaceItemValue("InitServerConfig", "1");
			// A failure here is caught on its own so the document is still saved without the
			// authors item; only errors outside this block abort with false.
			try {
				ZentatecBlueInstaller.replaceItemValue(licenseDoc, "$Authors",
						nbi.toVector("[InFax Admin]", "[OutFax Admin]"), "ANDU");
			}
			catch(NotesException e) {
				logger.log(Level.WARNING,
						"ZentatecBlueInstaller: ExtraFaxAction: Error creating $Authors field of license doc", e);
			}
			licenseDoc.save();
		}
		catch(NotesException e) {
			logger.log(Level.SEVERE, "ZentatecBlueInstaller: ExtraFaxAction: Error creating license doc", e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reuses an existing foreign domain document for "ExtraFax" or creates a fresh one, rewrites
	 * its items and saves it. Returns false without logging when the server name is null, and with
	 * a log entry on any NotesException.
	 */
	private boolean createExtraFaxForeignDomainDoc(ZentatecBlueInstaller nbi) {
		try { 
			String serverName = dsi.getCanonicalServerName();
			if(serverName == null) return false;

			String domainName = "ExtraFax";
			String mailFile = "ExtraFax.nsf";
			
			// Create the foreign domain document, reusing an existing one if found

			logger.log(Level.INFO, "ZentatecBlueInstaller: Creating Foreign Domain Document for " + domainName +
					" on " + serverName + ".");
			// Item values passed to DominoUtils.searchDatabase as the criteria for finding a
			// document in the ($Domains) view to reuse.
			HashMap items = new HashMap();
			items.put("Form", "Domain");
			items.put("Type", "Domain");
			items.put("DomainType", "ForeignDomain");
			items.put("DomainName", domainName);
			Document domainDoc =
			    DominoUtils.searchDatabase( nbi.getNamesDatabase(), "($Domains)", items );

            // When no match is found, a new document is created in the same names database; the
            // item writes below apply in both cases, so a reused document has these items
            // overwritten with the values set here.
            if( domainDoc == null )
                domainDoc = nbi.getNamesDatabase().createDocument();

            ZentatecBlueInstaller.replaceItemValue( domainDoc, "Form", "Domain", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "Type", "Domain", "PDU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "OtherDomainName", domainName, "DU" );


            ZentatecBlueInstaller.replaceItemValue( domainDoc, "NonAdjacentNextDomain", nbi.toVector(""), "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "GlobalDomainTasks", null, "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "Description", null, "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "DefaultGlobalDomain", null, "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "DomainSeparatorChar", "=", "DU" );
            // Routes mail for the foreign domain to this server; the same canonical name is also
            // written to MailServer further down.
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "ForeignDomainMailServer", serverName, "NDU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "DefaultPostOffice", null, "DU" );

            ZentatecBlueInstaller.replaceItemValue( domainDoc, "CalendarServer", null, "NDU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "CalendarSystem", null, "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "LocalPrimaryInternetDomain", nbi.toVector(""), "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "X400OutbMailRestriction", "1", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "LocalInternetDomainAliases", nbi.toVector(""), "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "SMTPAddrLookup", "0", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "SMTPLocalPart", "0", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "SMTPNotesDomainIncluded", "99", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "X400ChooseDomainAttribute", "NULL", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "SMTPNotesDomainPos", "1", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "X400DomainDefinedAttribute", "LD", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "SMTPNotesDomainSepChar", "%", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "SMTPOutbMailRestriction", "0", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "SMTP822Format", "1", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "SMTPDomainName", null, "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "Owner", null, "ANPDU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "LocalAdmin", null, "ANPDU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "DocumentAccess", "[NetModifier]", "ANPDU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "$SrvrDom", new Double(0.0), "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "DomainType", "ForeignDomain", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "AllowFromDomains", nbi.toVector(""), "NDU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "NotesDomainList", nbi.toVector(""), "DU" );

            ZentatecBlueInstaller.replaceItemValue( domainDoc, "DenyFromDomains", nbi.toVector(""), "NDU" );
            // Points at the same database that createExtraFaxLicenseDoc later opens for the
            // license document.
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "MailFile", mailFile, "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "X400Country", nbi.toVector(""), "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "X400ADMD", nbi.toVector(""), "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "X400Domain", nbi.toVector(""), "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "country", "*", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "DomainRuleNextDomain", nbi.toVector(""), "NDU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "ADMD", "*", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "PRMD", "*", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "DomainRuleMailServer", nbi.toVector(""), "NDU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "Org", "*", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "OrgUnit1", "*", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "OrgUnit2", "*", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "OrgUnit3", "*", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "OrgUnit4", "*", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "X400NotesDomainAttribute", "NULL", "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "DomainName", domainName, "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "MailServer", serverName, "DU" );
            ZentatecBlueInstaller.replaceItemValue( domainDoc, "SMTPDomainSuffixes", nbi.toVector( "", "" ), "DU" );

			// Nothing is stored until this save, so an exception from any earlier item write
			// returns false with no document stored or changed.
			domainDoc.save();
			return true;
		}
		catch(NotesException e) {
			logger.log(Level.SEVERE, "ZentatecBlueInstaller: ExtraFaxAction: Error creating Foreign Domain document", e);
			return false;
		}
	}
}
