package com.lormelix.cleopatraspyramid;

/**
 * The purchases kept on the device; the activity only declares it.
 */
public class PurchaseDatabase {
}
