/*
 * Copies the email notification settings stored as JSON in the settings table's email_properties
 * column into the new external_notifications column. doPreUpgradeOperations reads that JSON into
 * an ExternalNotifications object before calling the superclass. doPostUpgradeOperations
 * serializes the object with the same Gson and binds it into an update. Until then,
 * getNewColumnDefault fills the new column with a default-constructed ExternalNotifications as
 * JSON.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.ExternalNotifications;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AddNotificationSettings extends AbstractUpgrader
{
	private static final Gson GSON=ConfigGsonBuilder.createSimpleGson();
	
	/**
	 * The pre-upgrade query fills this and the post-upgrade update reads it. With several settings
	 * rows, only the last row read survives; with none, it stays null.
	 */
	private ExternalNotifications newNotificationSettings;
	
	@Override
	public final void doPreUpgradeOperations(Sql sql) throws SQLException
	{
		sql.addQuery("select email_properties from "+SETTINGS_TABLE_NAME, rs -> {
			while(rs.next())
			{
				newNotificationSettings=new ExternalNotifications();
				// The column must hold a JSON object; a non-object value makes getAsJsonObject
				// throw.
				JsonObject object = JsonParser.parseString(rs.getString(1)).getAsJsonObject();
				
				newNotificationSettings.firstLoginEmail=GSON.fromJson(object.get("firstLoginEmail"),SelfServiceEmailConfig.class);
				newNotificationSettings.deviceStreamingEmail=GSON.fromJson(object.get("deviceStreamingEmail"),SelfServiceEmailConfig.class);
				newNotificationSettings.deviceEscalationEmail=GSON.fromJson(object.get("deviceEscalationEmail"),SelfServiceEmailConfig.class);
				newNotificationSettings.storageWarningEmail=GSON.fromJson(object.get("storageWarningEmail"),SelfServiceEmailConfig.class);
				// A missing key reads as false rather than failing on a null element; an object
				// holding only firstLoginEmail gives four false flags.
				newNotificationSettings.firstLoginEnabled=object.get("firstLoginEnabled")!=null && object.get("firstLoginEnabled").getAsBoolean();
				newNotificationSettings.deviceStreamingEnabled=object.get("deviceStreamingEnabled")!=null && object.get("deviceStreamingEnabled").getAsBoolean();
				newNotificationSettings.storageWarningEnabled=object.get("storageWarningEnabled")!=null && object.get("storageWarningEnabled").getAsBoolean();
				newNotificationSettings.deviceEscalationEnabled=object.get("deviceEscalationEnabled")!=null && object.get("deviceEscalationEnabled").getAsBoolean();

			}
		});
		super.doPreUpgradeOperations(sql);
	}
	
	private static final String SETTINGS_TABLE_NAME="settings";

	@Override
	public String[] getNamesOfRestructuredTables()
	{
		return namesOfRestructuredTables(SETTINGS_TABLE_NAME);
	}

	@Override
	public String getNewColumnDefault(Table table, Column column)
	{
		if(column.namesMatch(table,SETTINGS_TABLE_NAME,"external_notifications"))
		{
			return SqlUtil.sqlString(GSON.toJson(new ExternalNotifications()));
		}
		else
			return super.getNewColumnDefault(table,column);
	}

	@Override
	public final void doPostUpgradeOperations(Sql sql) throws SQLException
	{
		// There is no WHERE clause, so the same JSON is written to every settings row.
		PreparedStatement stmt = sql.addPreparedExecute("update "+SETTINGS_TABLE_NAME+" set external_notifications = ?");
		stmt.setString(1,GSON.toJson(newNotificationSettings));
		super.doPostUpgradeOperations(sql);
	}
}
