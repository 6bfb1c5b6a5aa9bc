package com.solnotra.mesinkasir;

/**
 * The receipt screen for product type 3 (electricity tokens): PaymentPrintActivity reads the
 * product type from the record and shows what that type needs.
 */
public class PaymentPrintV3Activity extends PaymentPrintActivity {
}
