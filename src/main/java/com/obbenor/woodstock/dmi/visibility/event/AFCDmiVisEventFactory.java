package com.obbenor.woodstock.dmi.visibility.event;

import com.obbenor.woodstock.event.ExceptionLevel;
import com.obbenor.woodstock.util.frame.log.LogService;

/**
 * Admin audit events: what an administrator did to which object. The key and certificate stores
 * load this class by name and fire an event when they create, modify or delete an entry; the
 * event is recorded as one line in the log "audit".
 */
public class AFCDmiVisEventFactory {
	public static final int ADMIN_AUDIT_NUMERIC_TAG = 1;

	public static final String CREATE_ACTION = "create";
	public static final String DELETE_ACTION = "delete";
	public static final String MODIFY_ACTION = "modify";

	public static final String SYSTEMS_CERTIFICATE_OBJECT = "system certificate";
	public static final String CA_CERTIFICATE_OBJECT = "CA certificate";
	public static final String TRUSTED_CERTIFICATE_OBJECT = "trusted certificate";

	/** Records the event: user, action, target type and the target's name, with the rest. */
	public static void fireAdminAuditEvent(int tag, ExceptionLevel level, String eventId, long time, String user,
			String action, String target, String targetId, String comment) {
		LogService.getLogger("audit").log("admin audit " + tag + " " + level + ": user " + user + " " + action + " "
				+ target + " " + targetId + " (" + comment + "; event " + eventId + " at " + time + ")");
	}
}
