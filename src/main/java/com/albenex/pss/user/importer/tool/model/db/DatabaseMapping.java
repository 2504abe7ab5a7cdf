/*
 * Describes a database import job as bound by JAXB from XML: run flags come from attributes, and
 * lists of table mappings, SQL commands and select queries sit inside wrapper elements. Each table
 * mapping gives a name and a source: a file path, or Azure or local directory flags with matching
 * query or search settings. SearchOption and SelectQuery normalise their raw text when read,
 * lower-casing search settings and turning the import target into an ImportType.
 */
package com.albenex.pss.user.importer.tool.model.db;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class DatabaseMapping {

	@XmlAttribute
	private String dumpFileDir;
	/**
	 * Boolean attributes left out of the XML keep the Java default, false.
	 */
	@XmlAttribute
	private boolean interactiveMode;

	@XmlAttribute
	private boolean printTableData;


	@XmlAttribute
	private boolean dryRunMode;

	/**
	 * The wrapper element holds the list and each child element is one entry, as in tableMappings
	 * containing tableMapping elements.
	 */
	@XmlElementWrapper(name = "tableMappings")
	@XmlElement(name = "tableMapping")
	private List<TableMapping> tableMappings;
	@XmlElementWrapper(name = "sqlCommands")
	@XmlElement(name = "sqlCommand")
	private List<SqlCommand> sqlCommands;
	@XmlElementWrapper(name = "selectQueries")
	@XmlElement(name = "selectQuery")
	private List<SelectQuery> selectQueries;

	public String getDumpFileDir() {
		return dumpFileDir;
	}

	public boolean getInteractiveMode() {
		return interactiveMode;
	}

	public boolean getPrintTableData() {
		return printTableData;
	}

	public boolean isDryRunMode() {
		return dryRunMode;
	}

	public List<TableMapping> getTableMappings() {
		return tableMappings;
	}

	public List<SqlCommand> getSqlCommands() {
		return sqlCommands;
	}

	public List<SelectQuery> getSelectQueries() {
		return selectQueries;
	}


	@XmlAccessorType(XmlAccessType.FIELD)
	public static class TableMapping {

		@XmlAttribute
		private String name;
		@XmlAttribute
		private String fromFilePath;

		@XmlAttribute
		private boolean fromAzureActiveDirectory;
		@XmlAttribute
		private boolean fromLocalActiveDirectory;

		@XmlElement
		private AzureMapping azureMapping;

		@XmlElement
		private ActiveDirectoryMapping activeDirectoryMapping;

		public String getName() {
			return name;
		}

		public String getFromFilePath() {
			return fromFilePath;
		}

		public boolean isFromAzureActiveDirectory() {
			return fromAzureActiveDirectory;
		}

		public boolean isFromLocalActiveDirectory() {
			return fromLocalActiveDirectory;
		}

		public AzureMapping getAzureMapping() {
			return azureMapping;
		}

		public ActiveDirectoryMapping getActiveDirectoryMapping() {
			return activeDirectoryMapping;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SqlCommand {

		@XmlValue
		private String sqlCommand;

		public String getSqlCommand() {
			return sqlCommand;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class AzureMapping {

		@XmlElement
		private String memberQuery;
		@XmlElement
		private String groupQuery;
		@XmlElement
		private String userQuery;

		public String getMemberQuery() {
			return memberQuery;
		}

		public String getGroupQuery() {
			return groupQuery;
		}

		public String getUserQuery() {
			return userQuery;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ActiveDirectoryMapping {

		@XmlElement
		private String searchBase;

		@XmlElement
		private SearchOption groupSearchOption;

		@XmlElement
		private SearchOption userSearchOption;

		public String getSearchBase() {
			return searchBase;
		}

		public SearchOption getGroupSearchOption() {
			return groupSearchOption;
		}

		public SearchOption getUserSearchOption() {
			return userSearchOption;
		}
	}

	/**
	 * Each getter lower-cases the stored attribute on every call, so a filter of
	 * "(objectClass=User)" comes back as "(objectclass=user)". An attribute missing from the XML
	 * stays null, and its getter then throws NullPointerException.
	 */
	@XmlAccessorType(value = XmlAccessType.FIELD)
	public static class SearchOption {
		@XmlAttribute
		private String filter;
		@XmlAttribute
		private String attributes;
		@XmlAttribute
		private String primaryKey;

		public String getFilter() {
			return filter.toLowerCase();
		}

		public String getAttributes() {
			return attributes.toLowerCase();
		}

		public String getPrimaryKey() {
			return primaryKey.toLowerCase();
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SelectQuery {

		@XmlAttribute
		private String importInto;


		/**
		 * The query is the element body, while importInto is an attribute on the same element.
		 */
		@XmlValue
		private String selectQuery;

		/**
		 * Kinds of target a select query can load; each is* helper tests for exactly one constant.
		 */
		public enum ImportType {
			USERS,
			GROUPS,
			ROLES,
			RELATIONSHIPS;

			public boolean isUsersData() {
				return this == ImportType.USERS;
			}

			public boolean isGroupsData() {
				return this == ImportType.GROUPS;
			}

			public boolean isRolesData() {
				return this == ImportType.ROLES;
			}

			public boolean isRelationshipsData() {
				return this == ImportType.RELATIONSHIPS;
			}
		}

		/**
		 * Upper-cases the attribute before valueOf, so "users" and "Users" both give USERS. A
		 * value naming no constant makes valueOf throw IllegalArgumentException, and a missing
		 * attribute throws NullPointerException.
		 */
		public ImportType getImportInto() {
			return ImportType.valueOf(importInto.toUpperCase());
		}

		public String getSelectQuery() {
			return selectQuery;
		}
	}
}
