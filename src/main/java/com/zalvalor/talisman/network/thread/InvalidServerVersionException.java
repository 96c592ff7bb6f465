/*
 * Checked exception whose only content is its message.
 */
package com.zalvalor.talisman.network.thread;

public class InvalidServerVersionException extends Exception
{
  public InvalidServerVersionException(String msg)
  {
    super(msg);
  }
}
