/*
 * Reads groups from Microsoft Graph page by page, loads every member of each group, and adds one
 * row per membership to groupMembers. The ids of member users and member groups are batched into
 * directory getByIds requests, and the returned objects are flattened into JSON rows. All results
 * collect in one AzureActiveDirectoryResponse that is passed through the calls into its groups,
 * users and groupMembers lists. One Graph client, built in the constructor with a bearer-token
 * provider, is shared by every request. Ids are sent at most DIRECTORY_OBJECT_LIMIT at a time: a
 * batch is flushed as soon as it fills, and whatever is left is sent afterwards.
 */
package com.albenex.pss.user.importer.tool.readers.azure;

import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping;
import com.albenex.pss.user.importer.tool.readers.azure.auth.AuthenticationProvider;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.azure.RequestManager;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.extensions.IDirectoryObjectGetByIdsCollectionPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectGetByIdsCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that fetches Azure AD user and group data via Microsoft Graph APIs
 */
public class AzureActiveDirectoryReader {
    private static final Log LOG = Log.makeLog();

    private static final String ODATA_USER_TYPE = "#microsoft.graph.user";
    private static final String ODATA_GROUP_TYPE = "#microsoft.graph.group";
    /**
     * Largest number of ids put in one getByIds request. Batches are flushed exactly when their
     * size reaches this value.
     */
    private static final int DIRECTORY_OBJECT_LIMIT = 1000;

    private final DataValidator dataValidator;
    private final IGraphServiceClient graphClient;

    public AzureActiveDirectoryReader(State userImportState) {
        dataValidator = new DataValidator(userImportState);

        // Authentication happens here, once, when the reader is built. The provider then adds that
        // token to every request the client sends.
        IAuthenticationProvider authProvider = AuthenticationProvider.from(userImportState.getConfiguration());

        graphClient = GraphServiceClient
                .builder()
                .authenticationProvider(authProvider)
                .buildClient();
    }

    /**
     * Looks up the ids with one POST getByIds call and follows next-page links until none remain.
     * It returns one JSON row per object, or several rows when the object has array properties.
     * Null or empty ids return an empty list without making any request. The queries are turned
     * into query options for the first page only; later pages come from the next-page builder with
     * no options.
     */
    private List<JsonObject> processDirectoryRequest(List<String> ids, String queries) {
        if (CollectionUtil.isListNullOrEmpty(ids)) {
            return new ArrayList<>();
        }

        LOG.info("Retrieving users or groups information...");

        IDirectoryObjectGetByIdsCollectionRequestBuilder requestBuilder = graphClient.directoryObjects()
                .getByIds(ids, null);

        IDirectoryObjectGetByIdsCollectionPage response = requestBuilder
                .buildRequest(RequestManager.buildQueryOptions(queries))
                .post();

        List<DirectoryObject> currentPage = response.getCurrentPage();
        List<JsonObject> usersOrGroups = new ArrayList<>();

        // requestBuilder is non-null on entry, so the first page is always processed. The loop
        // ends after the page whose response has no next-page link.
        while (requestBuilder != null) {
            for (DirectoryObject azureUserOrGroup : currentPage) {
                JsonObject joAzureUserOrGroup = azureUserOrGroup.getRawObject();

                dataValidator.checkIfAzureObjectHasId(joAzureUserOrGroup);

                JsonObject mappedAzureUserOrGroup = new JsonObject();
                // Flattens the raw object into a new object using an empty key prefix, leaving the
                // raw Graph object as it was read.
                dataValidator.expandJsonObject(joAzureUserOrGroup, "", mappedAzureUserOrGroup);

                List<JsonObject> mappedArrayValues = new ArrayList<>();
                joAzureUserOrGroup.entrySet().forEach(entry -> {
                    if (entry.getValue() != null && entry.getValue().isJsonArray()) {
                        // Each array property is passed with its key plus an underscore as the
                        // prefix, together with the flat object, and the returned rows are
                        // collected. For example, a key of proxyAddresses gives the prefix
                        // proxyAddresses_.
                        mappedArrayValues.addAll(dataValidator.processJsonArray(entry.getValue().getAsJsonArray(), entry.getKey() + "_", mappedAzureUserOrGroup));
                    }
                });

                // An object with no array rows is stored as its flat row. Otherwise only the
                // array-derived rows are stored, not the flat row itself.
                if (mappedArrayValues.isEmpty()) {
                    usersOrGroups.add(mappedAzureUserOrGroup);
                } else {
                    usersOrGroups.addAll(mappedArrayValues);
                }
            }

            requestBuilder = response.getNextPage();

            if (requestBuilder != null) {
                response = requestBuilder.buildRequest().post();
                currentPage = response.getCurrentPage();
            }
        }

        return usersOrGroups;
    }

    /**
     * Fetches all Azure groups, their members and the member users and groups details
     *
     * @param fetchQueries The query parameters used for the member, group and user requests
     * @return The fetched Azure users and groups data
     */
    public AzureActiveDirectoryResponse fetchUsersAndGroups(DatabaseMapping.AzureMapping fetchQueries) {
        LOG.info("Retrieving groups and members...");

        AzureActiveDirectoryResponse azureResponse = new AzureActiveDirectoryResponse();
        // A null mapping is replaced by a default one, so the query getters below always have an
        // object to call.
        fetchQueries = fetchQueries == null ? new DatabaseMapping.AzureMapping() : fetchQueries;

        IGroupCollectionRequestBuilder requestBuilder = graphClient.groups();

        // The group listing is built with the member query options, while getByIds for groups uses
        // the group query.
        IGroupCollectionPage response = requestBuilder
                .buildRequest(RequestManager.buildQueryOptions(fetchQueries.getMemberQuery()))
                .get();

        List<Group> currentPage = response.getCurrentPage();

        while (requestBuilder != null) {
            List<String> groupsIds = new ArrayList<>();

            for (Group azureGroup : currentPage) {
                JsonObject joAzureGroup = azureGroup.getRawObject();

                dataValidator.checkIfAzureObjectHasId(joAzureGroup);

                // checkIfAzureObjectHasId runs just before this read of id.
                String idGroup = joAzureGroup.get("id").getAsString();

                groupsIds.add(idGroup);
                // All pages of members are loaded before processGroupMembers reads them from this
                // array.
                joAzureGroup.add("members", getGroupMembers(idGroup));

                // This group's member users and groups are fetched and added to the response
                // before the next group is read. A group that is also a member of another group is
                // therefore added to groups both here and through the top-level batch.
                processGroupMembers(joAzureGroup, fetchQueries.getGroupQuery(), fetchQueries.getUserQuery(), azureResponse);

                // When a page holds 1000 groups, the batch is sent on the thousandth id and a new
                // list is started.
                if (groupsIds.size() == DIRECTORY_OBJECT_LIMIT) {
                    azureResponse.groups.addAll(processDirectoryRequest(groupsIds, fetchQueries.getGroupQuery()));
                    groupsIds = new ArrayList<>();
                }
            }

            // The list is reset whenever it reaches the limit, so its size is always below the
            // limit here and the rest of the page is always sent. An empty list returns at once
            // with no request. For example, 1500 groups on one page are sent as 1000 at the flush
            // and 500 here.
            if (groupsIds.size() < DIRECTORY_OBJECT_LIMIT) {
                azureResponse.groups.addAll(processDirectoryRequest(groupsIds, fetchQueries.getGroupQuery()));
            }

            requestBuilder = response.getNextPage();

            if (requestBuilder != null) {
                response = requestBuilder.buildRequest().get();
                currentPage = response.getCurrentPage();
            }
        }

        return azureResponse;
    }

    /**
     * For each member, adds a row with member_odata.type, member_id and group_id to groupMembers,
     * then batches user ids and group ids separately for getByIds. Members whose type is neither
     * user nor group still get a row but are not looked up.
     */
    private void processGroupMembers(JsonObject joAzureGroup, String groupQueryParam, String userQueryParam, AzureActiveDirectoryResponse azureResponse) {
        List<String> userMembersIds = new ArrayList<>();
        List<String> groupMembersIds = new ArrayList<>();
        String groupId = joAzureGroup.get("id").getAsString();

        JsonArray members = joAzureGroup.get("members").getAsJsonArray();
        for (JsonElement jsonElement : members) {
            JsonObject memberObject = jsonElement.getAsJsonObject();
            // @odata.type is compared against the user and group type strings ignoring case.
            String oDataType = memberObject.get("@odata.type").getAsString();
            String memberId = memberObject.get("id").getAsString();

            JsonObject mappedMember = new JsonObject();
            mappedMember.addProperty("member" + "_" + "odata.type", oDataType);
            mappedMember.addProperty("member" + "_" + "id", memberId);
            mappedMember.addProperty("group" + "_" + "id", groupId);

            azureResponse.groupMembers.add(mappedMember);

            if (ODATA_USER_TYPE.equalsIgnoreCase(oDataType)) {
                userMembersIds.add(memberId);

                // Example: 2500 user members are flushed at 1000 and at 2000, and the last 500 are
                // sent after the loop.
                if (userMembersIds.size() == DIRECTORY_OBJECT_LIMIT) {
                    azureResponse.users.addAll(processDirectoryRequest(userMembersIds, userQueryParam));
                    userMembersIds = new ArrayList<>();
                }
            } else if (ODATA_GROUP_TYPE.equalsIgnoreCase(oDataType)) {
                groupMembersIds.add(memberId);

                if (groupMembersIds.size() == DIRECTORY_OBJECT_LIMIT) {
                    azureResponse.groups.addAll(processDirectoryRequest(groupMembersIds, groupQueryParam));
                    groupMembersIds = new ArrayList<>();
                }
            }
        }

        // Both lists are below the limit here because each is reset on reaching it. Empty lists
        // make no request.
        if (userMembersIds.size() < DIRECTORY_OBJECT_LIMIT) {
            azureResponse.users.addAll(processDirectoryRequest(userMembersIds, userQueryParam));
        }

        if (groupMembersIds.size() < DIRECTORY_OBJECT_LIMIT) {
            azureResponse.groups.addAll(processDirectoryRequest(groupMembersIds, groupQueryParam));
        }
    }

    /**
     * Lists the members of one group with select("id"), following next-page links, and returns
     * each member's raw JSON object in the order received.
     */
    private JsonArray getGroupMembers(String idGroup) {
        IDirectoryObjectCollectionWithReferencesRequestBuilder requestBuilder = graphClient.
                groups(idGroup)
                .members();

        IDirectoryObjectCollectionWithReferencesPage response = requestBuilder.buildRequest().select("id").get();
        List<DirectoryObject> currentPage = response.getCurrentPage();
        JsonArray members = new JsonArray();

        while (requestBuilder != null) {
            for (DirectoryObject directoryMembers : currentPage) {
                members.add(directoryMembers.getRawObject());
            }

            requestBuilder = response.getNextPage();

            if (requestBuilder != null) {
                response = requestBuilder.buildRequest().get();
                currentPage = response.getCurrentPage();
            }
        }

        return members;
    }
}
