/*
 * Package-private JSON model of one IAP pack: its id and items.
 */
package com.ixtenix.ads.models;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.List;

class IAPPack implements NonObfuscatable {
        public String id;
        public List<Item> items;
    }
