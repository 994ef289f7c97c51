/*
 * Queries system information through the inherited callFunction, passing each function a fresh
 * default instance of its result type and casting the reply. Hardware and CPU data come from the
 * sysinfo destination with no arguments. Add-on status and the default language go to the weaver
 * destination.
 */
package com.ibm.lf.cadk.sysinfo;

import com.ibm.lf.cadk.core.CadkException;
import com.ibm.lf.cadk.core.CadkInstantiationException;
import com.ibm.lf.cadk.core.Manager;
import com.ibm.lf.cadk.ui.Language;

public final class SystemInfoServiceImpl extends Manager implements SystemInfoService {

	private static final String sysinfodest = "com.ibm.lfcore.sysinfo";
	private static final String sysinfopath = "/com/ibm/lfcore/sysinfo";
	private static final String wvdest = "com.ibm.lfcore.weaver";
	private static final String wvpath = "/com/ibm/lfcore/weaver";
	private static final String procpath = "/com/ibm/lfcore/procsvc";
	
	public SystemInfoServiceImpl() throws CadkInstantiationException 
	{
		super();
	}

	public AddonStatusInfo getAddonStatus(Language language) throws CadkException 
	{
		// Uses the process service path with an empty extra argument and the language's text; a
		// null language throws NullPointerException before the call.
		return (AddonStatusInfo)callFunction(wvdest, procpath, "", language.toString(), "GetAllAddonStatus", null , new AddonStatusInfo());
	}
	
	public HardwareModelInfo getHardwareModel() throws CadkException 
	{
		return (HardwareModelInfo)callFunction(sysinfodest, sysinfopath, "GetHardwareModel", null , new HardwareModelInfo());
	}

	public CPUMemoryInfo getCPUMemory() throws CadkException
	{
		return (CPUMemoryInfo)callFunction(sysinfodest, sysinfopath, "GetCPUMemory", null , new CPUMemoryInfo());
	}

	public Language getDefaultSystemLanguage() throws CadkException 
	{
		return Language.languageValue((String)callFunction(wvdest,wvpath,"GetDefaultSystemLangauge",null,new String()));
	}
}
