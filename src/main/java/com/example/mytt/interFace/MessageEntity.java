/*
 * Message passed to send calls and listeners: the content and the source and target MAC are fixed
 * at construction, while msgType and authtoken can only be set afterwards and have no getters
 * here.
 */
package com.example.mytt.interFace;

public class MessageEntity {
	private String msgContent;
	private String fromMacAdress;
	private String toMacAdress;
	private int msgType;
	private String authtoken;

	public MessageEntity(String msgContent, String fromMacAdress, String toMacAdress) {
		this.msgContent = msgContent;
		this.fromMacAdress = fromMacAdress;
		this.toMacAdress = toMacAdress;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public String getToMacAdress() {
		return toMacAdress;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setAuthtoken(String authtoken) {
		this.authtoken = authtoken;
	}
}
