/*
 * Declares an empty class with no fields or methods.
 */
package com.brivera.tgps.v2.util;

public class SendMessage
{
}
