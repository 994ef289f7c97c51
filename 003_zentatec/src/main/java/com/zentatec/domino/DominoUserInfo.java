package com.zentatec.domino;

import java.util.logging.Logger;

/**
* Contains the username and password for accessing a Domino server.
*/
public class DominoUserInfo
{

	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoUserInfo");

	private String username;
	private String password;

	/**
	* Constructs a new DominoUserInfo without setting the username or password
	* to anything.
	*/
	public DominoUserInfo()
	{
	}

	/**
	* Constructs a new DominoUserInfo with the provided username and password
	* strings.
	*/
	public DominoUserInfo(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	/** Sets the username used to login to the Domino server */
	public void setUsername(String username)
	{
		this.username = username;
	}

	/** Sets the password used to login to the Domino server */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/** Returns the username used to login to the Domino server */
	public String getUsername()
	{
		return username;
	}

	/** Returns the password used to login to the Domino server */
	public String getPassword()
	{
		return password;
	}

	/**
	* Returns a password at least minimumLength long.  If the actual password
	* is shorter than minimumLength, it throws in numbers to fill it out a bit.
	*/
	public String getPassword(int minimumLength)
	{
		// A null or empty password is returned as it is, without padding.
		if (password == null || password.length() == 0)
		{ return password; }

		String pw = password;
		String seps = "123456789";
		int sepIndex = 0;
		// Each round appends a digit and then the whole password, alternating upper and lower
		// case, so the result can exceed minimumLength. Example: "abc" with 8 becomes "abc1ABC"
		// (7), then "abc1ABC2abc" (11).
		while(pw.length() < minimumLength)
		{
			pw += seps.charAt(sepIndex % seps.length());
			pw += ((sepIndex % 2 == 0) ? password.toUpperCase() : password.toLowerCase());
			sepIndex += 1;
		}
		return pw;
	} //end getPassword(int)

	/** Returns a string description of the object */
	@Override
	public String toString()
	{
		// Only whether the password is null is shown; its text never appears.
		return "" + username + (password == null ? " (pw:null)" : " (pw:non-null)");
	}

} //end DominoUserInfo
