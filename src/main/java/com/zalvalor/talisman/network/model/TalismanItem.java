/*
 * Lets each implementing item report its own key string.
 */
package com.zalvalor.talisman.network.model;

public interface TalismanItem
{
  public String getTag();
}
