package com.obbenor.woodstock.install.utils;

/**
 * Installer constants.
 */
public interface IInstallG {
	/** Installer debug output. */
	boolean DEBUG = false;
}
