package com.welvavex.agmantra.entity;

/**
 * The organization a job, field or feature belongs to, as those entities see it: the
 * Organization row, keyed by its code.
 */
public interface Product {

    String getProductCode();
}
