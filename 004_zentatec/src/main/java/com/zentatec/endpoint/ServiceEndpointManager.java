/*
 * Keeps two lists of service tags, those this side may access and those it may provide, and
 * answers membership checks against them. Concrete subclasses supply connecting to a service and
 * turning the providing side on and off. Both lists are Vectors, so duplicates are kept.
 */
package com.zentatec.endpoint;

import com.zentatec.utils.Convert;

import java.util.Vector;

public abstract class ServiceEndpointManager
{
	
	private final Vector accessibleServices = new Vector();
	private final Vector providedServices = new Vector();
	
	protected ServiceEndpointManager()
	{
		
	}
	
	public void addAccessibleServices (Vector accessibleServices)
	{
		// Copies every element of the given Vector, nulls included; the single-tag methods skip
		// null.
		if (accessibleServices != null) this.accessibleServices.addAll(accessibleServices);
	}
	
	public void addProvidedServices (Vector providedServices)
	{
		if (providedServices != null) this.providedServices.addAll(providedServices);
	}
	
	public void addAccessibleServices (String[] accessibleServices)
	{
		if (accessibleServices != null)
		{
			for (int i = 0; i < accessibleServices.length; i++) addAccessibleService(accessibleServices[i]);
		}
	}
	
	public void addProvidedServices (String[] providedServices)
	{
		if (providedServices != null)
		{
			for (int i = 0; i < providedServices.length; i++) addProvidedService(providedServices[i]);
		}
	}
	
	public void addAccessibleService(String accessibleService)
	{
		if (accessibleService != null)
		{
			accessibleServices.add(accessibleService);
		}
	}
	
	public void addProvidedService(String providedService)
	{
		if (providedService != null)
		{
			providedServices.add(providedService);
		}
	}
	
	public boolean canAccess (String tag)
	{
		// Vector.contains compares with equals, so a String tag must match exactly, including
		// case.
		return accessibleServices.contains(tag);
	}
	
	public boolean canProvide (String tag)
	{
		return providedServices.contains(tag);
	}
	
	public abstract Endpoint accessService (String name, String host, int[] ports, int timeout, boolean client);
	
	public abstract boolean provideService (boolean enable);
	
	public abstract void stopProvidingService();
	public abstract boolean isProvidingService();
	
	public String toString ()
	{
		// Calls the subclass's isProvidingService to choose between the "provided" and "may
		// provide" labels.
		return "SEM:" +
			"accessible=" + Convert.vectorToString(accessibleServices) + 
			(isProvidingService() ? ":provided=" : ":may provide=") + 
			Convert.vectorToString(providedServices);
	}
}
