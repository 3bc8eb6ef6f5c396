package com.alsara.core.util;

import org.apache.log4j.HTMLLayout;

/**
 * The HTML layout that the room logs name in their alternate format.
 */
public class AlsaraHtmlLayout extends HTMLLayout {
}
