/*
 * Turns incident filter expressions into SQL condition text by fitting the shared expression
 * visitor to the incident table. The column and table name overrides tell the base visitor where
 * ownership, deletion, restriction and sharing are stored. The two visit overrides handle
 * identifiers and built-in functions specific to incidents and pass everything else to the base
 * class.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.incident.BuiltInFunctionExpression;
import com.albenex.pss.manager.incident.IdentifierExpression;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.custom_fields.CustomField;

public class IncidentExpressionVisitor extends DaoUtil.SqlQueryExpressionVisitor {
    
    IncidentExpressionVisitor(DaoUtil.QueryBuilder qb) {
        super(qb);
    }

    @Override
    protected String getOwnerColumnName() {
        return "owner_id";
    }

    @Override
    protected String getDeletedColumnName() {
        return "deletion_time_stamp";
    }

    @Override
    protected String getRestrictedColumnName() {
        return "restricted";
    }

    @Override
    protected String getSharedTableName() {
        return "incident_share";
    }

    @Override
    protected String getSharedFkColumnName() {
        return "incident_id";
    }

    @Override
    public void visit(IdentifierExpression e) {
        // Signature, creation time and update time fields map straight to incident columns; other
        // field types go to the base visitor.
        CustomField field = e.getIdentifier();
        switch(field.getFieldType()) {
            case SIGNATURE: 
                queryConditions.append(builder.column("signature")); 
                break;
            case CREATION_TIME:
                queryConditions.append(builder.column("creation_time_stamp"));
                break;
            case UPDATE_TIME:
                queryConditions.append(builder.column("edit_time_stamp"));
                break;
            default:
                super.visit(e);
        }
    }

    @Override
    public void visit(BuiltInFunctionExpression e) {
        // The control-state tests embed IncidentControlState ordinals, so they depend on stored
        // values matching the constant order. AT_CENTRE accepts GONE or CENTRE, and
        // AT_CENTRE_OR_LOCAL accepts anything other than SITE.
        switch(e.getFunction()) {
        case AT_CENTRE:
            queryConditions.append("(" + builder.column("control_state") 
                + " in (" + IncidentControlState.GONE.ordinal() 
                + ", " + IncidentControlState.CENTRE.ordinal() + "))");
            break;
        case AT_CENTRE_OR_LOCAL:
            queryConditions.append("(" + builder.column("control_state")
                + " <> " + IncidentControlState.SITE.ordinal() + ")");
            break;
        case HAS_EXTERNAL_LINK:
            queryConditions.append("exists (select * from temporary_access_url tau "
                   + "where tau.incident_id = " + builder.column("id") + ")");
            break;
        case HAS_ACTIVE_EXTERNAL_LINK:
            // An active link is one whose expiry is at or after the now parameter.
            queryConditions.append("exists (select * from temporary_access_url tau "
                   + "where tau.incident_id = " + builder.column("id")
                   + " and tau.expiry_date >= " + params.getNowParam() + ")");
            break;
        case IS_CHILD:
            queryConditions.append(builder.column("parent_incident_id") + " is not null");
            break;
        case MEDIA_EARLIEST_START_TIME:
            appendClipStartTimeConditions(true);
            break;
        case MEDIA_LATEST_START_TIME:
            appendClipStartTimeConditions(false);
            break;
        default:
            super.visit(e);
        }
    }

    /**
     * Emits clips.min_media_start_time or clips.max_media_start_time, so the enclosing query must
     * provide a relation aliased clips with those columns.
     */
    private void appendClipStartTimeConditions(boolean earliest) {
        queryConditions.append("clips.").append(earliest ? "min" : "max").append("_media_start_time");
    }
}
