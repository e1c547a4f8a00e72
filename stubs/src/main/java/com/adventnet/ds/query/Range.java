/* Stand-in for the host server's Range: which rows of a result to take (start index counted from 1, 0 also meaning the first row; number of rows). */
package com.adventnet.ds.query;

public class Range {

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
