package com.ixtenix.ads.utils;

/**
 * The ads library's handlers: the same factory funnetworks uses (createUiHandler, createHandler).
 */
public class HandlerFactory extends com.ixtenix.funnetworks.util.HandlerFactory {
}
