package com.albenex.pss.manager.webserver.api;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;

public class Dispatcher {
	/**
	 * The key uses the class name as a prefix so it cannot clash with other request attributes.
	 */
	private static final String RESOURCE_DESCRIPTOR_ATTRIBUTE = Dispatcher.class.getName() + ".resourceDescriptor";

	private Dispatcher() {
	}

	/**
	 * A wrapper around RequestDispatcher.forward which sets a request attribute containing a resource descriptor
	 * for the forwarded path.
	 */
	public static void forward(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException, IOException {
		RequestDispatcher dispatcher = request.getRequestDispatcher(path);
		// The attribute is set before forwarding so the target can read its descriptor; each
		// forward overwrites the previous one.
		request.setAttribute(RESOURCE_DESCRIPTOR_ATTRIBUTE, new ResourceDescriptor(path));
		dispatcher.forward(request, response);
	}

	/**
	 * Returns the resource descriptor set by the most recent forward on this request, or null if there was none.
	 */
	public static ResourceDescriptor getResourceDescriptor(HttpServletRequest request) {
		return (ResourceDescriptor) request.getAttribute(RESOURCE_DESCRIPTOR_ATTRIBUTE);
	}

	/**
	 * uri holds the path exactly as it was given to forward.
	 */
	public record ResourceDescriptor(@NotNull String uri) {
	}
}
