package com.obbenor.woodstock.install.antinstaller.validate.utils;

/**
 * The platform the installer runs on (any system but Windows; see WindowsObject).
 */
public class OSObject {
}
