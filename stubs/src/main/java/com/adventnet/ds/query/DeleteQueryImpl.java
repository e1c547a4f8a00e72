/* Stand-in for the host server's DeleteQueryImpl: the table, joins and criteria of a delete. */
package com.adventnet.ds.query;

public class DeleteQueryImpl extends FilteredQuery implements DeleteQuery {

    private final String tableName;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }
}
