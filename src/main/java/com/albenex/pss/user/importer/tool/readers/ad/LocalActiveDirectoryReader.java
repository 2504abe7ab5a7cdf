/*
 * Reads users, groups and group membership from an LDAP directory through JNDI and collects them
 * as Gson objects in an AzureActiveDirectoryResponse (users, groups, and groupMembers links of
 * member_id to group_id). fetchUsersAndGroups runs the group search and then follows membership in
 * one of two ways. When the group attributes name member, processGroupMembers reads the member
 * values range by range and fetchMembers looks each one up by primary key. Otherwise
 * fetchMembersOf searches for objects whose memberOf matches the group. Nested groups recurse, and
 * a check against groups already collected stops a group from being expanded twice. The directory
 * context opens in the constructor and closes when fetchUsersAndGroups ends, so each instance
 * serves a single fetch.
 */
package com.albenex.pss.user.importer.tool.readers.ad;

import com.albenex.pss.user.importer.tool.errors.UserImportException;
import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping.ActiveDirectoryMapping;
import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping.SearchOption;
import com.albenex.pss.user.importer.tool.readers.azure.AzureActiveDirectoryResponse;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import static com.albenex.pss.user.importer.tool.readers.ad.AuthenticationProvider.authenticate;
import static com.google.common.collect.ObjectArrays.concat;
import static java.util.Arrays.asList;
import static org.apache.commons.collections4.IteratorUtils.toArray;
import static org.apache.commons.collections4.list.UnmodifiableList.unmodifiableList;

public class LocalActiveDirectoryReader {

    /**
     * Classification derived from the joined objectClass string; getType returns null when neither
     * kind matches.
     */
    private enum ObjectType {
        USER, GROUP
    }

    private static final Log LOG = Log.makeLog();

    /**
     * Number of member values asked for per ranged request, so each range spans start to
     * start+1499.
     */
    private static final int GROUP_MEMBER_LIMIT = 1500;

    private static final String OBJECT_CLASS_ATTRIBUTE = "objectClass";

    /**
     * Used whenever the configured filter is empty, so an unset filter matches every entry.
     */
    private static final String DEFAULT_FILTER = "(objectClass=*)";

    /**
     * Matched as substrings of the comma-joined objectClass value, not as whole class names.
     */
    private static final List<String> POSSIBLE_GROUP_OBJECT_CLASS =
            unmodifiableList(asList("group", "groupOfNames", "groupType", "members"));

    /**
     * Checked before the group list, so an entry whose classes match both is treated as a user.
     */
    private static final List<String> POSSIBLE_USER_OBJECT_CLASS =
            unmodifiableList(asList("person", "user", "inetOrgPerson", "organizationalPerson"));

    private final DataValidator dataValidator;

    /**
     * Opened by the constructor and closed in fetchUsersAndGroups' finally block; the reader
     * cannot be used after that call.
     */
    private final DirContext ldapContext;

    /**
     * Authenticates at once, so constructing the reader already needs a reachable directory and
     * valid configuration.
     */
    public LocalActiveDirectoryReader(State userImportState) throws NamingException {
        dataValidator = new DataValidator(userImportState);
        ldapContext = authenticate(userImportState.getConfiguration());
    }

    /**
     * Returns every group matched by the group search, with the users, nested groups and
     * membership links reachable from them; throws NamingException if either search option is
     * missing.
     */
    public AzureActiveDirectoryResponse fetchUsersAndGroups(ActiveDirectoryMapping fetchQueries) throws NamingException, UserImportException {
        try {
        if(fetchQueries.getGroupSearchOption() == null || fetchQueries.getUserSearchOption() == null) {
            throw new NamingException("Search options are mandatory");
        }

        SearchOption groupSearchOption = fetchQueries.getGroupSearchOption();
        // Both lists get objectClass appended by parseSelectAttributes, and a plain "member"
        // becomes "member;range=0-1499".
        String[] groupSelectAttributes = parseSelectAttributes(groupSearchOption);
        String[] memberSelectAttributes = parseSelectAttributes(fetchQueries.getUserSearchOption());
        // Attributes only one side asked for; they are stripped from members of the other kind
        // unless "*" was requested.
        String[] onlyGroupAttr = getAttributesDiff(groupSelectAttributes, memberSelectAttributes);
        String[] onlyUserAttr = getAttributesDiff(memberSelectAttributes, groupSelectAttributes);
        // The union may name an attribute twice, for example objectClass from both sides.
        String[] allSelectAttributes = concat(groupSelectAttributes, memberSelectAttributes, String.class);

        // A substring test on the raw attribute string, so any listed name containing "member"
        // switches to range-based member reading.
        boolean searchByMember = groupSearchOption.getAttributes().contains("member");
        boolean fetchAllAttributes = groupSearchOption.getAttributes().contains("*");

        AzureActiveDirectoryResponse activeDirectoryResponse = new AzureActiveDirectoryResponse();

        NamingEnumeration<javax.naming.directory.SearchResult> response = ldapContext.search(fetchQueries.getSearchBase(), generateSearchFilter(groupSearchOption.getFilter()), buildSearchControl(groupSelectAttributes));

        LOG.info("Retrieving information from '" + fetchQueries.getSearchBase() + "'...");

        while(response.hasMoreElements()) {
            javax.naming.directory.SearchResult searchResult =
                    response.next();

            Attributes resultAttributes = searchResult.getAttributes();
            String[] allAttributes =
                    toArray(resultAttributes.getIDs().asIterator(), String.class);
            // Validation against the group primary key happens before any properties are copied.
            dataValidator.checkIfAttributesHaveId(resultAttributes, allAttributes, groupSearchOption.getPrimaryKey());
            JsonObject userOrGroup = new JsonObject();
            // With "*", every attribute the server returned is copied instead of only the
            // configured ones.
            String[] attributesId = fetchAllAttributes ? allAttributes : groupSelectAttributes;

            for(String attribute : attributesId) {
                // Member attributes are not copied into the group object; they are expanded into
                // links and member records instead.
                if(searchByMember && attribute.contains("member")) {
                    processGroupMembers(activeDirectoryResponse, fetchQueries, allSelectAttributes, resultAttributes, groupSearchOption.getPrimaryKey(), onlyGroupAttr,
                                        onlyUserAttr, 0);
                } else {
                    Attribute resultAttribute = resultAttributes.get(attribute);
                    if(resultAttribute == null || resultAttribute.size() == 0) {
                        continue;
                    }
                    processAttributeValue(userOrGroup, attribute, resultAttribute);
                }
            }

            // Without member reading, members are found through memberOf filters built from the
            // group's copied values.
            if(!searchByMember) {
                fetchMembersOf(activeDirectoryResponse, fetchQueries, allSelectAttributes, userOrGroup, onlyGroupAttr, onlyUserAttr);
            }

            // Anything not classed as USER, including an undetermined type, is stored as a group.
            ObjectType type = getType(userOrGroup);
            if(type == ObjectType.USER) {
                activeDirectoryResponse.users.add(userOrGroup);
            } else {
                activeDirectoryResponse.groups.add(userOrGroup);
            }
        }
        return activeDirectoryResponse;
        } finally {
            // Closing here, even on failure, ends the context's life with this call.
            ldapContext.close();
        }
    }

    /**
     * Reads one range of a group's members starting at range, records a link per member, fetches
     * the member entries, then requests the next range until the server marks the last one.
     */
    private void processGroupMembers(AzureActiveDirectoryResponse activeDirectoryResponse, ActiveDirectoryMapping fetchQueries, String[] selectAttributes,
                                     Attributes resultAttributes, String groupIdentifier, String[] onlyGroupAttr, String[] onlyUserAttr, int range)
            throws NamingException {
        // Stays true only while the server returns the exact range asked for; then another request
        // follows.
        boolean hasRange = true;
        Attribute membersAttribute = resultAttributes.get(generateMemberStringAttribute(range));

        if(membersAttribute == null || membersAttribute.size() == 0) {
            // For range 1500 the server may answer "member;range=1500-*" instead of
            // "member;range=1500-2999", which marks the final chunk; the plain name covers an
            // unranged reply.
            hasRange = false;
            //The range holding the last member comes back named "member;range=<start>-*"
            Attribute lastRange = resultAttributes.get("member;range=" + range + "-*");
            membersAttribute = lastRange != null ? lastRange : resultAttributes.get("member");
            if(membersAttribute == null || membersAttribute.size() == 0) {
                return;
            }
        }

        int membersCount = 0;
        StringBuilder usersIdentifiers = new StringBuilder();
        NamingEnumeration<?> membersResult = membersAttribute.getAll();
        while(membersResult.hasMoreElements()) {
            JsonObject mappedMember = new JsonObject();
            // Member values are DNs; only the leftmost RDN value is kept, for example
            // CN=member1,OU=people gives member1.
            String parsedMemberName = getAttributeValue("" + membersResult.next());
            mappedMember.addProperty("member_id", parsedMemberName);
            // The group id is the first value of the group's primary key attribute.
            mappedMember.addProperty("group_id", "" + resultAttributes.get(groupIdentifier).get());

            activeDirectoryResponse.groupMembers.add(mappedMember);

            // Each member adds two clauses, one per primary key, because a member may be a user or
            // a nested group.
            String escapedMemberName = escapeFilterValue(parsedMemberName);
            usersIdentifiers.append("(").append(fetchQueries.getUserSearchOption().getPrimaryKey()).append("=").append(escapedMemberName).append(")");
            usersIdentifiers.append("(").append(fetchQueries.getGroupSearchOption().getPrimaryKey()).append("=").append(escapedMemberName).append(")");
            membersCount++;
        }

        // One search per range, filtered by the OR of all clauses gathered above.
        fetchMembers(activeDirectoryResponse, fetchQueries, buildSearchControl(selectAttributes), selectAttributes, usersIdentifiers.toString(), onlyGroupAttr,
                     onlyUserAttr);

        if(hasRange) {
            //The next range is only sent when asked for, so the group is read again
            SearchControls nextRange = buildSearchControl(new String[] {groupIdentifier, generateMemberStringAttribute(range + membersCount)});
            // The group id goes in as a filter argument, which JNDI encodes; only the first match
            // is read. Next start is range plus members read, for example 0 + 1500 = 1500.
            Attributes nextAttributes = ldapContext.search(fetchQueries.getSearchBase(), "(" + groupIdentifier + "={0})",
                                                           new Object[] {resultAttributes.get(groupIdentifier).get()}, nextRange).next().getAttributes();
            processGroupMembers(activeDirectoryResponse, fetchQueries, selectAttributes, nextAttributes, groupIdentifier, onlyGroupAttr, onlyUserAttr,
                                range + membersCount);
        }
    }

    /**
     * Runs one search for the members named in membersIdentifiers, limited by the user filter, and
     * sorts each hit into users or groups, expanding newly seen groups through
     * processGroupMembers.
     */
    private void fetchMembers(AzureActiveDirectoryResponse activeDirectoryResponse, ActiveDirectoryMapping fetchQueries, SearchControls searchCtls,
                              String[] selectAttributes, String membersIdentifiers, String[] onlyGroupAttr, String[] onlyUserAttr)
            throws NamingException {
        // For member1 with primary keys cn and sAMAccountName, membersIdentifiers is
        // "(cn=member1)(sAMAccountName=member1)" and this wraps it as
        // "(|(cn=member1)(sAMAccountName=member1))".
        String userIdentifier = "(|" + membersIdentifiers + ")";
        String filter = "(&" + generateSearchFilter(fetchQueries.getUserSearchOption().getFilter()) + userIdentifier + ")";

        NamingEnumeration<SearchResult> response = ldapContext.search(fetchQueries.getSearchBase(), filter, searchCtls);
        // Either side asking for "*" makes member entries keep all returned attributes and skip
        // the pruning below.
        boolean fetchAllAttributes = fetchQueries.getUserSearchOption().getAttributes().contains("*")
                                     || fetchQueries.getGroupSearchOption().getAttributes().contains("*");
        while(response.hasMoreElements()) {
            JsonObject member = new JsonObject();
            javax.naming.directory.SearchResult searchResult = response.next();
            Attributes resultAttributes = searchResult.getAttributes();
            String[] allAttributes =
                    toArray(resultAttributes.getIDs().asIterator(), String.class);
            // Checked against the user primary key even for entries that turn out to be groups.
            dataValidator.checkIfAttributesHaveId(resultAttributes, allAttributes, fetchQueries.getUserSearchOption().getPrimaryKey());
            String[] attributesId = fetchAllAttributes ? allAttributes : selectAttributes;

            for(String attribute : attributesId) {
                Attribute resultAttribute = resultAttributes.get(attribute);
                if(resultAttribute == null || resultAttribute.size() == 0) {
                    continue;
                }
                processAttributeValue(member, attribute, resultAttribute);
            }

            // Entries of undetermined type are dropped here, neither stored nor expanded.
            ObjectType type = getType(member);
            if(type == ObjectType.USER) {
                if(!fetchAllAttributes) {
                    removeProperties(onlyGroupAttr, member);
                }
                activeDirectoryResponse.users.add(member);
            } else if(type == ObjectType.GROUP) {
                if(!fetchAllAttributes) {
                    removeProperties(onlyUserAttr, member);
                }
                // JsonObject equality compares content, so a group already collected with the same
                // properties is not expanded again, which ends membership loops.
                if(!activeDirectoryResponse.groups.contains(member)) {
                    activeDirectoryResponse.groups.add(member);
                    processGroupMembers(activeDirectoryResponse, fetchQueries, selectAttributes, resultAttributes,
                                        fetchQueries.getGroupSearchOption().getPrimaryKey(), onlyGroupAttr, onlyUserAttr, 0);
                } else {
                    LOG.warn("Detected circular group membership. '%s'", member.get(fetchQueries.getGroupSearchOption().getPrimaryKey()).getAsString());
                }
            }
        }
    }

    /**
     * Finds the entries whose memberOf matches a value of the given group object, records a link
     * for each, stores them, and recurses into nested groups not seen before.
     */
    private void fetchMembersOf(AzureActiveDirectoryResponse activeDirectoryResponse, ActiveDirectoryMapping fetchQueries, String[] selectAttributes,
                                JsonObject group, String[] onlyGroupAttr, String[] onlyUserAttr) throws NamingException {
        // Combines the user filter with memberOf clauses built from the group's property values.
        String filter = "(&" + generateSearchFilter(fetchQueries.getUserSearchOption().getFilter()) + generateMemberOfFilter(group) + ")";
        NamingEnumeration<javax.naming.directory.SearchResult> response =
                ldapContext.search(fetchQueries.getSearchBase(), filter, buildSearchControl(selectAttributes));

        // Throws if the group object lacks its primary key property, since get returns null.
        String groupIdentifier = group.get(fetchQueries.getGroupSearchOption().getPrimaryKey()).getAsString();
        boolean fetchAllAttributes = fetchQueries.getUserSearchOption().getAttributes().contains("*")
                                     || fetchQueries.getGroupSearchOption().getAttributes().contains("*");
        LOG.trace("Searching members of '%s' using '%s' as filter", groupIdentifier, filter);

        // An empty result is logged and ends this branch without adding anything.
        if(!response.hasMoreElements()) {
            LOG.info("Members of '%s' could not be found using '%s' as search filter", groupIdentifier, filter);
            return;
        }

        while(response.hasMoreElements()) {
            javax.naming.directory.SearchResult searchResult = response.next();
            Attributes resultAttributes = searchResult.getAttributes();
            String[] attributesId = fetchAllAttributes ?
                                    toArray(resultAttributes.getIDs().asIterator(), String.class) :
                                    selectAttributes;
            dataValidator.checkIfAttributesHaveId(resultAttributes, attributesId, fetchQueries.getUserSearchOption().getPrimaryKey());

            JsonObject member = new JsonObject();
            for(String attribute : attributesId) {
                Attribute resultAttribute = resultAttributes.get(attribute);
                if(resultAttribute == null || resultAttribute.size() == 0) {
                    continue;
                }
                processAttributeValue(member, attribute, resultAttribute);
            }
            ObjectType type = getType(member);

            JsonObject mappedMember = new JsonObject();
            // The member id is read with the group primary key for any type other than USER,
            // including undetermined ones.
            String memberIdentifier = type == ObjectType.USER ?
                                      fetchQueries.getUserSearchOption().getPrimaryKey() :
                                      fetchQueries.getGroupSearchOption().getPrimaryKey();
            mappedMember.addProperty("member_id", member.get(memberIdentifier).getAsString());
            mappedMember.addProperty("group_id", "" + groupIdentifier);

            activeDirectoryResponse.groupMembers.add(mappedMember);

            if(type == ObjectType.USER) {
                if(!fetchAllAttributes) {
                    removeProperties(onlyGroupAttr, member);
                }
                activeDirectoryResponse.users.add(member);
            } else if(type == ObjectType.GROUP) {
                if(!fetchAllAttributes) {
                    removeProperties(onlyUserAttr, member);
                }

                // Content equality against collected groups stops repeat visits, so a membership
                // cycle ends with a warning instead of endless recursion.
                if(!activeDirectoryResponse.groups.contains(member)) {
                    activeDirectoryResponse.groups.add(member);
                    fetchMembersOf(activeDirectoryResponse, fetchQueries, selectAttributes, member, onlyGroupAttr, onlyUserAttr);
                } else {
                    LOG.warn("Detected circular group membership. '%s'", member.get(memberIdentifier).getAsString());
                }
            }
        }
    }

    /**
     * Classifies by substring match on the objectClass property, for example
     * "top,person,organizationalPerson,user," gives USER and "top,group," gives GROUP.
     */
    private ObjectType getType(JsonObject adObject) {
        // The property exists whenever objectClass was returned, since parseSelectAttributes
        // always requests it.
        String memberType = adObject.get(OBJECT_CLASS_ATTRIBUTE).getAsString();
        if(POSSIBLE_USER_OBJECT_CLASS.stream().anyMatch(memberType::contains)) {
            return ObjectType.USER;
        }

        if(POSSIBLE_GROUP_OBJECT_CLASS.stream().anyMatch(memberType::contains)) {
            return ObjectType.GROUP;
        }

        LOG.info("Type of '" + adObject + "' could not be determined");
        return null;
    }

    private SearchControls buildSearchControl(String[] selectAttributes) {
        SearchControls searchCtls = new SearchControls();
        // Subtree scope searches the whole tree under the search base, not just its direct
        // children.
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtls.setReturningAttributes(selectAttributes);
        return searchCtls;
    }

    /**
     * Splits the comma-separated attribute list, appends objectClass and replaces the first plain
     * member entry with the first ranged name; an empty list is rejected.
     */
    private String[] parseSelectAttributes(SearchOption searchOption) throws UserImportException {
        if(StringsUtil.isEmpty(searchOption.getAttributes())) {
            throw new UserImportException("Select attributes cannot be empty");
        }
        // For "cn,member" this gives "cn,member,objectClass", split into three names.
        String selectAttributes = searchOption.getAttributes() + "," + OBJECT_CLASS_ATTRIBUTE;
        String[] attributes = selectAttributes.split(",");

        //Checks whether if the member attribute is left without specifying its match rule. If not generate the string litteral
        for(int i = 0; i < attributes.length; i++) {
            attributes[i] = attributes[i].trim();
            if(attributes[i].equalsIgnoreCase("member")) {
                attributes[i] = generateMemberStringAttribute(0);
                break;
            }
        }

        return attributes;
    }

    /**
     * Copies one attribute into the JSON object: single values under the lower-cased name, several
     * values as name_0, name_1 and so on, and objectClass as one comma-joined string.
     */
    private void processAttributeValue(JsonObject userOrGroup, String attribute, Attribute resultAttribute) throws NamingException {
        int attributeValueCount = 0;
        NamingEnumeration<?> attributeValues = resultAttribute.getAll();
        boolean hasMultipleValues = resultAttribute.size() > 1;
        boolean isObjectClassAttribute = OBJECT_CLASS_ATTRIBUTE.equals(attribute);
        StringBuilder objectClassValues = new StringBuilder();
        String propertyName = attribute;

        while(attributeValues.hasMoreElements()) {

            String attrValue = "" + attributeValues.next();

            if(!isObjectClassAttribute) {
                if(hasMultipleValues) {
                    // For proxyAddresses with two values this yields proxyaddresses_0 and
                    // proxyaddresses_1.
                    propertyName = attribute + "_" + attributeValueCount++;
                }

                userOrGroup.addProperty(propertyName.toLowerCase(), attrValue);
            } else {
                // Values keep a trailing comma, so ["top","user"] becomes "top,user,".
                objectClassValues.append(attrValue).append(",");
            }
        }

        if(isObjectClassAttribute) {
            // objectClass keeps its original case, matching the key getType reads.
            userOrGroup.addProperty(propertyName, objectClassValues.toString());
        }
    }

    //Since members are described as DN, a utility is needed to save only the value.
    //Example: CN=member1, OU=people, DC=example gives member1 as a result
    private String getAttributeValue(String attribute) throws InvalidNameException {
        if(StringsUtil.isEmpty(attribute)) {
            return "";
        }
        // LdapName indexes RDNs right to left, so size()-1 is the leftmost one; a malformed DN
        // throws InvalidNameException, and values without "=" pass through unchanged.
        if(attribute.contains("=")) {
            LdapName name = new LdapName(attribute);
            return "" + name.getRdn(name.size() - 1).getValue();
        }

        return attribute;
    }

    private String generateMemberStringAttribute(int index) {
        // Index 0 gives "member;range=0-1499" and index 1500 gives "member;range=1500-2999".
        return "member;range=" + index + "-" + (index + GROUP_MEMBER_LIMIT - 1);
    }

    /**
     * Non-empty filters go inside "(|(" and "))", so "objectClass=user" becomes
     * "(|(objectClass=user))"; if all are empty the default filter is returned.
     */
    private String generateSearchFilter(String... searchFilters) {
        if(searchFilters.length == 0) {
            return DEFAULT_FILTER;
        }

        boolean hasFilters = false;
        StringBuilder filterBuilder = new StringBuilder();

        filterBuilder.append("(|(");
        for(String searchFilter : searchFilters) {
            if(!StringsUtil.isEmpty(searchFilter)) {
                filterBuilder.append(searchFilter);
                hasFilters = true;
            }
        }
        filterBuilder.append("))");

        return hasFilters ? filterBuilder.toString() : DEFAULT_FILTER;
    }

    /**
     * Every property value becomes a clause, so {cn: "Sales", objectClass: "top,group,"} gives
     * "(|(memberOf=Sales)(memberOf=top,group,))".
     */
    private String generateMemberOfFilter(JsonObject group) {
        StringBuilder memberOf = new StringBuilder("(|");
        group.entrySet().forEach(entry -> {
            memberOf.append("(" + "memberOf=").append(escapeFilterValue(entry.getValue().getAsString())).append(")");
        });

        memberOf.append(")");

        return memberOf.toString();
    }

    //Escapes the characters that have a special meaning inside an LDAP search filter value (RFC 4515)
    private String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder();
        // Each special character becomes a backslash and two hex digits, so "R&D (EU)" becomes
        // "R&D \28EU\29".
        for(char character : value.toCharArray()) {
            switch(character) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(character);
            }
        }
        return escaped.toString();
    }

    /**
     * Names are removed exactly as given; properties stored under other keys are left in place.
     */
    private void removeProperties(String[] properties, JsonObject jsonObject) {
        for(String property : properties) {
            jsonObject.remove(property);
        }
    }

    /**
     * Set difference of the two lists, so duplicates collapse and the result order is not fixed;
     * for [cn, mail, objectClass] minus [cn, objectClass] the result is [mail].
     */
    private String[] getAttributesDiff(String[] attr1, String[] attr2) {
        Set<String> parsedAttr1 = Sets.newHashSet(attr1);
        Set<String> parsedAttr2 = Sets.newHashSet(attr2);

        parsedAttr1.removeAll(parsedAttr2);

        return parsedAttr1.toArray(String[]::new);
    }
}
