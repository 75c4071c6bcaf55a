/*
 * Checked exception that the connector's SQBAManager calls declare and that the connector catches.
 */
package com.torromex.sqba.exception;

public class SQBANotInitializedException extends Exception
{
  public SQBANotInitializedException(){}
  public SQBANotInitializedException(String message)
  {
    super(message);
  }
}
