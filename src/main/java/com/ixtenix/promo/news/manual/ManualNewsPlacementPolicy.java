/*
 * One-value enum for where a manual news item may be offered; DEFAULT is its only constant.
 */
package com.ixtenix.promo.news.manual;

/**
 * Where manual news may be offered. DEFAULT is the classic news button; news whose placement
 * policy leaves it out is opened only on a placement.
 */
public enum ManualNewsPlacementPolicy {
    DEFAULT
}
