package com.calvodor.sdkbase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the request type classes of each part: their constants take the next value of the shared
 * counter. It starts above the fixed BaseHttpRequestType values.
 */
public class Type {
	protected static final AtomicInteger base = new AtomicInteger(100);
}
