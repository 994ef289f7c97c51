package com.ibm.lf.cadk.unibus;

/**
 * This class extends the {@link UniBusException} class to report security/authentication errors
 * that may occur.
 */
public class AuthenticationException extends UniBusException {
  /**
   * Serializable through Throwable; keep the value stable while the form is compatible.
   */
  private static final long serialVersionUID = 1L;

  /** Default constructor. */
  public AuthenticationException() {
    // Message and cause stay null.
    super();
  }

  /**
   * Constructor with error message.
   * 
   * @param message error message
   * @param cause cause raising the exception
   */
  public AuthenticationException(String message, Throwable cause) {
    // Message and cause are both kept for chained reporting.
    super(message, cause);
  }

  /**
   * Constructor with error message.
   * 
   * @param message error message
   */
  public AuthenticationException(String message) {
    super(message);
  }

  /**
   * Constructor with exception.
   * 
   * @param cause the throwable object from which to derive the error
   */
  public AuthenticationException(Throwable cause) {
    super(cause);
  }
}
