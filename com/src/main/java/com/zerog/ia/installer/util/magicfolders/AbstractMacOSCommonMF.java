package com.zerog.ia.installer.util.magicfolders;

/**
 * Base of the magic folders that are common to Mac OS and Mac OS X.
 */
public abstract class AbstractMacOSCommonMF extends MagicFolder {
}
