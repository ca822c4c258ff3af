/*
 * Declares an empty class with no fields or methods.
 */
package com.ixtenix.ads.adapters;

public class ChartboostManager {
}
