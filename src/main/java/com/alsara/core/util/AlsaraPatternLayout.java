package com.alsara.core.util;

import org.apache.log4j.PatternLayout;

/**
 * The pattern layout that the room and group logs name.
 */
public class AlsaraPatternLayout extends PatternLayout {
}
