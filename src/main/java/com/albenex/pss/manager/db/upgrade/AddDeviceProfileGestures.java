/*
 * Converts four boolean button settings on device_profile into one JSON gestures column. Before
 * the upgrade, each device_profile row is read and a GesturesAdto is built per id into the shared
 * gestures map. The table is then restructured: the gestures column defaults to an empty string,
 * and null is answered for the four old columns. After the upgrade, each map entry is written back
 * by id as Gson JSON, and device_profiles_hash in configuration is emptied.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureButton;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddDeviceProfileGestures extends AbstractUpgrader {
	
	/**
	 * Maps profile id to its built gestures. It is filled before the upgrade and drained after it,
	 * so both phases must run on the same instance.
	 */
	HashMap<Long, GesturesAdto> gestures = new HashMap<>();
	/**
	 * Created lazily by the binder's first next() call, so iteration covers whatever the map holds
	 * at that point.
	 */
	private Iterator<Map.Entry<Long, GesturesAdto>> gesturesIterator;

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		super.doPreUpgradeOperations(sql);
		// Clearing keeps entries from an earlier run of this instance out of the post-upgrade
		// update.
		gestures.clear();
		
		sql.addQuery("select id, bookmark_on_click, hold_to_stop_recording, single_button_record_control, hide_leds_on_hold from device_profile",
				rs -> {
					while(rs.next()) {
						long profileId = rs.getLong(1);
						boolean bookmarkOnClick = rs.getBoolean(2);
						boolean holdToStopRecording = rs.getBoolean(3);
						boolean singleButtonRecord = rs.getBoolean(4);
						boolean hideLedsOnHold = rs.getBoolean(5);
						// A repeated id replaces the earlier entry, so each id is updated once.
						gestures.put(profileId, createGestures(bookmarkOnClick, holdToStopRecording, singleButtonRecord, hideLedsOnHold));
					}	
				});
	}

	/**
	 * Every profile gets a click on B+C plus a click and a hold on F; the other gestures depend on
	 * the flags. Example: bookmark and hold-to-stop true, the rest false, gives five gestures:
	 * click B+C start, hold B+C stop, click A bookmark, click F start, hold F stop. All flags
	 * false gives three, with the B+C click toggling instead of starting.
	 */
	private GesturesAdto createGestures(boolean bookmarkOnClick, boolean holdToStopRecording, boolean singleButtonRecord, boolean hideLedsOnHold) {
		List<GestureAdto> g = new ArrayList<>();
		
		GestureButton[] recordButtons = { GestureButton.B, GestureButton.C };
		
		g.add(new GestureAdto(GestureType.CLICK, recordButtons, holdToStopRecording ? GestureAction.START_RECORDING : GestureAction.TOGGLE_RECORDING));
		
		if(holdToStopRecording) {
			g.add(new GestureAdto(GestureType.HOLD, recordButtons, GestureAction.STOP_RECORDING));
		}
		
		// Adds separate B and C gestures alongside the combined pair, using the same
		// start-or-toggle choice.
		if(singleButtonRecord) {
			
			// Single click
			g.add(new GestureAdto(GestureType.CLICK, GestureButton.B,
					holdToStopRecording ? GestureAction.START_RECORDING : GestureAction.TOGGLE_RECORDING));
			
			g.add(new GestureAdto(GestureType.CLICK, GestureButton.C,
					holdToStopRecording ? GestureAction.START_RECORDING : GestureAction.TOGGLE_RECORDING));
			
			if(holdToStopRecording) {
				g.add(new GestureAdto(GestureType.HOLD, GestureButton.B, GestureAction.STOP_RECORDING));
				g.add(new GestureAdto(GestureType.HOLD, GestureButton.C, GestureAction.STOP_RECORDING));
			}
		}

		if(bookmarkOnClick) {
			g.add(new GestureAdto(GestureType.CLICK, GestureButton.A, GestureAction.BOOKMARK));
		}

		if(hideLedsOnHold) {
			g.add(new GestureAdto(GestureType.HOLD, GestureButton.A, GestureAction.TOGGLE_COVERT_MODE));
		}
		
		// F does not depend on any flag: a click starts recording and a hold stops it.
		g.add(new GestureAdto(GestureType.CLICK, GestureButton.F, GestureAction.START_RECORDING));
		g.add(new GestureAdto(GestureType.HOLD, GestureButton.F, GestureAction.STOP_RECORDING));
		
		GesturesAdto gestures = new GesturesAdto();
		gestures.gestures = g;
		
		return gestures;
	}
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		super.doPostUpgradeOperations(sql);
		
		// Reset so the binder builds a fresh iterator rather than reusing an exhausted one.
		this.gesturesIterator = null;
		
		sql.addBindingUpdate("update device_profile dp set gestures = ? where id = ?", new Sql.Binder() {
			
			@Override
			public boolean next() {
				if(gesturesIterator == null) {
					gesturesIterator = gestures.entrySet().iterator();
				}
				return gesturesIterator.hasNext();
			}
			
			@Override
			public void bind(PreparedStatement st) throws SQLException {
				Map.Entry<Long, GesturesAdto> entry = gesturesIterator.next();
				// The Gson JSON of the whole GesturesAdto fills the first placeholder, and the
				// profile id fills the second.
				st.setString(1, MetadataGsonBuilder.createSimpleGson().toJson(entry.getValue()));
				st.setLong(2, entry.getKey());
			}
		});
		
		// Queued after the gesture update; it sets device_profiles_hash to an empty string on
		// every configuration row.
		sql.addExecute("update configuration set device_profiles_hash = ''");
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("device_profile");
	}

	@Override
	public String getNewColumnDefault(Table table, Column column) {
		// Existing rows get an empty string here until the post-upgrade update overwrites it for
		// each id read earlier.
		if(column.namesMatch(table, "device_profile", "gestures")) {
			return "''";
		}
		return super.getNewColumnDefault(table, column);
	}

	@Override
	public String getRenamedColumnName(Table table, Column column) {
		// Null is returned for each of the four flag columns read in doPreUpgradeOperations; their
		// values carry forward only through the gestures map.
		if(column.namesMatch(table, "device_profile", "bookmark_on_click")) {
			return null;
		}
		if(column.namesMatch(table, "device_profile", "hold_to_stop_recording")) {
			return null;
		}
		if(column.namesMatch(table, "device_profile", "single_button_record_control")) {
			return null;
		}
		if(column.namesMatch(table, "device_profile", "hide_leds_on_hold")) {
			return null;
		}
		return super.getRenamedColumnName(table, column);
	}
}
