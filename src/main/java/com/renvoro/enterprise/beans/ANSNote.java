/*
 * Carries one command for a device: a function code from the COMMAND_ constants, a
 * string-to-string argument map, and sequence, revision, uuid, keep, message count and
 * acknowledgement fields. Arguments go in through addArg and come out through getArg, or through
 * the map that getFunArgs returns. The two static helpers turn a note into one line of text,
 * naming its function code along the way.
 */
package com.renvoro.enterprise.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * Notification command sent to the device, together with its arguments.
 */
public class ANSNote {
	public static final int COMMAND_IDENTIFICATION = 0;
	public static final int COMMAND_UPDATE_NOW = 1;
	public static final int COMMAND_LOCK = 2;
	public static final int COMMAND_WIPE = 3;
	public static final int COMMAND_ENCRYPT = 4;
	public static final int COMMAND_DECRYPT = 5;
	public static final int COMMAND_UNENROLL = 6;
	public static final int COMMAND_UNLOCK = 7;
	public static final int COMMAND_GET_CONTENT = 8;	
	public static final int COMMAND_OSUPDATE = 9; 
	public static final int COMMAND_FORCE_SYNC = 10; 
	
	/**
	 * These two codes sit far outside the 0 to 10 range of the others, and getCommandTypeAsText
	 * has a name for both.
	 */
	public static final int COMMAND_HEARTBEAT = 9000;
	public static final int COMMAND_NO_MESSAGES_WAITING = 9999;

	private Long seq; // sequence id
	private Integer rev; // revision id
	private String uuid; // device uuid
	private Integer fun; // function (command)
	/**
	 * Created with the object and never replaced, so addArg and getArg never meet a null map;
	 * adding an existing key replaces its value.
	 */
	private Map<String, String> funArgs = new HashMap<String, String>(); // function arguments
	private Integer keep; // keep
	private Long msgCount; // message count
	private Integer ackreq; // Acknowledge required (0 - false, otherwise true)

	public Long getSeq() {
		return seq;
	}

	public void setSeq(Long seq) {
		this.seq = seq;
	}

	public Integer getRev() {
		return rev;
	}

	public void setRev(Integer rev) {
		this.rev = rev;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Integer getFun() {
		return fun;
	}

	public void setFun(Integer fun) {
		this.fun = fun;
	}

	public Integer getKeep() {
		return keep;
	}

	public void setKeep(Integer keep) {
		this.keep = keep;
	}

	public Long getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(Long msgCount) {
		this.msgCount = msgCount;
	}

	public Integer getAckreq() {
		return ackreq;
	}

	public void setAckreq(Integer ackreq) {
		this.ackreq = ackreq;
	}

	public void addArg(String key, String value){
		funArgs.put(key, value);
	}

	public String getArg(String key){
		return funArgs.get(key);
	}

	/**
	 * Returns the field itself, not a copy, so changes made through the returned map change this
	 * note's arguments.
	 */
	public Map<String, String> getFunArgs() {
		return funArgs;
	}

	/**
	 * This methods dumps command details to String.
	 * 
	 * @param deviceCommand
	 * @return string
	 */
	public static String showCommand(ANSNote deviceCommand) {
		// A null note gives fixed text instead of throwing.
		if (deviceCommand != null) {
			// getFun() is unboxed to int here, so a note with a null function code throws
			// NullPointerException; null ackreq counts as no acknowledgement. Example: fun 2,
			// ackreq 1, seq 7, uuid "abc" gives "LOCK NeedAck seq 7 uuid abc".
			String ret = getCommandTypeAsText(deviceCommand.getFun()) + (deviceCommand.getAckreq() != null && deviceCommand.getAckreq() != 0 ? " NeedAck" : "")
					+ " seq " + deviceCommand.getSeq() + " uuid "+deviceCommand.getUuid();
			return ret;
		} else {
			return "deviceCommand is null";
		}
	}

	/**
	 * This methods converts command type to text
	 * 
	 * @param commandType as integer
	 * @return command type as string
	 */
	public static String getCommandTypeAsText(int commandType) {
		// Codes with no case below, such as COMMAND_UNLOCK, COMMAND_UNENROLL, COMMAND_GET_CONTENT,
		// COMMAND_OSUPDATE, COMMAND_FORCE_SYNC or any other value, keep this default.
		String type = "UNKNOWN";

		switch (commandType) {
			case ANSNote.COMMAND_UPDATE_NOW:
				type = "UPDATE_NOW";
				break;
			case ANSNote.COMMAND_ENCRYPT:
				type = "ENCRYPT";
				break;
			case ANSNote.COMMAND_DECRYPT:
				type = "DECRYPT";
				break;
			case ANSNote.COMMAND_LOCK:
				type = "LOCK";
				break;
			case ANSNote.COMMAND_WIPE:
				type = "WIPE";
				break;
			case ANSNote.COMMAND_IDENTIFICATION:
				type = "IDENTIFICATION";
				break;
			case ANSNote.COMMAND_HEARTBEAT:
				type = "HEARTBEAT";
				break;
			case ANSNote.COMMAND_NO_MESSAGES_WAITING:
				type = "NO_MESSAGES_WAITING";
				break;
		}
		return type;
	}	
}
