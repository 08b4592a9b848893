package com.obbenor.woodstock.event;

/**
 * The level of an event. The stores record their admin audit events at NORMAL.
 */
public enum ExceptionLevel {
	NORMAL
}
