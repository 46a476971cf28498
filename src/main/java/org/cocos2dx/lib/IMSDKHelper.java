/*
 * Empty class with no fields or methods, so no code of its own ever runs.
 */
package org.cocos2dx.lib;

public class IMSDKHelper
{
}
