package com.cybeto.sdk.common.util;

/**
 * The SDK's argument and state checks: those of Spring's Assert (notNull, hasText, isTrue, state).
 */
public abstract class Assert extends org.springframework.util.Assert {
}
