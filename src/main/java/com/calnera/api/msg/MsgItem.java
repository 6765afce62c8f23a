/*
 * Serializable holder for one stored message, with public fields set directly. The package
 * constructor stores date as timeStamp and intent as action. hasIntent tells whether a stored
 * action belongs to the message.
 */
package com.calnera.api.msg;

import java.io.Serializable;

public class MsgItem implements Serializable {
	public MsgItem() {
	}

	MsgItem(String id, String date, String mimeType, String intent, String title, String summary, Boolean hasIntent){
		this.id = id;
		this.title = title;
		this.summary = summary;
		this.timeStamp = date;
		this.mimeType = mimeType;
		this.action = intent;
		this.hasIntent = hasIntent;
	}

	private static final long serialVersionUID = 3923250039140931967L;
	public String id;
	public String title;
	public String summary;
	public String timeStamp;
	public String mimeType;
	public String action;
	public Boolean hasIntent;
}
