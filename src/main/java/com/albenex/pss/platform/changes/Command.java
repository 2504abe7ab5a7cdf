package com.albenex.pss.platform.changes;

import java.io.Serializable;

/**
 * Platform change that runs a command on the target, optionally with sudo. Files travel inside
 * the change with Base64 content and are written beside the command before it runs; with no
 * command line (cmd null) the first file, which must be executable, is run itself.
 */
public class Command extends PlatformChange {
	private static final long serialVersionUID = 1L;

	/** A file shipped with the command: its name, Base64 content and whether it is executable. */
	public static class File implements Serializable {
		private static final long serialVersionUID = 1L;

		public final String name;
		public final String content;
		public final boolean executable;

		public File(String name, String content, boolean executable) {
			this.name = name;
			this.content = content;
			this.executable = executable;
		}
	}

	public final String cmd;
	public final String[] args;
	public final File[] files;
	public final boolean sudo;

	public Command(String cmd, String[] args, File[] files, boolean sudo) {
		this.cmd = cmd;
		this.args = args;
		this.files = files;
		this.sudo = sudo;
	}
}
