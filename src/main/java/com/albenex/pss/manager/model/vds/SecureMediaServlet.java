package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.mediaserver.MediaServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The media servlet, serving only requests that came in on an address with the WEB or DEVICE
 * function; others get 404 as if the media did not exist.
 */
public class SecureMediaServlet extends MediaServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        var functions = PssWebUtil.getAllowedFunctions(request);
        if (!functions.contains(WebServerConfig.AddressFunction.WEB) && !functions.contains(WebServerConfig.AddressFunction.DEVICE)) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        super.service(request, response);
    }
}
