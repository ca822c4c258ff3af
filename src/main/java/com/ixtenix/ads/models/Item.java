/*
 * Package-private JSON model of one reward item and its amount.
 */
package com.ixtenix.ads.models;

import com.ixtenix.funnetworks.util.NonObfuscatable;

class Item implements NonObfuscatable {
        public int amount;
    }
