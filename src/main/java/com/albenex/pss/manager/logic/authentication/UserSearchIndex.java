/*
 * Answers name searches over a fixed user list by precomputing, for every prefix of every name
 * token, a ranked and capped array of user ids. create runs the build as a pipeline: users are
 * ordered by lowercased combined name, buildWorkingSet records one Candidate per user per prefix,
 * and buildPrefixIndex ranks and trims these into an unmodifiable map. search treats each query
 * token as a whole prefix key, intersects the stored id sets and orders the hits. Build and search
 * share tokenize and buildName, so both split and lowercase text the same way.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class UserSearchIndex {

    private static final Log LOG = Log.makeLog();

    private final Map<Long, UserNameAdto> usersById;
    /**
     * Maps a lowercased prefix to user ids, best match first; a user missing from a prefix's array
     * is never returned for that prefix.
     */
    private final Map<String, long[]> prefixIndex;

    public UserSearchIndex(
            Map<Long, UserNameAdto> usersById,
            Map<String, long[]> prefixIndex
    ) {
        this.usersById = usersById;
        this.prefixIndex = prefixIndex;
    }

    /**
     * Builds a user search index, which prioritises exact token matches, then shorter tokens
     */
    public static UserSearchIndex create(
            List<UserNameAdto> users,
            int maxIdsPerPrefix,
            String type
    ) {

        LOG.info("Building user (%s) search index for %s users", type, users.size());

        // Collectors.toMap throws IllegalStateException when two users share an id, so the whole
        // build fails on duplicate ids.
        Map<Long, UserNameAdto> usersById = users.stream()
                .collect(Collectors.toMap(u -> u.id, u -> u));

        List<UserNameAdto> sortedUsers = sortUsers(users);

        Map<String, List<Candidate>> working = buildWorkingSet(sortedUsers);

        Map<String, long[]> frozen = buildPrefixIndex(working, maxIdsPerPrefix);
        Map<String, long[]> prefixIndex = Collections.unmodifiableMap(frozen);

        LOG.info("Finished building user (%s) search index", type);
        LOG.info("  Prefix count : " + prefixIndex.size());

        return new UserSearchIndex(
                usersById,
                prefixIndex
        );
    }

    static List<UserNameAdto> sortUsers(List<UserNameAdto> users) {
        List<UserNameAdto> sorted = new ArrayList<>(users);
        sorted.sort(Comparator.comparing(u -> buildName(u).toLowerCase()));
        return sorted;
    }

    static Map<String, List<Candidate>> buildWorkingSet(
            List<UserNameAdto> sortedUsers
    ) {

        Map<String, List<Candidate>> working = new HashMap<>();

        for (UserNameAdto user : sortedUsers) {

            String searchable = buildName(user);

            String label = searchable.toLowerCase();

            Set<String> seenPrefixesForThisUser = new HashSet<>();

            for (String token : tokenize(searchable)) {

                // Every prefix from one character up to the whole token becomes a key, so "lee"
                // adds l, le and lee.
                for (int i = 1; i <= token.length(); i++) {

                    String prefix = token.substring(0, i);

                    String dedupeKey = prefix + "\0" + user.id;

                    // A prefix already produced by an earlier token of the same user is skipped,
                    // so the first token in name order sets exact and tokenLength: for "Anna
                    // (Ann)" the prefix ann is stored from anna as non-exact with length 4.
                    if (!seenPrefixesForThisUser.add(dedupeKey)) {
                        continue;
                    }

                    List<Candidate> candidates =
                            working.computeIfAbsent(prefix, k -> new ArrayList<>());

                    candidates.add(new Candidate(
                            user.id,
                            token.equals(prefix),
                            token.length(),
                            label
                    ));
                }
            }
        }

        return working;
    }

    static Map<String, long[]> buildPrefixIndex(
            Map<String, List<Candidate>> working,
            int maxIdsPerPrefix
    ) {

        Map<String, long[]> prefixIndex = new HashMap<>();

        // Ranks whole-token matches first, then shorter tokens, then lowercased combined name,
        // with the id as the final tie-break.
        Comparator<Candidate> candidateComparator =
                Comparator.comparing(Candidate::exact)
                        .reversed()
                        .thenComparingInt(Candidate::tokenLength)
                        .thenComparing(Candidate::label)
                        .thenComparingLong(Candidate::userId);

        for (Map.Entry<String, List<Candidate>> entry : working.entrySet()) {

            List<Candidate> candidates = entry.getValue();

            candidates.sort(candidateComparator);

            List<Long> ids = new ArrayList<>();

            Set<Long> seenUserIds = new HashSet<>();

            for (Candidate candidate : candidates) {

                if (!seenUserIds.add(candidate.userId())) {
                    continue;
                }

                ids.add(candidate.userId());

                // The check runs after the add, so a maxIdsPerPrefix of zero or less still keeps
                // one id per prefix.
                if (ids.size() >= maxIdsPerPrefix) {
                    break;
                }
            }

            long[] array = new long[ids.size()];

            for (int i = 0; i < ids.size(); i++) {
                array[i] = ids.get(i);
            }

            prefixIndex.put(entry.getKey(), array);
        }

        return prefixIndex;
    }

    /**
     * Searches users using token-prefix indexing.
     * Exact token matches are prioritised first.
     */
    public List<UserNameAdto> search(String query, int limit) {

        // Null, blank or punctuation-only queries give an empty result.
        if (query == null) {
            return List.of();
        }

        List<String> tokens = tokenize(query);

        if (tokens.isEmpty()) {
            return List.of();
        }

        Set<Long> result = null;

        for (String token : tokens) {

            // Each query token must match a key exactly, so a token longer than every name token,
            // or with no indexed prefix, ends the search with no results.
            long[] ids = prefixIndex.get(token);

            if (ids == null) {
                return List.of();
            }

            Set<Long> current = new HashSet<>();

            for (long id : ids) {
                current.add(id);
            }

            if (result == null) {
                result = current;
            } else {
                // retainAll keeps only users matching every token, so "ann lee" needs one token
                // starting with ann and one starting with lee, from either name field.
                result.retainAll(current);
            }

            if (result.isEmpty()) {
                return List.of();
            }
        }

        // Users with a token equal to a whole query token sort first, then by lowercased combined
        // name; Stream.limit throws IllegalArgumentException for a negative limit.
        return result.stream()
                .map(usersById::get)
                .sorted(
                        Comparator
                                .comparing((UserNameAdto u) -> hasExactTokenMatch(u, query)).reversed()
                                .thenComparing(u -> buildName(u).toLowerCase())
                )
                .limit(limit)
                .toList();
    }

    static List<String> tokenize(String text) {

        if (text == null) {
            return List.of();
        }

        List<String> tokens = new ArrayList<>();

        StringBuilder current = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {

            char c = Character.toLowerCase(text.charAt(i));

            // Lowercased letters, digits and underscores form tokens; any other character splits,
            // and runs of separators add no empty tokens: "Ann (Ann Lee)" gives ann, ann, lee.
            if (Character.isLetterOrDigit(c) || c == '_') {
                current.append(c);
            } else {

                if (!current.isEmpty()) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            }
        }

        if (!current.isEmpty()) {
            tokens.add(current.toString());
        }

        return tokens;
    }

    /**
     * Combines any searchable fields into one string.
     */
    static String buildName(UserNameAdto user) {
        // The parentheses and space are separators to tokenize, so only the tokens of both fields
        // count; a null field is concatenated as the text null and indexed as the token null.
        return user.name + " (" + user.displayName + ")";
    }

    static boolean hasExactTokenMatch(UserNameAdto user, String query) {

        // Tokens are compared whole, so the query an is not an exact match for a user whose token
        // is ann.
        Set<String> queryTokens = new HashSet<>(tokenize(query));

        String searchable = buildName(user);

        for (String token : tokenize(searchable)) {

            if (queryTokens.contains(token)) {
                return true;
            }
        }

        return false;
    }

    /**
     * One user's entry for one prefix, carrying the fields the ranking comparator sorts by; label
     * is the lowercased combined name.
     */
    private record Candidate(
            long userId,
            boolean exact,
            int tokenLength,
            String label
    ) {}
}
