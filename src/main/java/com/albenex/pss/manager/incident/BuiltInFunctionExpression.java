package com.albenex.pss.manager.incident;

import java.util.Locale;

/**
 * A function of the item itself, written as its name with empty brackets, e.g. "now()" or
 * "isMine()" (the name is matched without case and underscores). Which functions a text may use
 * depends on whether it is about incidents or media (Scope).
 */
public class BuiltInFunctionExpression extends Expression {

	public enum Scope {
		COMMON, INCIDENT, MEDIA
	}

	public enum Function {
		NOW(Scope.COMMON, true),
		OWNER(Scope.COMMON, true),
		IS_DELETED(Scope.COMMON, true),
		IS_RESTRICTED(Scope.COMMON, true),
		IS_SHARED(Scope.COMMON, false),
		IS_MINE(Scope.COMMON, false),
		IS_SHARED_WITH_ME(Scope.COMMON, false),
		IS_SUPERVISED_BY_ME(Scope.COMMON, false),

		AT_CENTRE(Scope.INCIDENT, false),
		AT_CENTRE_OR_LOCAL(Scope.INCIDENT, false),
		HAS_EXTERNAL_LINK(Scope.INCIDENT, false),
		HAS_ACTIVE_EXTERNAL_LINK(Scope.INCIDENT, false),
		IS_CHILD(Scope.INCIDENT, false),
		MEDIA_EARLIEST_START_TIME(Scope.INCIDENT, false),
		MEDIA_LATEST_START_TIME(Scope.INCIDENT, false),

		MEDIA_TYPE(Scope.MEDIA, false),
		AUDIO_CODEC(Scope.MEDIA, false),
		VIDEO_CODEC(Scope.MEDIA, false),
		DEVICE_ID(Scope.MEDIA, false),
		DEVICE_NAME(Scope.MEDIA, false),
		OPERATOR(Scope.MEDIA, false),
		URN(Scope.MEDIA, false),
		WIDTH(Scope.MEDIA, false),
		HEIGHT(Scope.MEDIA, false),
		DURATION(Scope.MEDIA, false),
		START_TIME(Scope.MEDIA, false),
		DOWNLOAD_TIME(Scope.MEDIA, false),
		FILE_EXTENSION(Scope.MEDIA, false),
		ACTUAL_FILE_NAME(Scope.MEDIA, false),
		ORIGINAL_FILE_NAME(Scope.MEDIA, false),
		RECORDING_UUID(Scope.MEDIA, false),
		DELETION_DATE(Scope.MEDIA, false),
		IMPORT_SIGNATURE(Scope.MEDIA, false),
		FETCHED(Scope.MEDIA, false),
		BOOKMARKED(Scope.MEDIA, false);

		private final Scope scope;
		private final boolean inMemory;

		Function(Scope scope, boolean inMemory) {
			this.scope = scope;
			this.inMemory = inMemory;
		}

		public Scope getScope() {
			return scope;
		}

		/** Whether ExpressionEvaluator can work it out from the item alone. */
		public boolean canEvaluateInMemory() {
			return inMemory;
		}

		/** The function of the name ("isMine", "is_mine", "ISMINE" all give IS_MINE), or null. */
		public static Function fromName(String name) {
			String key = name.replace("_", "").toLowerCase(Locale.ROOT);
			for (Function f : values()) {
				if (f.name().replace("_", "").toLowerCase(Locale.ROOT).equals(key)) {
					return f;
				}
			}
			return null;
		}
	}

	private final Function function;

	public BuiltInFunctionExpression(Function function, ExpressionSourcePosition position) {
		super(position);
		this.function = function;
	}

	public Function getFunction() {
		return function;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean canEvaluateInMemory() {
		return function.canEvaluateInMemory();
	}

	@Override
	public String toString() {
		return function.name().toLowerCase(Locale.ROOT) + "()";
	}
}
