/*
 * Four fixed cases, so a caller switching on the result must cover each.
 */
package com.ixtenix.funnetworks.util;

/**
 * How ActionUtils opened a link: as a normal view intent, or in one of the apps it hands
 * special links to.
 */
public enum ActionOpenType {
    NORMAL, O7MSG, O7WARDROBE, O7TALKINGAPP
}
