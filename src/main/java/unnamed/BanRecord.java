/*
 * Holds one ban entry: who was banned (user name, nickname, IP, session id), when and for how
 * long, why, and by whom (operator name and IP). It converts that entry to and from a Message of
 * named child values. fromRecord reads the same child names that toRecord writes, so a record
 * saved with toRecord under any key can be read back with fromRecord. toString gives a bracketed
 * one-line form, and compareTo orders records by start time.
 */
package unnamed;

/**
 * To save the ban user record
 */
public final class BanRecord implements Comparable {
	/**
	 * String fields start as the empty string rather than null, because toRecord and toString call
	 * length() on every one of them; setters must therefore be given non-null values.
	 */
	private String username = "";
	private String nickname = "";
	private String userIp = "";
	private String sessionId = "";
	/**
	 * Start time and duration default to 0, and toRecord and toString treat 0 or any negative
	 * value as unset and leave it out.
	 */
	private long startTime;
	private long duration;
	private String reason = "";
	private String operator = "";
	private String operatorIp = "";

	/**
	 * Copies each child that is present and leaves the others at their defaults; a message holding
	 * only a username child yields that name, empty strings elsewhere and zero times.
	 */
	public static BanRecord fromRecord(Message message) {
		BanRecord banRec = new BanRecord();
		
		try {
			if(message.getChild("username") != null) {
				banRec.username = message.getChild("username").getValue();
			}
			if(message.getChild("usernickname") != null) {
				banRec.nickname = message.getChild("usernickname").getValue();
			}
			
			if(message.getChild("userip") != null) {
				banRec.userIp = message.getChild("userip").getValue();
			}
			
			if(message.getChild("uuid") != null) {
				banRec.sessionId = message.getChild("uuid").getValue();
			}
			
			// Long.parseLong throws NumberFormatException on text such as "abc" or an empty value,
			// and the catch below turns that into a null result.
			if(message.getChild("starttime") != null) {
				banRec.startTime = Long.parseLong(message.getChild("starttime").getValue());
			}
			
			if(message.getChild("duration") != null) {
				banRec.duration = Long.parseLong(message.getChild("duration").getValue());
			}
			
			if(message.getChild("reason") != null) {
				banRec.reason = message.getChild("reason").getValue();
			}
			
			if(message.getChild("operator") != null) {
				banRec.operator = message.getChild("operator").getValue();
			}
			
			if(message.getChild("operatorip") != null) {
				banRec.operatorIp = message.getChild("operatorip").getValue();
			}
		}
		catch(Exception e) {
			// Any failure discards the partly filled record, so callers get either a full record
			// or null and must check for null.
			banRec = null;
		}
		
		return banRec;
	}
	
    public final String getUsername() {
        return this.username;
    }

    public final void setUsername(String banUserName) {
        this.username = banUserName;
    }

    public final String getUserIp() {
        return this.userIp;
    }

    public final void setUserIp(String banIpStr) {
    	this.userIp = banIpStr;
    }

    /**
     * The session id is stored in messages under the child name "uuid".
     */
    public final String getSessionId() {
        return this.sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final String getReason() {
        return this.reason;
    }

    public final void setReason(String reason) {
        this.reason = reason;
    }

    public final String getOperator() {
        return this.operator;
    }

    public final void setOperator(String operater) {
        this.operator = operater;
    }

    /**
     * There is no nickname setter in this class; only fromRecord fills it.
     */
    public final String getNickname() {
        return this.nickname;
    }


    public final String getOperatorIp() {
        return this.operatorIp;
    }
	
	/**
	 * Writes each non-empty string and each positive number as a child of a new Message named by
	 * key. For example, a record with only username "bob" and startTime 5000 gives exactly two
	 * children. A duration of 0 or less is not written, so it reads back through fromRecord as 0.
	 */
	public final Message toRecord(String key) {
		Message record = new Message(key);
		
		if(this.username.length() > 0) {
			record.put("username", this.username);
		}
		
		if(this.nickname.length() > 0) {
			record.put("usernickname", this.nickname);
		}
		
		if(this.userIp.length() > 0) {
			record.put("userip", this.userIp);
		}
		
		if(this.sessionId.length() > 0) {
			record.put("uuid", this.sessionId);
		}
		
		if(this.startTime > 0) {
			record.put("starttime", String.valueOf(this.startTime));
		}
		
		if(this.duration > 0) {
			record.put("duration", String.valueOf(this.duration));
		}
		
		if(this.reason.length() > 0) {
			record.put("reason", this.reason);
		}
		
		if(this.operator.length() > 0) {
			record.put("operator", this.operator);
		}
		
		if(this.operatorIp.length() > 0) {
			record.put("operatorip", this.operatorIp);
		}
		
		return record;
	}
	
	/**
	 * Uses the same presence rules as toRecord, but labels the session id "sessionid" instead of
	 * its stored name "uuid"; a record with nothing set prints as "{}".
	 */
	public final String toString() {
		StringBuffer	buffer = new StringBuffer();
		
		buffer.append("{");
		
		if(this.username.length() > 0) {
			buffer.append("[username: ").append(this.username).append("]");
		}
		
		if(this.nickname.length() > 0) {
			buffer.append("[usernickname: ").append(this.nickname).append("]");
		}
		
		if(this.userIp.length() > 0) {
			buffer.append("[userip: ").append(this.userIp).append("]");
		}
		
		if(this.sessionId.length() > 0) {
			buffer.append("[sessionid: ").append(this.sessionId).append("]");
		}
		
		if(this.startTime > 0) {
			buffer.append("[starttime: ").append(this.startTime).append("]");
		}
		
		if(this.duration > 0) {
			buffer.append("[duration: ").append(this.duration).append("]");
		}
		
		if(this.reason.length() > 0) {
			buffer.append("[reason: ").append(this.reason).append("]");
		}
		
		if(this.operator.length() > 0) {
			buffer.append("[operator: ").append(this.operator).append("]");
		}
		
		if(this.operatorIp.length() > 0) {
			buffer.append("[operatorip: ").append(this.operatorIp).append("]");
		}
		
		buffer.append("}");
		
		return buffer.toString();
	}

	/**
	 * Orders by startTime ascending, so a record with startTime 100 sorts before one with 200, and
	 * equal times compare as 0. A null or non-BanRecord argument throws when cast or read.
	 */
	public final int compareTo(Object o) {
		BanRecord b = (BanRecord) o;
		return new Long(this.startTime).compareTo(new Long(b.startTime));
	}
}
