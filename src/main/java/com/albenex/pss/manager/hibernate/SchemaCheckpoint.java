/*
 * Holds one schema snapshot: a fingerprint string plus two lists of DDL statements, one for
 * PostgreSQL and one for SQL Server. The snapshot is stored as a UTF-8 text file with "==== NAME"
 * divider lines. writeToFile ends each statement with ";", and parseFromFile strips that ";"
 * again, so a written checkpoint reads back as the same lists. getDdl then picks the list that
 * matches the current DatabaseType.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SchemaCheckpoint {

	public final String fingerprint;
	public final List<String> postgresDdl;
	public final List<String> sqlServerDdl;

	public SchemaCheckpoint(String fingerprint, List<String> postgresDdl, List<String> sqlServerDdl) {
		this.fingerprint = fingerprint;
		this.postgresDdl = postgresDdl;
		this.sqlServerDdl = sqlServerDdl;
	}
	
	/**
	 * Picks the statement list by the process-wide DatabaseType.get(), so the same checkpoint
	 * serves either database.
	 */
	public List<String> getDdl() {
		return switch(DatabaseType.get()) {
			case POSTGRES -> postgresDdl;
			case SQLSERVER -> sqlServerDdl;
		};
	}
	
	private static final String DIVIDER = "==== ";
	private static final String COMMENT = "--";
	private enum Section {
		FINGERPRINT,
		POSTGRES,
		SQLSERVER,
		END
	}

	/**
	 * Section order is FINGERPRINT, POSTGRES, SQLSERVER, END. The stream is only flushed, not
	 * closed, so the caller still owns it.
	 */
	public void writeToFile(OutputStream os) throws IOException {
		OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		osw.write(DIVIDER + Section.FINGERPRINT + "\n");
		osw.write(fingerprint + "\n");
		osw.write(DIVIDER + Section.POSTGRES + "\n");
		for (String l : postgresDdl)
			osw.write(l + ";\n");
		osw.write(DIVIDER + Section.SQLSERVER + "\n");
		for (String l : sqlServerDdl)
			osw.write(l + ";\n");
		osw.write(DIVIDER + Section.END + "\n");
		osw.flush();
	}
	
	/**
	 * Blank lines and lines starting with "--" are skipped, so text files can be commented by
	 * hand.
	 */
	public static SchemaCheckpoint parseFromFile(InputStream is) throws IOException {
		String fingerprint = null;
		List<String> sqlDdl = new ArrayList<>();
		List<String> postgresDdl = new ArrayList<>();
		try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			StringBuilder statement = new StringBuilder();
			String line;
			// Lines before any divider are taken as PostgreSQL statements.
			List<String> ddl = postgresDdl;
			Section section = Section.POSTGRES;
			while ((line = reader.readLine()) != null) {
				if (StringUtil.isEmpty(line) || line.startsWith(COMMENT))
					continue;
				if (line.startsWith(DIVIDER)) {
					String sectionName = line.substring(DIVIDER.length());
					// Section.valueOf throws IllegalArgumentException for any divider whose name
					// is not one of the enum constants.
					section = Section.valueOf(sectionName);
					ddl = switch (section) {
						case POSTGRES:
							yield postgresDdl;
						case SQLSERVER:
							yield sqlDdl;
						default:
							// FINGERPRINT and END never read ddl, so a null list is never used
							// there.
							yield null;
					};
					// A statement left without a closing ";" when a new divider appears is
					// dropped.
					statement.setLength(0);
					continue;
				}
				switch (section) {
					case FINGERPRINT:
						// If the section has several lines, the last one wins.
						fingerprint = line;
						break;
					case POSTGRES:
					case SQLSERVER:
						// A statement may span lines: "CREATE TABLE t (" then "a int);" becomes
						// "CREATE TABLE t (\na int)".
						boolean endOfStatement = line.endsWith(";");
						if (endOfStatement)
							statement.append(line, 0, line.length() - 1);
						else
							statement.append(line).append('\n');
						if (endOfStatement) {
							String statementText = statement.toString();
							// Statements starting with "SET" are skipped, so session settings in a
							// dump never enter the list.
							if (!statementText.startsWith("SET"))
								ddl.add(statementText);
							statement.setLength(0);
						}
						break;
				}
			}
			return new SchemaCheckpoint(fingerprint, postgresDdl, sqlDdl);
		}
	}

}
