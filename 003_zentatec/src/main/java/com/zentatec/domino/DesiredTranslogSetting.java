package com.zentatec.domino;

/**
 * Encapsulates one desired setting for translog.
 */
class DesiredTranslogSetting
{
	
	/**
	 * Plain public pair; settingValue is untyped, so any object fits.
	 */
	public String settingName;
	public Object settingValue;
	
	public DesiredTranslogSetting(String settingName, Object settingValue)
	{
		this.settingName = settingName;
		this.settingValue = settingValue;
	}

}
