/*
 * Exception that can carry an integer reasonCode with its message; reasonCode stays -1 when a
 * constructor without a code is used.
 */
package com.obbenor.security.nist;

public class NISTException
  extends Exception
{
  public int reasonCode = -1;
  
  public NISTException()
  {
    super();
  }
  
  public NISTException(String name)
  {
    super(name);
  }
  
  public NISTException(int reasonCode)
  {
	  super();
	  this.reasonCode = reasonCode;
  }
  
  public NISTException(String name, int reasonCode)
  {
	  super(name);
	  this.reasonCode = reasonCode;
  }
}
