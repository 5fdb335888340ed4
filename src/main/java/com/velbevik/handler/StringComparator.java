/*
 * Orders strings by String.compareTo, comparing UTF-16 code units, so uppercase letters sort
 * before lowercase.
 */
package com.velbevik.handler;

import java.util.Comparator;

final class StringComparator implements Comparator<String>
{
  @Override
  public final int compare(String object1, String object2)
  {
    return object1.compareTo(object2);
  }
}
