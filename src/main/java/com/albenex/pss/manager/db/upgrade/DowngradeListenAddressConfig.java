/*
 * Schema upgrader that replaces the JSON column web_server_config in settings with flat
 * server_listen_*, server_public_* and vds_certificate_* columns. doPreUpgradeOperations reads the
 * first row's JSON into webServerConfigStr. The constructor supplies defaults for the new columns.
 * getRenamedColumnName keeps the old column from being mapped to a new name.
 * doPostUpgradeOperations parses the saved JSON through ParsedSettings and runs one update that
 * sets the new columns on every settings row. The pre step must run before the schema change,
 * because the post step depends on the string it saved.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

public class DowngradeListenAddressConfig extends SimpleUpgrader {
	private static final Log LOG = Log.makeLog();
	/**
	 * Carries the old JSON from the pre step to the post step; it stays null when settings has no
	 * rows or the value is null, and then the update is skipped.
	 */
	String webServerConfigStr;

	
	public DowngradeListenAddressConfig() {
		// New-column defaults; string defaults are given as SQL literal text, such as the quoted
		// empty string, while ports and flags are Java values.
		super(new DefaultValueSet.DefaultValueEntry("settings", "server_listen_host", "''"),
			new DefaultValueSet.DefaultValueEntry("settings", "server_listen_port", (long) 9080),
			new DefaultValueSet.DefaultValueEntry("settings", "server_listen_ssl", false),
			new DefaultValueSet.DefaultValueEntry("settings", "server_public_host", "''"),
			new DefaultValueSet.DefaultValueEntry("settings", "server_public_port", (long) 9080),
			new DefaultValueSet.DefaultValueEntry("settings", "server_public_ssl", false),
			new DefaultValueSet.DefaultValueEntry("settings", "vds_enable_old_ssl_protocols", false),
			new DefaultValueSet.DefaultValueEntry("settings", "vds_certificate_passphrase", "null"),
			new DefaultValueSet.DefaultValueEntry("settings", "vds_certificate_alias", "null"),
			new DefaultValueSet.DefaultValueEntry("settings", "vds_certificate_bytes", "null")
		);
	}

	
	@Override
	public String getRenamedColumnName(Table table, Column column) {
		// Returns null for web_server_config instead of deferring to the superclass; its content
		// reaches the new columns through doPostUpgradeOperations, not through a column mapping.
		if (column.namesMatch(table, "settings", "web_server_config")) {
			return null;
		}
		
		return super.getRenamedColumnName(table, column);
	}
	
	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		super.doPreUpgradeOperations(sql);
		
		// Only the first row is read; later rows, if any, are ignored.
		sql.addQuery("select web_server_config from settings", (rs) -> {
			if (rs.next()) {
				webServerConfigStr = rs.getString(1);
			}
		});
	}

	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		super.doPostUpgradeOperations(sql);
		
		sql.addBindingUpdate(
				"update settings set server_listen_host = ?, server_listen_port = ?, server_listen_ssl = ?, server_public_host = ?, server_public_port = ?, server_public_ssl = ?, vds_certificate_passphrase=?, vds_certificate_alias=?, vds_certificate_bytes = ?",
				new Sql.Binder() {
					boolean done;
					
					@Override
					public boolean next() {
						// Makes the binder yield at most one set of bindings, and none when no
						// config was read, so the update runs once or not at all.
						boolean result = !done && webServerConfigStr != null;
						done = true;
						return result;
					}
					
					@Override
					public void bind(PreparedStatement statement) throws SQLException {
						JsonElement obj = MetadataGsonBuilder.createSimpleGson().fromJson(webServerConfigStr, JsonElement.class);
						
						// Malformed JSON makes ParsedSettings throw an Error, which aborts the
						// upgrade instead of writing defaults.
						ParsedSettings settings = new ParsedSettings(obj);
						statement.setString(1, settings.server_listen_host);
						statement.setInt(2, settings.server_listen_port);
						statement.setBoolean(3, settings.server_listen_ssl);
						statement.setString(4, settings.server_public_host);
						statement.setInt(5, settings.server_public_port);
						statement.setBoolean(6, settings.server_public_ssl);
						// The passphrase is written as raw bytes, taken from a JSON array of
						// numbers.
						statement.setBytes(7, settings.vds_certificate_passphrase);
						statement.setString(8, settings.vds_certificate_alias);
						statement.setBytes(9, settings.vds_certificate_bytes);
					}
				}
		);
	}
	
	
	/**
	 * Flattens the old config, taking only the first element of the listenAddresses and
	 * publicAddresses arrays. Fields keep their initial values, such as port 9080, no SSL and null
	 * host, when an array is empty.
	 */
	static class ParsedSettings {
		String server_listen_host = null;
		int server_listen_port = 9080;
		boolean server_listen_ssl = false;
		String server_public_host = null;
		int server_public_port = 9080;
		boolean server_public_ssl = false;
		byte[] vds_certificate_passphrase = null;
		String vds_certificate_alias = null;
		byte[] vds_certificate_bytes = null;

		
		public ParsedSettings(JsonElement jsonElement) {
			try {
				// A non-object root throws ClassCastException here, which the catch below turns
				// into an Error.
				JsonObject root = (JsonObject) jsonElement;
				
				// A missing listenAddresses or publicAddresses key gives a NullPointerException
				// and fails the whole conversion.
				JsonArray listenAddresses = root.get("listenAddresses").getAsJsonArray();
				Iterator<JsonElement> listenIterator = listenAddresses.iterator();
				if (listenIterator.hasNext()) {
					JsonElement listenAddressE = listenIterator.next();
					JsonObject listenAddress = listenAddressE.getAsJsonObject();
					
					server_listen_host = StringUtil.trimToNull(toString(listenAddress.get("host")));
					// port and useSsl are required in the first listen address; host may be absent
					// or blank, which ends up null.
					server_listen_port = listenAddress.get("port").getAsInt();
					server_listen_ssl = listenAddress.get("useSsl").getAsBoolean();
					
					JsonElement certE = listenAddress.get("certificate");
					// The certificate block is optional; without it all three vds_certificate
					// fields stay null.
					if (certE != null) {
						JsonObject obj = certE.getAsJsonObject();
						
						vds_certificate_bytes = parseBytes(obj.get("certificate"));
						vds_certificate_passphrase = parseBytes(obj.get("passphrase"));
						vds_certificate_alias = toString(obj.get("alias"));
					}
				}
				
				JsonArray publicAddresses = root.get("publicAddresses").getAsJsonArray();
				Iterator<JsonElement> publicIterator = publicAddresses.iterator();
				if (publicIterator.hasNext()) {
					JsonElement publicAddressE = publicIterator.next();
					JsonObject publicAddress = publicAddressE.getAsJsonObject();
					
					URI uri = URI.create(toString(publicAddress.get("url")));
					server_public_host = uri.getHost();
					server_public_ssl = "https".equals(uri.getScheme());
					server_public_port = uri.getPort() == -1 ? UriUtil.getDefaultHttpPort(server_public_ssl) : uri.getPort();
				}
			}
			catch(Throwable t) {
				LOG.error(t, "Error downgrading web server settings");
				// Any failure is logged and rethrown as an Error, so a bad config stops the
				// downgrade rather than leaving partly filled settings.
				throw new Error(t);
			}
		}
		
		
		/**
		 * Returns null for a missing or non-array element. Each number is narrowed to a byte, so
		 * 200 becomes -56. A non-numeric element throws.
		 */
		private byte[] parseBytes(JsonElement jsonElement) {
			if (jsonElement == null || !jsonElement.isJsonArray()) {
				return null;
			}
			
			JsonArray array = jsonElement.getAsJsonArray();
			byte[] bytes = new byte[array.size()];
			for (int i = 0; i < bytes.length; ++i) {
				bytes[i] = (byte) array.get(i).getAsInt();
			}
			
			return bytes;
		}
		
		
		private String toString(JsonElement jsonElement) {
			// getAsString throws on arrays and objects, which the constructor's catch turns into
			// an Error.
			return jsonElement == null ? null : jsonElement.getAsString();
		}
	}
}
