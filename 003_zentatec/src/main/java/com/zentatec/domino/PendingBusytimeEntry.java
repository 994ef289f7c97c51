package com.zentatec.domino;

import com.zentatec.uniconf.ZentatecLocale;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This keeps track of when a person, room or resource was created so that we can remind people when something has been configured
 * and not replicated to the BusyTime database.
 *
 */
public class PendingBusytimeEntry
{
	/**
	 * Used to log stuff.
	 */
	private static Logger logger = Logger.getLogger("com.zentatec.domino.PendingBusytimeEntry");

	/**
	 * Set once at construction, so getTimeSinceCreated counts from when this entry object was
	 * made.
	 */
	private final String commonName;
	private final String fullName;
	private final int type;
	private final long creationTime;

	/**
	 * Zero means not yet seen in the busytime database; once set it is never reset, so the
	 * 60-second removal window runs from the first sighting.
	 */
	private long firstSeenInBusytimeDatabase;

	/**
	 * These codes also index the caller's awaitingTypes array; only PERSON and ROOM are written,
	 * so that array needs at least two slots.
	 */
	final static int PERSON = 0;
	final static int ROOM = 1;
	final static int RESOURCE = 2;

	private static final String NotReadyImage = "<img src=\"images/caution.gif\" align=top alt=\"@ALT_TEXT@\" title=\"@ALT_TEXT@\" border=0>&nbsp;";
	private static final String ReadyImage = "<img src=\"images/up.gif\" align=top alt=\"@ALT_TEXT@\" title=\"@ALT_TEXT@\" border=0>&nbsp;";

	PendingBusytimeEntry(String commonName, String fullName, int type)
	{
		this.commonName = commonName;
		this.fullName = fullName;
		this.type = type;
		this.creationTime = System.currentTimeMillis();
	}

	String getCommonName()
	{
		return this.commonName;
	}

	String getFullName()
	{
		return this.fullName;
	}

	int getType()
	{
		return this.type;
	}

	long getTimeSinceCreated()
	{
		return System.currentTimeMillis() - this.creationTime;
	}

	void hasBeenSeenInBusytimeDatabase()
	{
		// Later sightings keep the original time.
		if (this.firstSeenInBusytimeDatabase == 0L)
		{
			this.firstSeenInBusytimeDatabase = System.currentTimeMillis();
		}
	}

	/**
	 * Meaningful only after hasBeenSeenInBusytimeDatabase, because the field is zero until then.
	 */
	long getTimeSinceFirstSeenInBusytimeDatabase()
	{
		return System.currentTimeMillis() - this.firstSeenInBusytimeDatabase;
	}

	/**
	 * Builds one HTML fragment per pending entry, with newlines between fragments. Entries seen in
	 * the busytime database for more than 60 seconds are removed from pendingCreations but still
	 * reported on this pass.
	 */
	static String checkPendingBusytimeEntries(Vector pendingCreations, Vector busyTimeNames, long maxWaitForCreation, boolean newWebConfigGUI, boolean[] awaitingTypes)
	{
		// Returns before awaitingTypes is cleared, so an empty vector leaves the caller's flags as
		// they were.
		if (pendingCreations.size() == 0)
		{
			return "";
		}

		MessageFormat fnUser = ZentatecLocale.getMessageFormat("com.zentatec.domino.msgs", "User_not_available");
		MessageFormat faUser = ZentatecLocale.getMessageFormat("com.zentatec.domino.msgs", "User_available");

		MessageFormat fnRoom = ZentatecLocale.getMessageFormat("com.zentatec.domino.msgs", "Room_not_available");
		MessageFormat fnRsrc = ZentatecLocale.getMessageFormat("com.zentatec.domino.msgs", "Resource_not_available");

		MessageFormat faRoom = ZentatecLocale.getMessageFormat("com.zentatec.domino.msgs", "Room_available");
		MessageFormat faRsrc = ZentatecLocale.getMessageFormat("com.zentatec.domino.msgs", "Resource_available");

		StringBuilder returnString = new StringBuilder(100);
		Object[] o = new Object[1];

		// Cleared on every non-empty call and set again only by entries that are still waiting.
		awaitingTypes[PERSON] = false;
		awaitingTypes[ROOM] = false;

		for (Iterator it = pendingCreations.iterator(); it.hasNext(); )
		{
			// The newline goes between fragments, never after the last one.
			if (returnString.length() > 0)
			{
				// Add a newline for our next object.
				returnString.append("\n");
			}
			PendingBusytimeEntry pending = (PendingBusytimeEntry) it.next();

			// The color that we want.
			String color = "";

			String image = "";
			MessageFormat f = null;
				// Check if I have a map file entry for this created name. If I do, then its
				// busytime entry was created, therefore we no longer believe that its creation
				// has not been propagated throughout the system - we can safely delete it from
				// our display.
				if (busyTimeNames.contains(pending.getFullName()))
				{
					pending.hasBeenSeenInBusytimeDatabase();
					// Don't keep reporting mail address being made for the next 60 seconds.
					// If the information hasn't propagated by the end of a minute,
					// there is clearly another problem elsewhere.
					if (pending.getTimeSinceFirstSeenInBusytimeDatabase() > 60000L)
					{
						// Remove this from the vector so we don't keep reporting a mail address is being made ad infinitum.
						it.remove();
					}

					// The iterator removal above does not skip this entry; it is still reported as
					// available this time and is gone on the next call.
					color = newWebConfigGUI ? "black" : "lime";
					switch (pending.getType())
					{
						case PERSON :
							f = faUser;
							break;

						case ROOM :
							f = faRoom;
							break;

						case RESOURCE :
							f = faRsrc;
							break;

						default :
					}

					if (newWebConfigGUI)
					{
						image = ReadyImage;
					}
				}

				// We haven't seen this creation in the busytime db yet. Whether the
				// creation is an error depends on how long ago it was made.
				else
				{
					// This starts off at yellow...
					color = newWebConfigGUI ? "black" : "yellow";

					// .. but if it druation is past the specified limit..
					color = pending.getTimeSinceCreated() > maxWaitForCreation ? "red" : color;

					// Set the types represented here so that we have a list of popup tooltips.
					switch (pending.getType())
					{
						case PERSON :
							awaitingTypes[PERSON] = true;
							f = fnUser;
							break;

						case ROOM :
							awaitingTypes[ROOM] = true;
							f = fnRoom;
							break;

						case RESOURCE :
							awaitingTypes[ROOM] = true;
							f = fnRsrc;
							break;

						default :
					}

					if (newWebConfigGUI)
					{
						image = NotReadyImage;
					}
				}

			// The one-element argument array is reused across entries; {0} in each message is the
			// common name.
			o[0] = pending.getCommonName();
			String msg = f.format(o);

			// With the old GUI the image is empty and this does nothing. The msg is inserted
			// literally.
			image = image.replace("@ALT_TEXT@", msg);

				returnString.append(image + "<font color=\"" + color + "\">" + msg + "</font>");
		}

		return returnString.toString();
	}
}
