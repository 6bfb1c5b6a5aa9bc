package com.solnotra.mesinkasir;

/**
 * Plain holder of one summary row, with its fields set directly.
 */
public class SummaryItem {

    String label;
    String value;
    double minValue;
    double maxValue;
    int minCount;
    int maxCount;
}
