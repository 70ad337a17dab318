/*
 * An empty class with no members, superclass or interfaces.
 */
package com.talvalor.officefour.jpush;

public class MyReceiver {
}
