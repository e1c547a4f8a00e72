/* Stand-in for the host server's DeleteQuery: deletes the rows of one table that match a criteria (joins allowed). */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {

    String getTableName();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
