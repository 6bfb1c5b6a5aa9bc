package com.solnotra.mesinkasir;

/**
 * Plain holder of one summary row, with its fields set directly.
 */
public class SummaryItem {

    String title;
    String subtitle;
    double value;
    // 1 up, 0 equal, -1 down, -2 no trend shown
    int trend;
    double change;
    int percent;
}
