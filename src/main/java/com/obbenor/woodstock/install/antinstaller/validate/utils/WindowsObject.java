package com.obbenor.woodstock.install.antinstaller.validate.utils;

/**
 * The platform when it is Windows.
 */
public class WindowsObject extends OSObject {
}
