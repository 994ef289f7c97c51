package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoPortWaiter;
import com.zentatec.domino.DominoRemoteSetup;
import com.zentatec.utils.PropertyList;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Ends Domino's listen mode, then optionally waits for Domino and re-initializes the installer.
 */
public class StopDominoListenerAction extends InstallerAction
{
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.StopDominoListenerAction");
	
	/**
	 * Gets Domino to exit listener mode, optionally waiting for Domino
	 * to become ready again before the installation proceeds.
	 */
	public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
	{
		Properties props = propList.getSimpleProperties();
		
		boolean waitForDomino = isTrue(props.getProperty(PROP_WAIT_FOR_DOMINO));
		
		// If we're waiting for Domino, assume it may go down first.
		if(waitForDomino)
			nbi.term();
		
		DominoRemoteSetup drs = new DominoRemoteSetup();
		
		// If waiting was requested, nbi stays terminated on this path, because init() only runs
		// after Domino is ready.
		if(!drs.exitListenMode())
		{
			logger.severe("ZentatecBlueInstaller: Failed to get Domino to exit listen mode!");
			return false;
		}
		
		logger.info("ZentatecBlueInstaller: Domino exited listen mode.");
		
		if(waitForDomino)
		{
			logger.info("ZentatecBlueInstaller: Waiting for Domino to start.");
			
			DominoPortWaiter waiter = new DominoPortWaiter();
			
			// Wait until Domino is ready to accept further setup commands.
			waiter.waitForDominoReady(null);
			
			// Re-initialize ourselves on Domino's return.
			nbi.init();
			
			logger.info("ZentatecBlueInstaller: Domino is now ready, proceeding with installation.");
		}
		
		return true;
	}
	
	private static final String PROP_WAIT_FOR_DOMINO = "WaitForDomino";
}
