/*
 * Names a recording report group with its goal id.
 */
package com.albenex.pss.manager.webserver.api.dto.compliance;

import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;

public class RecordingReportGroupAdto {
	public long id;
	public long goalId;
	public UserNameAdto name;
}
