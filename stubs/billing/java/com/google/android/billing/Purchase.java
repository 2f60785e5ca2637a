package com.google.android.billing;

/**
 * Stand-in for the billing library's purchase record (billing is a store service, not rebuilt here).
 */
public class Purchase {
}
