/*
 * Lists the button styles a news creative can show, including NO_BUTTON; NewsCreativeDataParser
 * maps the feed's lowercase names onto these constants.
 */
package com.ixtenix.funnetworks.promo.news;

public enum NewsButtonType {

    SKY,
    BLUE,
    BLUE_WHITE,
    BLUE_GRADIENT,
    BLUE_RED,
    DEEP_BLUE,
    DARK_BLUE,
    NAVY_BLUE,
    PINK,
    PINK_WHITE,
    LILA,
    VIOLET,
    VIOLET_WHITE,
    RED,
    LIGHT_RED,
    BORDEAUX,
    WINE,
    YELLOW,
    GOLD,
    WHITE,
    WHITE_RED,
    WHITE_BLACK,
    GREY,
    ORANGE,
    GREEN,
    TOM_GREEN,
    BLACK,
    NO_BUTTON;

}
