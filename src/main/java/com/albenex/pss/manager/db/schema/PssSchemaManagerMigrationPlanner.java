/*
 * Lets the Liquibase-backed planner inherited from SchemaManagerMigrationPlanner act as the target
 * stage of a two-stage migration. It claims a database only when schema_info names it as the
 * schema manager. It also exposes the inherited upgrade plan so that a combined plan can run it
 * after the legacy stage.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.schema.CleanDatabaseCheck;
import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.SchemaMigrationException;
import com.albenex.pss.manager.hibernate.SchemaInfo;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A {@link com.albenex.pss.database.schema.MigrationPlanner} for the PSS Schema Manager.
 *
 * <p>This class uses the {@code schema_info} table to determine if it is responsible for
 * migrating the schema. If the {@code schema_info} table does not exist, or if its
 * {@code schema_manager} column is not set to "liquibase", this planner reports that it
 * is not managing the schema.
 */
public class PssSchemaManagerMigrationPlanner extends SchemaManagerMigrationPlanner implements TargetMigrationPlanner {

    /**
     * The name of the schema manager used to identify this planner.
     * This value is stored in the `schema_info` table to indicate that
     * this schema manager is responsible for managing the database schema.
     */
    static final String SCHEMA_MANAGER_NAME = "liquibase";

    /**
     * Shared with the recording decorator, which writes the name that this planner later reads.
     */
    private final SchemaInfoRepository schemaInfoRepository;

    /**
     * Creates a new instance of the {@code PssSchemaManagerMigrationPlanner}.
     *
     * @param cleanDatabaseCheck A check to see if the database is clean.
     * @param factory A factory to create a {@link com.albenex.pss.database.schema.SchemaManager}.
     * @param schemaInfoRepository The repository to access the {@code schema_info} table.
     */
    public PssSchemaManagerMigrationPlanner(final CleanDatabaseCheck cleanDatabaseCheck,
                                            final SchemaManagerFactory factory,
                                            final SchemaInfoRepository schemaInfoRepository) {
        // The clean check and the factory go to the inherited planner, which builds the actual
        // plans.
        super(cleanDatabaseCheck, factory);

        this.schemaInfoRepository = schemaInfoRepository;
    }

    /**
     * Checks if this schema manager is responsible for managing the given database.
     *
     * <p>This method determines whether the {@code schema_info} table's
     * {@code schema_manager} column is set to the name of this schema manager.
     *
     * @param connection The connection to the database that needs to be managed.
     * @return {@code true} if this schema manager is responsible for migrating the database,
     * otherwise {@code false}.
     * @throws SchemaMigrationException If an error occurs while checking the database.
     */
    @Override
    public boolean isManagingSchema(final Connection connection)
            throws SchemaMigrationException{
        try {
            final SchemaInfo info = schemaInfoRepository.get(connection);

            // Comparing from the constant's side returns false both for a null manager and for the
            // "unknown" placeholder, so unset rows are never claimed.
            return SCHEMA_MANAGER_NAME.equals(info.getSchemaManager());
        } catch (SQLException e) {
            // Read failures surface as SchemaMigrationException, matching the other planning
            // errors.
            throw new SchemaMigrationException("Failed to check schema manager", e);
        }
    }

    /**
     * Returns the upgrade plan of the schema manager.
     *
     * @return the upgrade plan provided by the parent planner.
     */
    @Override
    public final MigrationPlan.Upgrade getUpgradePlan() {
        // Exposed publicly and marked final, so the TargetMigrationPlanner contract returns
        // exactly the inherited plan.
        return super.getUpgradePlan();
    }
}
