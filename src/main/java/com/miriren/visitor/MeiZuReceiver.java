/*
 * A subclass with no members, so all push handling comes from MeizuPushReceiver.
 */
package com.miriren.visitor;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MeiZuReceiver extends MeizuPushReceiver {

}
