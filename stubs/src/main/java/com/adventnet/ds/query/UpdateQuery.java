/* Stand-in for the host server's UpdateQuery: sets columns of the rows of one table that match a criteria. */
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
