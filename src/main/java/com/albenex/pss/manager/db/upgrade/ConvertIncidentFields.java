/*
 * Moves the title, incident time, reference code and notes of each incident out of fixed incident
 * columns into incident_property rows tied to custom_field definitions, and adds nine built-in
 * incident fields. The pre-upgrade step copies the four columns into a temporary table and loads
 * the existing custom field names. After the schema change, the post-upgrade step shifts existing
 * field indexes, inserts the built-in fields, copies the saved values into incident_property and
 * drops the temporary table. The name map filled by the pre-upgrade query is read by the
 * post-upgrade inserts, so the steps must run in that order.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldFieldType;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldPurpose;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldValueType;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldColumnWidth;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldPermGroup;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Sql.Binder;
import com.albenex.pss.manager.schema.Sql.ResultsConsumer;
import com.albenex.pss.manager.schema.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ConvertIncidentFields extends AbstractUpgrader {
	/**
	 * Maps each existing custom_field name to its display name; renameExistingField uses it to
	 * find a free suffix for clashing names.
	 */
	private Map<String, String> existingFieldsByName = new HashMap<String, String>();
	
	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("incident", "custom_field", "installation_flags");
	}
	
	@Override
	public String[] getNamesOfReindexedTables() {
		return namesOfReindexedTables("incident");
	}
	
	@Override
	public String getRenamedColumnName(Table table, Column column) {
		// These four columns get a null rename; their values are kept in
		// tmp_convert_incident_fields and later re-inserted as incident properties.
		if(column.namesMatch(table, "incident", "incident_time_stamp")){
			return null;
		}else if(column.namesMatch(table, "incident", "title")){
			return null;
		}else if(column.namesMatch(table, "incident", "reference_code")){
			return null;
		}else if(column.namesMatch(table, "incident", "notes")){
			return null;
		}
		return super.getRenamedColumnName(table, column);
	}
	
	@Override
	public String getNewColumnDefault(Table table, Column column) {
		// Defaults for the new custom_field columns fill rows that already exist: they become
		// user-defined fields with order indexes of -1, column width 1 and both search flags off.
		if(column.namesMatch(table, "custom_field", "field_type")){
			return "" + CustomField.CustomFieldFieldType.USER_DEFINED.ordinal();
		}else if(column.namesMatch(table, "custom_field", "order_index_small")){
			return "-1";
		}else if(column.namesMatch(table, "custom_field", "order_index_medium")){
			return "-1";
		}else if(column.namesMatch(table, "custom_field", "order_index_wide")){
			return "-1";
		}else if(column.namesMatch(table, "custom_field", "column_width")){
			return "1";
		}else if(column.namesMatch(table, "custom_field", "generic_searchable")){
			return "false";
		}else if(column.namesMatch(table, "custom_field", "show_search_field")){
			return "false";
		}else if(column.namesMatch(table, "installation_flags", "populated_custom_field_defaults")){
			return "true";
		}else{
			return super.getNewColumnDefault(table, column);
		}
	}
	
	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		// A reference code equal to the signature is saved as null, and the populate step skips
		// null values, so such codes do not become properties.
		sql.addExecute(
				"create temporary table tmp_convert_incident_fields as " + 
				"select " + 
					"id, " +
					"title, " + 
					"incident_time_stamp, " + 
					"case when reference_code = signature then null else reference_code end as reference_code, " + 
					"notes " + 
					"from incident ");
		sql.addQuery("select name, display_name from custom_field", new ResultsConsumer() {	
					@Override
					public void consumeResults(ResultSet rs) throws SQLException {
						// The map is replaced rather than added to, so only the latest query
						// result is kept.
						existingFieldsByName = new HashMap<String, String>();
						while(rs.next()){
							existingFieldsByName.put(rs.getString("name"), rs.getString("display_name"));
						}
					}
				});
		super.doPreUpgradeOperations(sql);
	}
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		// Pushes the index of every non-deleted field up by 9 to make room for the nine fields
		// inserted below at display indexes 0 to 8; for example, a field at index 0 moves to 9.
		sql.addUpdate(
				"update custom_field \n" + 
				"set index = index + 9 " +
				"where deleted = false");
		int displayIndex = 0;
		// After the value type, the arguments are: display index, mandatory, small, medium and
		// wide order indexes, column width, generic searchable, show search field, line count,
		// searched by range, source column and show in summary. Only the fields with a source
		// column (title, incident-time, reference-code and notes) get values copied from
		// incidents.
		addInsertCustomField(sql, "title", 															"Title", 				CustomFieldFieldType.USER_DEFINED, 		CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, 			displayIndex++, true, 	1, 		1,		1,		 CustomField.FieldColumnWidth.WIDE, 	true, 	true , 1, 		null, 	"title", 				true);
		addInsertCustomField(sql, "creation-time", 													"Creation time", 		CustomFieldFieldType.CREATION_TIME, 	CustomFieldPurpose.INCIDENT, CustomFieldValueType.TIMESTAMP, 		displayIndex++, false, 	-1, 	-1, 	-1, 	 CustomField.FieldColumnWidth.MEDIUM, 	false, 	false, null, 	true, 	null, 					true);
		addInsertCustomField(sql, "update-time", 													"Update time", 			CustomFieldFieldType.UPDATE_TIME, 		CustomFieldPurpose.INCIDENT, CustomFieldValueType.TIMESTAMP, 		displayIndex++, false, 	-1,		-1, 	-1, 	 CustomField.FieldColumnWidth.MEDIUM, 	false, 	false, null, 	true, 	null, 					true);
		addInsertCustomField(sql, "incident-time", 													"Incident time", 		CustomFieldFieldType.USER_DEFINED, 		CustomFieldPurpose.INCIDENT, CustomFieldValueType.TIMESTAMP, 		displayIndex++, false, 	2, 		2, 		2, 		 CustomField.FieldColumnWidth.MEDIUM, 	true, 	true , null, 	true, 	"incident_time_stamp", 	true);
		addInsertCustomField(sql, "reference-code",													"Reference code", 		CustomFieldFieldType.USER_DEFINED, 		CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, 			displayIndex++, false, 	0, 		0, 		0, 		 CustomField.FieldColumnWidth.NARROW, 	true, 	true , 1, 		null, 	"reference_code", 		true);
		addInsertCustomField(sql, "notes", 															"Notes", 				CustomFieldFieldType.USER_DEFINED, 		CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, 			displayIndex++, false, 	-1, 	-1, 	-1, 	 CustomField.FieldColumnWidth.WIDE, 	true, 	true , 6, 		null, 	"notes", 				true);
		addInsertCustomField(sql, "clip-count", 													"Clip count", 			CustomFieldFieldType.CLIP_COUNT, 		CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, 			displayIndex++, false, 	-1, 	-1, 	-1, 	 CustomField.FieldColumnWidth.NARROW, 	false, 	false, 1, 		null, 	null, 					false);
		addInsertCustomField(sql, "owner", 															"Owner", 				CustomFieldFieldType.OWNER, 			CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, 			displayIndex++, false, 	-1, 	-1, 	-1, 	 CustomField.FieldColumnWidth.MEDIUM, 	false, 	false, 1, 		null, 	null, 					false);
		addInsertCustomField(sql, "signature", 														"Signature", 			CustomFieldFieldType.SIGNATURE, 		CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, 			displayIndex++, false, 	-1, 	3, 		3, 		 CustomField.FieldColumnWidth.NARROW, 	true, 	false, 1, 		null, 	null, 					true);
		// The temporary table can only be dropped after every populate insert above, since each of
		// them reads it.
		sql.addExecute("drop table tmp_convert_incident_fields");
		super.doPostUpgradeOperations(sql);
	}

	/**
	 * Each built-in field gets the PUBLIC permission group; its display index is passed on as
	 * text.
	 */
	private void addInsertCustomField(Sql sql, String fieldName, String fieldDisplayName, CustomFieldFieldType fieldType, CustomFieldPurpose purpose, CustomFieldValueType valueType, int displayIndex, boolean mandatory, int smallIndex, int medIndex, int wideIndex, FieldColumnWidth columnWidth, boolean genericSearchable, boolean showSearchField, Integer numLines, Boolean searchedByRange, String valueColumn, boolean showInSummary) throws SQLException {
		addInsertCustomFieldSql(sql, existingFieldsByName, fieldName, fieldDisplayName, fieldType, purpose, FieldPermGroup.PUBLIC, valueType, "" + displayIndex, mandatory, smallIndex, medIndex, wideIndex, columnWidth, genericSearchable, showSearchField, numLines, searchedByRange, showInSummary);
		if(valueColumn != null)
			addPopulateIncidentFields(sql, fieldName, valueColumn, valueType);
	}

	/**
	 * Builds the insert by splicing each value into the SQL text: enums become their ordinals,
	 * booleans become true or false, a null line count becomes the word null, and a null
	 * searchedByRange becomes false. Any field already using the name is renamed first, so
	 * afterwards the new row is the only one with that name.
	 */
	public static void addInsertCustomFieldSql(Sql sql, Map<String, String> existingFieldsByName, String fieldName, String fieldDisplayName, CustomFieldFieldType fieldType, CustomFieldPurpose purpose, FieldPermGroup permGroup, CustomFieldValueType valueType, String displayIndex, boolean mandatory, int smallIndex, int medIndex, int wideIndex, FieldColumnWidth columnWidth, boolean genericSearchable, boolean showSearchField, Integer numLines, Boolean searchedByRange, boolean showInSummary) throws SQLException {
		renameExistingField(sql, fieldName, existingFieldsByName);
		sql.addExecute(
			"insert into custom_field (" +
					"id, " + 
					"version, " + 
					"deleted, " + 
					"name, " + 
					"display_name, " + 
					"field_type, " + 
					"purpose, " + 
					"permission_group, " + 
					"type, " + 
					"mandatory, " + 
					"index, " + 
					"order_index_small, " + 
					"order_index_medium, " + 
					"order_index_wide, " + 
					"column_width, " +
					"generic_searchable, " +
					"show_search_field, " +
					"num_lines, " +
					"searched_by_range, " +
					"show_in_summary" +
					") values( " + 
					HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 1, " + 
					"false, '" + 
					fieldName + "', '" + 
					fieldDisplayName + "', " + 
					fieldType.ordinal() + ", " + 
					purpose.ordinal() + ", " + 
					permGroup.ordinal() + ", " + 
					valueType.ordinal() + ", " + 
					mandatory + ", " +
					displayIndex + ", " +
					smallIndex + ", " +
					medIndex + ", " +
					wideIndex + ", " +
					columnWidth.ordinal() + ", " +
					genericSearchable + ", " +
					showSearchField + ", " +
					numLines + ", " +
					(searchedByRange == null ? false : searchedByRange) + ", " +
					showInSummary + 
					")");
	}
	
	/**
	 * Picks the smallest suffix from 2 up that is not already a name in the map. For example, if
	 * 'title' (display 'Title') and 'title-2' both exist, the old field becomes 'title-3' with
	 * display name 'Title 3'. Nothing happens when the name is not in the map.
	 */
	private static void renameExistingField(Sql sql, final String fieldName, Map<String, String> existingFieldsByName) throws SQLException {
		if(existingFieldsByName.containsKey(fieldName)){
			int i = 2;
			while(true){
				final String newFieldName = fieldName + "-" + i;
				if(!existingFieldsByName.containsKey(newFieldName)){
					final String newDisplayName = existingFieldsByName.get(fieldName) + " " + i;
					sql.addBindingUpdate("Renaming existing field to make space for new auto field", 
							"update custom_field set name=?, display_name=? where name=?", 
							new Binder() {
								// next reports true until bind has run once, so the binder
								// supplies a single set of parameters.
								boolean hasRun;
								
								@Override
								public boolean next() {
									return !hasRun;
								}
								
								@Override
								public void bind(PreparedStatement st) throws SQLException {
									int idx = 1;
									st.setString(idx++, newFieldName);
									st.setString(idx++, newDisplayName);
									st.setString(idx++, fieldName);
									hasRun = true;
								}
							});
					break;
				}
				i++;
			}
		}
	}
	
	/**
	 * Only the typed column matching the source type receives the source column; the other three
	 * stay null and appear in the SQL as the literal null. ENUMERATION and TEXT both fill the text
	 * column.
	 */
	private void addPopulateIncidentFields(Sql sql, String fieldName, String sourceColumn, CustomFieldValueType sourceType){
		String boolSource = null;
		String dateSource = null;
		String textSource = null;
		String timestampSource = null;
		
		switch(sourceType){
		case BOOL:
			boolSource = sourceColumn;
			break;
		case DATE:
			dateSource = sourceColumn;
			break;
		case ENUMERATION:
			textSource = sourceColumn;
			break;
		case TEXT:
			textSource = sourceColumn;
			break;
		case TIMESTAMP:
			timestampSource = sourceColumn;
			break;
		}
		
		// The custom_field_id subquery finds the field by name, and it matches one row because any
		// older field with that name was renamed before the insert. Incidents whose source value
		// is null get no property row.
		sql.addExecute(
				"insert into incident_property (incident_id, custom_field_id, \"bool\", \"date\", \"text\", \"timestamp\" ) " +
				"select " +
					"id as incident_id, " +
					"(select id from custom_field where name='" + fieldName + "') as custom_field_id, " +
					boolSource + ", " +
					dateSource + ", " +
					textSource + ", " +
					timestampSource + " " +
				"from tmp_convert_incident_fields " +
				"where " + sourceColumn + " is not null");
	}
}
