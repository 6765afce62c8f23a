package com.calnera.api.feedback;

public abstract interface IFeedBackItem
{
  public abstract String getValue();

  public abstract String getKey();

  public abstract FeedBackType getType();
}
