/*
 * Exception for user management failures that carries a reason code string, usually one of the
 * constants below.
 */
package com.zentatec.fcs;

/**
* Generic Exception for {@link UserManagementService}.
*/
public class UserManagementServiceException
	extends CoreServiceException
{
    public static final String Unspecified = "Unspecified";
	public static final String NotEnoughInfo = "NotEnoughInfo";
	public static final String AlreadyExists  = "AlreadyExists";
	public static final String DoesNotExist = "DoesNotExist";
	public static final String InvalidParameter = "InvalidParameter";
	
	/**
	 * Stays Unspecified when the no-argument constructor is used; the two-argument constructor
	 * replaces it with whatever it is given, null included.
	 */
	private String reasonCode = Unspecified;
	
	public UserManagementServiceException(){}
	
    public UserManagementServiceException( String errorText, String reasonCode_ )
	{
		super(errorText);
		reasonCode = reasonCode_;
	}
	public String getReasonCode()
	{
		return reasonCode;
	}
}
