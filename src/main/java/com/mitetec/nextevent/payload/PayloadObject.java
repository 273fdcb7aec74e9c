/*
 * Empty interface that payload classes can share as a common type.
 */
package com.mitetec.nextevent.payload;

public interface PayloadObject
{
}
