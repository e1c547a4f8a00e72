/* Part of the query stand-in: the joins and the criteria that pick the rows of a select, update or delete query. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

abstract class FilteredQuery {

    final List<Join> joins = new ArrayList<>();
    Criteria criteria;

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
