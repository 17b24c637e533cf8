/*
 * Stand-in for the Facebook SDK's share dialog (an outside service). FacebookJNI only declares a
 * field of this type, so it has no members.
 */
package com.facebook.share.widget;

public class ShareDialog {
}
