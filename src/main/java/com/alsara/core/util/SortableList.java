package com.alsara.core.util;

import java.util.ArrayList;

/**
 * A list of Comparable entries for Collections.sort.
 */
public final class SortableList extends ArrayList {
}
