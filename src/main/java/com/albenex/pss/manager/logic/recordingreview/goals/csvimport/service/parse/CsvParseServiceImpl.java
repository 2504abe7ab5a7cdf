/*
 * Checks the layout of a CSV that holds a [GOALS] section followed by a [GROUPS] section, and
 * splits it into two CSV strings, each starting with its own column header. Each string is bound
 * to row beans and passed, with the rows already stored, to an accumulator. Goals are always
 * handled first, because the group step needs the goal accumulator's processed names, its row
 * count for line numbering, and the accumulator itself. Layout and binding problems surface as
 * CsvParseException carrying a message key.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.parse;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error.CsvParseException;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.CsvImportRow;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.CsvParseResult;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GoalAccumulator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GoalRow;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupAccumulator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupRow;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.validate.GoalCsvValidator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.validate.GroupCsvValidator;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserAndGroupRepository;
import com.albenex.pss.manager.repositories.ReviewGoalRepository;
import com.albenex.pss.manager.repositories.ReviewGroupRepository;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class CsvParseServiceImpl implements CsvParseService {

	private final EntityRepositoryFactory entityRepositoryFactory;

	// Expected CSV structure
	public static final String GOAL_SECTION_HEADER = "[GOALS]";
	/**
	 * Section markers are matched case-insensitively after trimming, so "  [groups] " is accepted.
	 */
	public static final String GROUP_SECTION_HEADER = "[GROUPS]";
	/**
	 * Column headers must match these arrays exactly, with the same case and order and no extra
	 * columns, because they are compared with Arrays.equals after OpenCSV splits the line.
	 */
	protected static final String[] GOAL_COLUMN_HEADERS = { "Name", "Target" };
	protected static final String[] GROUP_COLUMN_HEADERS = { "Name", "Goal" };
	
	 // accounts for the 1-based index and the header row
    private static final int ROW_HEADER_OFFSET = 2;

	public CsvParseServiceImpl(EntityRepositoryFactory entityRepositoryFactory) {
		this.entityRepositoryFactory = entityRepositoryFactory;
	}

	@Override
	public CsvParseResult parse(BufferedReader csvReader, UiBundle.Accessor clientBundle) {

		// Splitting runs before any repository is opened, so a bad layout fails without touching
		// storage.
		GoalGroupCsvStrings splitCsv = splitCsv(csvReader);
		CsvParseResult result = new CsvParseResult();

		// may be better to extract the operations per section into its own class per
		// operation (parse, update entity, add groups)
		try (var sharedContextFactory = entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
				var goalRepo = sharedContextFactory.create(ReviewGoalRepository.class);
				var groupRepo = sharedContextFactory.create(ReviewGroupRepository.class);
				var userOrGroupRepo = sharedContextFactory.create(PssUserAndGroupRepository.class)) {

			// Goal Section
			Set<GoalRow> savedGoals = goalRepo.findAll(false).stream().map(GoalRow::fromEntity)
					.collect(Collectors.toSet());
			GoalAccumulator goalAccumulator = buildGoalAccumulator(splitCsv.goalCsv(), savedGoals, clientBundle);
			result.addAccumulator(goalAccumulator);

			// Group Section
			Set<GroupRow> savedGroups = groupRepo.findAll(false).stream().map(GroupRow::fromEntity)
					.collect(Collectors.toSet());
			// The group step takes the finished goal accumulator, so goals must be done first; the
			// repositories are closed when this block exits, on exceptions too.
			GroupAccumulator groupAccumulator = buildGroupAccumulator(splitCsv.groupCsv(), savedGroups, userOrGroupRepo,
					goalAccumulator, clientBundle);
			result.addAccumulator(groupAccumulator);
		}
		return result;
	}

	/** Parses and validates the goal CSV section. */
	private GoalAccumulator buildGoalAccumulator(String goalCsv, Set<GoalRow> savedGoals, UiBundle.Accessor clientBundle) {

		BaseCsvParser<GoalRow> goalCsvParser = new BaseCsvParser<>(GoalRow.class);
		// TODO - Change this to a record to avoid mutable state
		List<GoalRow> goalRows = new ArrayList<>();

		// The rows list stays empty unless parsing succeeds, because addAll only runs on a
		// returned list.
		parseOrThrow(goalCsv, goalRows, goalCsvParser, "errorUnknownGoalParseError");
		GoalCsvValidator goalCsvValidator = new GoalCsvValidator(clientBundle);
		int offset = ROW_HEADER_OFFSET + 1;

		// Error check performed on returned result
		return GoalAccumulator.create(goalRows, offset, savedGoals, goalCsvValidator);
	}

	private GroupAccumulator buildGroupAccumulator(String groupCsv, Set<GroupRow> savedGroups,
			PssUserAndGroupRepository userOrGroupRepo, GoalAccumulator goalAccumulator, UiBundle.Accessor clientBundle) {

		BaseCsvParser<GroupRow> groupCsvParser = new BaseCsvParser<>(GroupRow.class);
		List<GroupRow> groupRows = new ArrayList<>();

		parseOrThrow(groupCsv, groupRows, groupCsvParser, "errorUnknownGroupParseError");

		// Null rows and blank names are dropped and duplicates collapse, so each principal name is
		// looked up only once.
		Set<String> distinctNames = CollectionUtil.isEmpty(groupRows) ? Set.of() :
				groupRows.stream().filter(r -> r != null && !StringUtil.isEmpty(r.getName()))
				.map(GroupRow::getName).collect(Collectors.toSet());

		// One batched lookup for all names; the map goes to the validator, so rows are checked
		// without a query each.
		Map<String, PssUserOrGroup> principalsByLowerName = userOrGroupRepo.findByNames(distinctNames, false);

		GroupCsvValidator groupCsvValidator = new GroupCsvValidator(clientBundle, principalsByLowerName,
				goalAccumulator.getProcessedNames());
		// TODO - Replace hard coded offset for group csv section
		int groupRowOffset = ROW_HEADER_OFFSET + 1 /* header to first goal row for offset too */
				+ goalAccumulator.getRowCount() + ROW_HEADER_OFFSET;

		return GroupAccumulator.create(groupRows, groupRowOffset, savedGroups, groupCsvValidator, goalAccumulator);
	}

	/**
	 * Turns any failure, either the empty-content check or an OpenCSV binding error, into a
	 * CsvParseException with the section's message key.
	 */
	private <T extends CsvImportRow> void parseOrThrow(String csv, List<T> parsedRows,
			BaseCsvParser<T> parser, String errorKey) {
		try {
			parsedRows.addAll(parser.parse(csv));
		} catch (Exception e) {
			throw new CsvParseException(errorKey);
		}
	}

    /** Splits the raw CSV into a goal section and a group section. */
    private GoalGroupCsvStrings splitCsv(BufferedReader reader) {
        // current is the builder that takes the following lines; goals and groups stay null until
        // their marker is seen, which is how duplicate markers are detected.
        StringBuilder goals = null, groups = null, current = null;
        boolean expectingColumnHeader = false, hasSeenGoalRow = false, hasSeenGroupRow = false, hasSeenGroupSectionHeader = false;
        int lineNumber = 0;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                String trimmed = line.trim();
                // Must ALWAYS start with Goals
                if(lineNumber == 1 && !GOAL_SECTION_HEADER.equalsIgnoreCase(trimmed)) {
                	throw new CsvParseException("errorMissingGoalsSectionHeader");
                }
                if (GOAL_SECTION_HEADER.equalsIgnoreCase(trimmed)) {
                	if(goals != null) {
                		throw new CsvParseException("errorDuplicateGoalSectionHeader");
                	}
                    goals = new StringBuilder();
                    current = goals;
                    expectingColumnHeader = true;
                } else if (GROUP_SECTION_HEADER.equalsIgnoreCase(trimmed)) {
                	if(groups != null) {
                		throw new CsvParseException("errorDuplicateGroupSectionHeader");
                	}
                	// A groups marker needs at least one goal data line first; the goal column
                	// header alone does not count, since hasSeenGoalRow is set only in the data
                	// branch.
                	if(!hasSeenGoalRow){
                        throw new CsvParseException("errorGoalCsvMissingAfterHeader");
                    }
                    groups = new StringBuilder();
                    current = groups;
                    expectingColumnHeader = true;
                    hasSeenGroupSectionHeader = true;
                } else if (expectingColumnHeader) {
                    // The untrimmed line is checked against the headers for the section current
                    // points to, then kept in the section text, because the bean parser maps
                    // columns by it.
                    if (current == goals)
                        validateColumnHeader(line, GOAL_COLUMN_HEADERS, "errorMissingGoalsColumnHeader");
                    else
                        validateColumnHeader(line, GROUP_COLUMN_HEADERS, "errorMissingGroupsColumnHeader");
                    expectingColumnHeader = false;
                    current.append(line).append('\n');
                } else {
                    if (current != null) {
                        current.append(line).append('\n');
                        hasSeenGoalRow = true;
                        // expectingColumnHeader is always false in this branch, so the flag turns
                        // true with the first line after the groups header row, blank lines
                        // included.
                        hasSeenGroupRow = groups != null && !expectingColumnHeader;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e); // TODO - Update to pass in a CsvParseException
        }
        // Checked after the loop, because an empty reader never reaches the line-1 check.
        if (lineNumber == 0) {
            throw new CsvParseException("errorCsvContentEmpty");
        }
        if (!hasSeenGroupSectionHeader) {
        	throw new CsvParseException("errorMissingGroupsSectionHeader");
        }
        if(!hasSeenGroupRow) {
        	throw new CsvParseException("errorGroupCsvMissingAfterHeader");
        }
        return new GoalGroupCsvStrings(goals.toString(), groups.toString());
    }

    private void validateColumnHeader(String line, String[] expectedHeaders, String errorKey) throws IOException {
        // parseLine honours quoting, so "Name","Target" also matches, but a space after the comma
        // does not; its IOException is wrapped by splitCsv.
        String[] parsed = new CSVParser().parseLine(line);
        if (!Arrays.equals(expectedHeaders, parsed)) {
        	throw new CsvParseException(errorKey);
        }
    }

	// Not certain if best as private record or interface
	record GoalGroupCsvStrings(String goalCsv, String groupCsv) {
	}
}
