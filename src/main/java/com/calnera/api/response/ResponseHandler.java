/*
 * SAX handler base that checks the envelope shared by all API replies and leaves inner elements to
 * subclasses. The root must be a result element, and its status attribute decides whether the
 * subclass's parseResult builds a success result or an ErrorResponse is filled from a msg child.
 * Outside an error, elements below the root go to onElementStart and onElementEnd, where
 * subclasses use getDepth and getText. startDocument resets all state, so one instance can parse
 * documents in turn.
 */
package com.calnera.api.response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 所有API返回的解析基类
 */
public abstract class ResponseHandler extends DefaultHandler {
	/**
	 * Collects character data and is cleared at every element end, so for <a>x<b>y</b>z</a> the
	 * text at b's end is "xy" and at a's end only "z".
	 */
	private final StringBuffer text = new StringBuffer();
	private int depth;
	protected BaseResponse result;
	private ErrorResponse error;
	private boolean inError;
	private boolean messageFound;
	private boolean resultFound;

	/**
	 * 返回成功调用后的结果
	 * 
	 * @return 成功调用后的结果
	 */
	public final BaseResponse getResult() {
		return this.result;
	}

	protected abstract BaseResponse parseResult(String expires, String background);

	protected void onElementEnd(String localName) {
	}

	protected void onElementStart(String localName, Attributes attrs) {
	}

	/**
	 * 返回调用API发生的错误信息
	 * 
	 * @return 错误信息
	 */
	public final ErrorResponse getError() {
		return this.error;
	}

	protected void reset() {
		// starts at -1 so that the root element is at depth 0
		this.depth = -1;
		this.result = null;
		this.resultFound = false;
		this.error = null;
		this.inError = false;
		this.messageFound = false;
	}

	@Override
	public final void characters(char[] ch, int start, int length)
			throws SAXException {
		this.text.append(ch, start, length);
		super.characters(ch, start, length);
	}

	protected final int getDepth() {
		return this.depth;
	}

	protected final boolean isResultFound() {
		return this.resultFound;
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		try {
			// The root's end and everything inside an error bypass the subclass; only the end of
			// the depth-1 msg element copies its text into the error.
			if ((this.depth == 0) || (this.inError)) {
				if ((this.messageFound) && (this.depth == 1)) {
					this.messageFound = false;
					this.error.setMessage(getText());
				}
			} else {
				onElementEnd(localName);
			}
		} finally {
			// Leaving the root clears the success and error flags. depth is lowered only after the
			// subclass hook, so getDepth there still reports the ending element's level.
			if ((this.depth == 0) && (ResponseKeys.resultKey.equalsIgnoreCase(localName))) {
				this.resultFound = false;
				this.inError = false;
			}
			this.text.delete(0, this.text.length());
			this.depth -= 1;
		}
	}

	/**
	 * Returns the buffered text trimmed of surrounding whitespace, including newlines and tabs.
	 */
	protected String getText() {
		String tmp = this.text.toString().trim();
		while ((tmp.length() > 0)
				&& ((tmp.charAt(0) == '\n') || (tmp.charAt(0) == '\t'))) {
			tmp = tmp.substring(1).trim();
		}
		while ((tmp.length() > 0)
				&& ((tmp.charAt(tmp.length() - 1) == '\n') || (tmp
						.charAt(tmp.length() - 1) == '\t'))) {
			tmp = tmp.substring(0, tmp.length() - 1).trim();
		}
		return tmp;
	}

	@Override
	public final void startDocument() throws SAXException {
		reset();

		super.startDocument();
	}

	@Override
	public final void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		this.depth += 1;
		if ((this.depth == 0) || (this.inError)) {
			if ((this.depth == 0)
					&& (ResponseKeys.resultKey.equalsIgnoreCase(localName))) {
				// Boolean.parseBoolean is true only for "true" in any case, so a missing or
				// different status takes the error branch.
				if (Boolean.parseBoolean(attrs.getValue(ResponseKeys.statusKey))) {
					this.resultFound = true;
					this.result = parseResult(attrs.getValue(ResponseKeys.expiresKey),
							attrs.getValue(ResponseKeys.backgroundKey));
				} else {
					this.inError = true;
					this.error = new ErrorResponse(attrs
							.getValue(ResponseKeys.expiresKey), attrs
							.getValue(ResponseKeys.backgroundKey));
				}

			} else if ((this.depth == 0) && (!ResponseKeys.resultKey.equalsIgnoreCase(localName))) {
				throw new SAXException(
						"Server returned wrong result, top element name is '" + localName + "'");
			} else if ((this.inError) && (this.depth == 1)
					&& (ResponseKeys.messageKey.equalsIgnoreCase(localName))) {
				this.messageFound = true;
				int code = -1;
				try {
					// A missing or non-numeric code attribute leaves the code at -1.
					code = Integer.parseInt(attrs.getValue(ResponseKeys.codeKey));
				} catch (Throwable t) {
				}
				this.error.setCode(code);
			}
		} else {
			onElementStart(localName, attrs);
		}
	}
}
