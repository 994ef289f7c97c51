package com.zentatec.logging;

import java.util.logging.Logger;

public class LogUtils
{
	private static Logger logger = Logger.getLogger("com.zentatec.logging.LogUtils");

	private LogUtils()
	{
		// private constructor to prevent instantiation
	}
	
	/**
	Replaces "user:pass@" by "user:---@".  Only touches
	"scheme://" urls.
	**/
	public static String hidePasswordsInURLs(String s)
	{
		if (s == null) return null;
		
		int start = 0;
		while (start < s.length())
		{
			int p = s.indexOf("://", start);
			if (p < 0) break;
			p += 3;
			int at = s.indexOf('@', p);
			if (at < 0) break;
			int end = p;
			while (end < at && "/?# \t\r\n".indexOf(s.charAt(end)) < 0) end++;
			if (end < at)
			{
				start = p;
				continue;
			}
			
			String prefix = s.substring(0, p);
			String username = hidePassword(s.substring(p, at));
			s = prefix + username + s.substring(at);
			
			start = prefix.length() + username.length();
		}
		return s;
	}
	
	/**
	Replaces "user:secret" by "user:---".  Doesn't touch "secret"
	without a colon.
	**/
	public static String hidePassword(String s)
	{
		// Everything after the first colon is hidden, so "u:a:b" becomes "u:---". A null argument
		// throws.
		int i = s.indexOf(':');
		if (i < 0) return s;
		return s.substring(0,i) + ":---";
	}

}
