/*
 * Moves the allowed values of custom fields into a JSON config and drops the old allowed_values
 * column. Before the restructure, a query reads each custom_field row whose type is 4. Each JSON
 * array of allowed values becomes a CustomFieldConfig, and its serialized JSON is stored in the
 * customFields map. After the restructure, a binding update writes each stored JSON into the
 * config column of the row with the matching id.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MoveCustomFieldEnumValuesToConfig extends SimpleUpgrader {

    /**
     * Field id mapped to its new config JSON. It is filled by the pre-upgrade query and drained by
     * the post-upgrade binder. As a HashMap it gives no fixed update order.
     */
    private final HashMap<Long, String> customFields = new HashMap<>();

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        sql.addQuery("select id, display_name, allowed_values from custom_field where type = 4", rs -> {
            while (rs.next()) {
                long fieldId = rs.getLong(1);
                String fieldName = rs.getString(2);
                String allowedValuesJson = rs.getString(3);
                // Rows with a null allowed_values, or with JSON that is not an array, get no map
                // entry, so the post-upgrade step never updates their config.
                if (allowedValuesJson != null) {
                    JsonElement object = JsonParser.parseString(allowedValuesJson);
                    if (object != null && object.isJsonArray()) {
                        JsonArray allowedValues = object.getAsJsonArray();

                        CustomFieldConfig config = new CustomFieldConfig();
                        config.labels = new HashMap<>();
                        // The field's display name becomes its only label, under the "en" key.
                        config.labels.put("en", fieldName);

                        config.values = new ArrayList<>();
                        allowedValues.forEach(v -> {
                            // Each array element must be readable as a string. An element Gson
                            // cannot read as a string throws here and fails the upgrade.
                            String value = v.getAsString();
                            Map<String, String> map = new HashMap<>();
                            map.put("en", value);
                            // The raw value is used both as the value and as its "en" label, so
                            // ["A","B"] gives two entries, A→{en:A} and B→{en:B}.
                            CustomFieldConfig.CustomFieldValueConfig valueConfig = new CustomFieldConfig.CustomFieldValueConfig(value, map, false);
                            config.values.add(valueConfig);
                        });

                        Gson gson = MetadataGsonBuilder.createSimpleGson();
                        String newConfigJson = gson.toJson(config);
                        customFields.put(fieldId, newConfigJson);
                    }
                }
            }
        });
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);

        sql.addBindingUpdate("update custom_field set config = ? where id = ?", new Sql.Binder() {
            private Iterator<Map.Entry<Long, String>> customFieldsIterator;

            @Override
            public boolean next() {
                // The iterator is created on the first call, so it walks the map as the
                // pre-upgrade query left it. An empty map makes the first call return false, and
                // no update runs.
                if (customFieldsIterator == null) {
                    customFieldsIterator = customFields.entrySet().iterator();
                }
                return customFieldsIterator.hasNext();
            }

            @Override
            public void bind(PreparedStatement st) throws SQLException {
                // Each true result from next() is followed by one bind, which consumes exactly one
                // entry.
                Map.Entry<Long, String> entry = customFieldsIterator.next();

                st.setString(1, entry.getValue());
                st.setLong(2, entry.getKey());
            }
        });
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Returning null leaves allowed_values out of the rebuilt custom_field table, since its
        // content now lives in config.
        if (column.namesMatch(table, "custom_field", "allowed_values")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("custom_field");
    }

}
