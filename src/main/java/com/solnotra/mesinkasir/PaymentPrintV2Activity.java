package com.solnotra.mesinkasir;

/**
 * The receipt screen for product types 30, 37 and 39 (bill payments): PaymentPrintActivity reads the
 * product type from the record and shows what that type needs.
 */
public class PaymentPrintV2Activity extends PaymentPrintActivity {
}
