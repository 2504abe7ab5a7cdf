/*
 * Calls the remote identity and device services over HTTP for one CCInstance, and every method
 * reports back through a ResultHandler instead of returning a value. getAccessToken posts a
 * client-credentials form to the identity URL and turns the JSON reply into an OAuthAccessToken.
 * getSasToken sends that access token with a JSON request and wraps the returned token list in a
 * CCInstanceToken. sendEvent posts a device event directly to a messaging endpoint described by a
 * SasObjectAdto, authorizing with that object's SAS string. Replies are parsed with the inherited
 * gson, and each failure reaches the handler as a failed result, whether it is thrown while the
 * request is being set up or reported later by the client.
 */
package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceRequestAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasObjectAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasToken;
import com.albenex.pss.manager.logic.ccaware.model.token.SasTokenListAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasTokenRequestAdto;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.google.gson.annotations.SerializedName;

import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class CCAwareServiceImpl
    extends CCServiceBase
    implements CCAwareService
{
    @Override
    public void getAccessToken(CCInstance instance, ResultHandler<OAuthAccessToken> result)
    {
        try
        {
            // Form fields for an OAuth client-credentials grant, all taken from the instance; the
            // client secret travels in the form body.
            Fields fields = new Fields();
            fields.add("grant_type", "client_credentials");
            fields.add("scope", instance.getClientScope());
            fields.add("client_id", instance.getClientId());
            fields.add("client_secret", instance.getClientSecret());
            // The fourth argument is where getSasToken passes its access token; it is null here
            // because this request is the one that obtains a token. The body is supplied through a
            // lambda that builds the form content when the client asks for it.
            instance.getClient().clientRequest(HttpMethod.POST,
                instance.getIdManagementUrl(),
                () -> new FormRequestContent(fields),
                null,
                res -> {
                    // A transport failure is passed on with its original cause.
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    AuthToken token;
                    try
                    {
                        // gson returns null for an empty body, so that case is turned into an
                        // exception and the handler gets a failure instead of a null token.
                        token = gson.fromJson(res.result().response, AuthToken.class);
                        if (token == null) {
                            throw new IllegalArgumentException("Cannot determine access token");
                        }
                    }
                    catch (Exception e)
                    {
                        result.handle(AsyncResult.failedResult(e));
                        return;
                    }
                    // expiresIn is passed on as the server sent it, and tokenType is parsed but
                    // not used.
                    result.handle(AsyncResult.succeededResult(new OAuthAccessToken(token.accessToken, token.expiresIn)));
                });
        }
        catch (Throwable e)
        {
            // An exception thrown while the request is being built or issued is reported the same
            // way as an asynchronous failure, so the handler is called in either case.
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * JSON shape of the token response, with the snake_case field names mapped through
     * SerializedName.
     */
    public static class AuthToken
    {
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("token_type")
        public String tokenType;
        @SerializedName("expires_in")
        public long expiresIn;
    }

    @Override
    public void getSasToken(CCInstance instance, SasTokenRequestAdto request, OAuthAccessToken token,
        ResultHandler<CCInstanceToken> result)
    {
        try
        {
            // The URL is the service host followed by "/mediafds/<deviceType>/sasgen", so host "h"
            // and device type "cam" give "h/mediafds/cam/sasgen". The request object is sent as
            // the JSON body.
            instance.getClient().clientRequest(HttpMethod.POST,
                String.format("%s/mediafds/%s/sasgen", instance.getServiceHost(), instance.getDeviceType()),
                gson.toJson(request),
                token,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    SasTokenListAdto tokenList;
                    try
                    {
                        tokenList = gson.fromJson(res.result().response, SasTokenListAdto.class);
                        if (tokenList == null) {
                            throw new IllegalArgumentException("Cannot determine sas token list");
                        }
                    }
                    catch (Exception e)
                    {
                        result.handle(AsyncResult.failedResult(e));
                        return;
                    }
                    // The parsed list becomes a SasToken, which is paired with the instance it was
                    // fetched for.
                    result.handle(AsyncResult.succeededResult(new CCInstanceToken(instance, new SasToken(tokenList))));
                });
        }
        catch (Throwable e)
        {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    @Override
    public void sendEvent(CCInstance instance, AwareDeviceRequestAdto request, SasObjectAdto sasObject,
        ResultHandler<Void> result)
    {
        try
        {
            // The Authorization header carries the SAS string exactly as received, and no scheme
            // prefix is added here.
            HttpFields.Mutable headers = HttpFields.build();
            headers.add("Authorization", sasObject.sasToken);
            // The host is resourceNamespace followed directly by namespaceDomain, so "a" and ".b"
            // give host "a.b" and resource "c" gives path "/c/messages". Because nothing is
            // inserted between them, the domain must carry its own leading separator.
            instance.getClient().clientRequest(HttpMethod.POST,
                String.format("https://%s%s/%s/messages?timeout=60&api-version=2014-01",
                    sasObject.resourceNamespace,
                    sasObject.namespaceDomain,
                    sasObject.resourceName),
                gson.toJson(request),
                headers,
                null,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    // The response body is ignored, and any result that did not fail counts as
                    // success.
                    result.handle(AsyncResult.succeededResult());
                });
        }
        catch (Throwable e)
        {
            result.handle(AsyncResult.failedResult(e));
        }
    }
}
