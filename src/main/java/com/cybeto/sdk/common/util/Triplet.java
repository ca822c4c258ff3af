/*
 * Holder of three values of any types, each set once in the constructor, read through public final
 * fields and allowed to be null.
 */
package com.cybeto.sdk.common.util;

/**
 * Three values held together.
 */
public class Triplet<F, S, T> {

    public final F first;
    public final S second;
    public final T third;

    public Triplet(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
