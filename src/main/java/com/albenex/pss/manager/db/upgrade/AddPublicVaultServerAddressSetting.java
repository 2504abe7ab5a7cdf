/*
 * Adds three null-valued settings entries for the public host, port and SSL flag, and renames the
 * settings columns webserver_host, webserver_port and webserver_ssl to server_listen_host,
 * server_listen_port and server_listen_ssl.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddPublicVaultServerAddressSetting extends SimpleUpgrader
{
	public AddPublicVaultServerAddressSetting()
	{
		super(
				new DefaultValueEntry("settings", "server_public_host", null),
				new DefaultValueEntry("settings", "server_public_port", null),
				new DefaultValueEntry("settings", "server_public_ssl", null)
		);
	}

	@Override
	public String getRenamedColumnName(Table t, Column c)
	{
		if (c.namesMatch(t, "settings", "webserver_host"))
		{
			return "server_listen_host";
		}

		if (c.namesMatch(t, "settings", "webserver_port"))
		{
			return "server_listen_port";
		}

		if (c.namesMatch(t, "settings", "webserver_ssl"))
		{
			return "server_listen_ssl";
		}

		// Any column not matched above, whether in settings or another table, falls through to the
		// base rename.
		return super.getRenamedColumnName(t, c);
	}
}
