package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.calipsa.model.CalipsaAuthResponse;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaVisit;
import com.albenex.pss.manager.webserver.api.dto.calipsa.AuthorizationResponseAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.springframework.stereotype.Controller;

/**
 * Called back by the redaction service: its web application got a user's session token (from the
 * project URL CalipsaRedactionLogic.buildCalipsaProjectUrl built) and asks this server whether the
 * token is valid and for whom. Needs no login: the token is what is checked.
 */
@Controller
@Path("/calipsa-callback")
@PssPermissionRequired(type = ApiAuthType.NONE)
public class CalipsaRedactionCallbackResource extends PssRootResource {

	@GET
	@Path("auth")
	public AuthorizationResponseAdto checkToken(@QueryParam("token") String token) {
		CalipsaVisit visit = StringUtil.isEmpty(token) ? null : getLogic().calipsaRedactionLogic().findVisitByToken(token);
		return AuthorizationResponseAdto.from(visit == null ? CalipsaAuthResponse.denied() : visit.toAuthResponse());
	}
}
