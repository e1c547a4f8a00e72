/* Stand-in for the host server's QueryConstants: the comparator codes of Criteria. */
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int GREATER_THAN = 5;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int CONTAINS = 12;
}
