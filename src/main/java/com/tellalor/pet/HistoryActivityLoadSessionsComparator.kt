package com.tellalor.pet

import kotlin.comparisons.compareValues

internal/* synthetic */ class HistoryActivityLoadSessionsComparator<T>() : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Arguments are swapped, so sessions sort by at descending and the newest comes first.
        return compareValues((b as HistoryActivity.Sess).at, (a as HistoryActivity.Sess).at)
    }
}
