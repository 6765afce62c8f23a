/*
 * Read-only view of one feedback answer, which sendRequest casts each list element to.
 */
package com.calnera.api.feedback;

public interface IFeedBackItem
{
  public String getValue();

  public String getKey();

  public FeedBackType getType();
}
