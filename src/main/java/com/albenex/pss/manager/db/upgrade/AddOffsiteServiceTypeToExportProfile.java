/*
 * Moves the Box settings of evidence-export profiles from five separate export_profile columns
 * into the new offsite_service_type and offsite_service_config columns. The pre-upgrade query
 * builds an ExportProfileBoxConfig for each qualifying row and stores its JSON by profile id in
 * boxProfiles. The post-upgrade step binds each entry into an update that marks that profile as
 * BOX. Profiles absent from the map keep the constructor's defaults of a null config and the NONE
 * type. getRenamedColumnName returns null for the five old columns, whose values the map has
 * already captured.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AddOffsiteServiceTypeToExportProfile extends SimpleUpgrader
{
	private final Map<Long,String> boxProfiles=new HashMap<>();
	
	public AddOffsiteServiceTypeToExportProfile()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("export_profile", "offsite_service_config", null),
				new DefaultValueSet.DefaultValueEntry("export_profile", "offsite_service_type", OffsiteServiceType.NONE.ordinal()));
	}

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException
	{
		super.doPreUpgradeOperations(sql);
		
		Gson gson = MetadataGsonBuilder.createSimpleGson();
		sql.addQuery("SELECT id, box_folder_id, box_config_json, box_email, box_proxy_host, box_proxy_port FROM export_profile WHERE type = "+ExportProfileType.EVIDENCE_EXPORT.ordinal(),
				rs -> {
					while(rs.next())
					{
						String folderId=rs.getString(2);
						String configJson=rs.getString(3);
						
						// Only rows with both a non-empty folder id and config JSON are migrated;
						// a profile missing either stays at NONE.
						if (StringUtil.isNotEmpty(folderId) && StringUtil.isNotEmpty(configJson))
						{
							ExportProfileBoxConfig config=new ExportProfileBoxConfig();
							config.boxFolderId=folderId;
							config.boxConfigJson=configJson;
							config.boxEmail=rs.getString(4);
							config.boxProxyHost=rs.getString(5);
							config.boxProxyPort=rs.getInt(6);
							// getInt returns 0 for SQL NULL, so wasNull restores null instead of
							// saving port 0.
							if(rs.wasNull())
							{
								config.boxProxyPort=null;
							}

							long id = rs.getLong(1);
							boxProfiles.put(id,gson.toJson(config));
						}
					}
				}
		);
	}
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
	{
		super.doPostUpgradeOperations(sql);
		
		Sql.Binder binder=new Sql.Binder()
		{
			private Iterator<Map.Entry<Long,String>> iterator;

			@Override
			public boolean next()
			{
				// The iterator is created on the first next call, so it sees the map as the
				// pre-upgrade query left it.
				if(iterator==null) iterator=boxProfiles.entrySet().iterator();
				return iterator.hasNext();
			}

			@Override
			public void bind(PreparedStatement st) throws SQLException
			{
				// Parameter order follows the statement: the BOX ordinal, the JSON config, then
				// the id in the WHERE clause.
				Map.Entry<Long, String> entry = iterator.next();
				st.setInt(1,OffsiteServiceType.BOX.ordinal());
				st.setString(2, entry.getValue());
				st.setLong(3,entry.getKey());
			}
		};
		
		sql.addBindingExecute("UPDATE export_profile SET offsite_service_type = ?, offsite_service_config = ? WHERE id = ?", binder);
	}
	
	
	private static final String[] DROPPED_EXPORT_PROFILE_COLUMNS=new String[]{"box_folder_id","box_config_json","box_email","box_proxy_host","box_proxy_port"};

	@Override
	public String getRenamedColumnName(Table table, Column column)
	{
		for(String s:DROPPED_EXPORT_PROFILE_COLUMNS)
		{
			if(column.namesMatch(table,"export_profile",s))
			{
				return null;
			}
		}
		
		return super.getRenamedColumnName(table, column);
	}
}
