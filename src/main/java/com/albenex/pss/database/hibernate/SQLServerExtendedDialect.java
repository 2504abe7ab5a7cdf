/*
 * SQL Server dialect with the column types of the schema: national strings (nvarchar), datetime2(3)
 * timestamps, bit booleans, uniqueidentifier UUIDs and unbounded varbinary for binary data.
 */
package com.albenex.pss.database.hibernate;

import static org.hibernate.type.SqlTypes.BINARY;
import static org.hibernate.type.SqlTypes.BLOB;
import static org.hibernate.type.SqlTypes.BOOLEAN;
import static org.hibernate.type.SqlTypes.CHAR;
import static org.hibernate.type.SqlTypes.CLOB;
import static org.hibernate.type.SqlTypes.DOUBLE;
import static org.hibernate.type.SqlTypes.FLOAT;
import static org.hibernate.type.SqlTypes.LONG32NVARCHAR;
import static org.hibernate.type.SqlTypes.LONG32VARBINARY;
import static org.hibernate.type.SqlTypes.LONG32VARCHAR;
import static org.hibernate.type.SqlTypes.LONGNVARCHAR;
import static org.hibernate.type.SqlTypes.LONGVARBINARY;
import static org.hibernate.type.SqlTypes.LONGVARCHAR;
import static org.hibernate.type.SqlTypes.NCHAR;
import static org.hibernate.type.SqlTypes.NCLOB;
import static org.hibernate.type.SqlTypes.NVARCHAR;
import static org.hibernate.type.SqlTypes.TIME;
import static org.hibernate.type.SqlTypes.TIMESTAMP;
import static org.hibernate.type.SqlTypes.TINYINT;
import static org.hibernate.type.SqlTypes.UUID;
import static org.hibernate.type.SqlTypes.VARBINARY;
import static org.hibernate.type.SqlTypes.VARCHAR;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.hibernate.boot.model.TypeContributions;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.descriptor.sql.internal.DdlTypeImpl;

public class SQLServerExtendedDialect extends SQLServerDialect implements DialectWithColumnType {

	public SQLServerExtendedDialect() {
		super();
	}

	public SQLServerExtendedDialect(DialectResolutionInfo info) {
		super(info);
	}

	/**
	 * Maps each JDBC type code to the SQL Server type used in generated DDL; any code not listed
	 * falls through to the base dialect's choice.
	 */
	@Override
	public String columnType(int sqlTypeCode) {
		return switch (sqlTypeCode) {
			// Short strings become nvarchar, so any Unicode text fits; Hibernate replaces $l with
			// the column's declared length, e.g. length 255 gives nvarchar(255).
			case VARCHAR, NVARCHAR, CHAR, NCHAR -> "nvarchar($l)";
			// Long and large-object strings all share nvarchar(max), so no declared length applies
			// to them.
			case LONGVARCHAR, LONGNVARCHAR, LONG32VARCHAR, LONG32NVARCHAR, CLOB, NCLOB -> "nvarchar(max)";
			// datetime2(3) keeps milliseconds, e.g. 12:00:00.123; finer fractions of a second are
			// not kept.
			case TIMESTAMP -> "datetime2(3)";
			case TIME -> "time";
			// bit holds 0 or 1 for false and true.
			case BOOLEAN -> "bit";
			case UUID -> "uniqueidentifier";
			// Every binary kind becomes varbinary(max) with no length placeholder, so a length
			// given in the mapping does not reach the DDL.
			case BINARY, VARBINARY, LONGVARBINARY, LONG32VARBINARY, BLOB -> "varbinary(max)";
			// Both DOUBLE and FLOAT become float, SQL Server's 8-byte floating type.
			case DOUBLE, FLOAT -> "float";
			// SQL Server's tinyint is unsigned (0 to 255), so smallint is needed to hold a Java
			// byte's range of -128 to 127.
			case TINYINT -> "smallint";
			default -> super.columnType(sqlTypeCode);
		};
	}

	/** The column type of {@link UuidUserType}'s own type code. */
	@Override
	protected void registerColumnTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
		// The base types are registered first, then the descriptor for UuidUserType.TYPE_UUID is
		// added so that columns of that code are created as uniqueidentifier.
		super.registerColumnTypes(typeContributions, serviceRegistry);
		typeContributions.getTypeConfiguration().getDdlTypeRegistry()
				.addDescriptor(new DdlTypeImpl(UuidUserType.TYPE_UUID, "uniqueidentifier", this));
	}
}
