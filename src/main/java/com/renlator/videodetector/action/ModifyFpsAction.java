/*
 * Declares a public class in the action package with no members.
 */
package com.renlator.videodetector.action;

public class ModifyFpsAction {
}
