package com.selnolia.logging;

public class SelnoliaPatternLayout {
    /**
     * The no-argument form passes the Selnolia conversion pattern.
     */
    public SelnoliaPatternLayout() {
	this(AppenderUtil.SELNOLIA_CONVERSION_PATTERN);
    }

    public SelnoliaPatternLayout(String pattern) {
    }
}
