/*
 * Maps a backlog onto one ORMLite row of the relation_backlogs table, storing each part as the
 * string its codec produces. The relation string is the row's unique id, so each relation has at
 * most one row, and BacklogServiceImpl queries and deletes rows by that string. fromBacklog and
 * toBacklog convert between a row and a backlog; if a codec throws BacklogServiceException they
 * log the message and return null.
 */
package com.syroren.im.relation.backlog._internals;

import com.syroren.im._internals.log.Log;
import com.syroren.im.relation.backlog.BacklogService;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "relation_backlogs")
public class BeanRelationBacklog implements Serializable
{
    private static final String TAG = "BeanRelationBacklog";

    /**
     * Used as the primary key, so create and update address the row by relation string.
     */
    @DatabaseField(columnName = relationName, unique = true, id = true) String relation;
    @DatabaseField(columnName = requestName) String request;
    @DatabaseField(columnName = responseName) String response;

    /**
     * The column names are constants so the DatabaseField annotations above can refer to them.
     */
    static final String relationName = "relation";
    static final String requestName = "request";
    static final String responseName = "response";

    /**
     * Prints only the class name, so logging a row never shows its contents.
     */
    @Override public String toString() { return "BeanRelationBacklog"; }

    public static BeanRelationBacklog fromBacklog(BacklogService.Backlog backlog) {
        try {
            // The makeString methods throw BacklogServiceException without declaring it;
            // this lets the compiler accept the catch below.
            if (false) {
                throw (BacklogService.BacklogServiceException) null;
            }
            BeanRelationBacklog rlt = new BeanRelationBacklog();
            rlt.relation = BacklogService.Relation.makeString(backlog.getRelation());
            rlt.request = BacklogService.RelationRequest.makeString(backlog.getRequest());
            // A null response is stored as a null column, which toBacklog reads back as a Pending
            // backlog.
            rlt.response = BacklogService.RelationResponse.makeString(backlog.getResponse());
            return rlt;
        }
        catch (BacklogService.BacklogServiceException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        return null;
    }

    public static BacklogService.Backlog toBacklog(BeanRelationBacklog backlog) {
        try {
            // The parsing methods throw BacklogServiceException without declaring it;
            // this lets the compiler accept the catch below.
            if (false) {
                throw (BacklogService.BacklogServiceException) null;
            }
            BacklogService.Relation relation = BacklogService.Relation.makeRelation(backlog.relation);
            // A null request column parses to a null request rather than throwing.
            BacklogService.RelationRequest request = BacklogService.RelationRequest.makeRequest(backlog.request);
            BacklogService.RelationResponse response = BacklogService.RelationResponse.makeResponse(backlog.response);
            return new BacklogService.Backlog(relation, request, response);
        }
        catch (BacklogService.BacklogServiceException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        return null;
    }
}
