/*
 * Holds the decimal separator of a region format, together with the tag and attribute names under
 * which that value is read.
 */
package com.zalvalor.talisman.network.model;

public class RegionFormat {

    public static final String REGION_TAG = "regionformat";
    public static final String DECIMAL_SEPARATOR = "decimalseparator";
    private final String decimalSeparator;

    public RegionFormat(String separator) {
        this.decimalSeparator = separator;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }
}
