package com.albenex.pss.platform;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Gives access to the files a change request names (firmware images, verification tools) that
 * travel beside the request rather than inside it.
 */
public interface PlatformResourceAccessor {
	/** The resource of that name; IOException when it is missing. */
	Path getResource(String name) throws IOException;
}
