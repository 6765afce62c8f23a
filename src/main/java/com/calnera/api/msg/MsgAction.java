package com.calnera.api.msg;

/**
 * The intent of a message. Extra names and values are joined with "#EOESDK#".
 */
public class MsgAction {
	public String id;
	public String category;
	public String mimeType;
	public String intentAction;
	public String uri;
	public String extraNames;
	public String extraValues;

	public MsgAction(String id, String category, String mimeType, String intentAction, String uri,
			String extraNames, String extraValues) {
		this.id = id;
		this.category = category;
		this.mimeType = mimeType;
		this.intentAction = intentAction;
		this.uri = uri;
		this.extraNames = extraNames;
		this.extraValues = extraValues;
	}
}
