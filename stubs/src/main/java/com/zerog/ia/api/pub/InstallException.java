package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer runtime's exception that an action throws to report a failed step.
 */
public class InstallException extends Exception {
}
