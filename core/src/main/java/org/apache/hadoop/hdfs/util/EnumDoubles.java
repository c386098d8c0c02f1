/*
 * Keeps one double per enum constant in an array indexed by ordinal, so single-constant and
 * whole-set arithmetic are plain array operations. The array's length is fixed at construction to
 * the number of constants, and every value starts at zero. The bulk set, add and subtract methods
 * walk the array by index and expect the other instance to be for the same enum.
 */
package org.apache.hadoop.hdfs.util;

import java.util.Arrays;

import shaded.com.google.common.base.Preconditions;

/** Holds a double value for each constant of an enum. */
public class EnumDoubles<E extends Enum<E>> {
  private final Class<E> enumClass;
  private final double[] doubles;

  public EnumDoubles(Class<E> enumClass) {
    final E[] enumConstants = enumClass.getEnumConstants();
    // getEnumConstants returns null for a class that is not an enum, so such a class is rejected
    // here.
    Preconditions.checkNotNull(enumConstants);
    this.enumClass = enumClass;
    this.doubles = new double[enumConstants.length];
  }

  /** get the value for e. */
  public final double get(final E e) {
    return doubles[e.ordinal()];
  }

  /** negate the all values. */
  public final void negation() {
    for (int i = 0; i < doubles.length; i++) {
      doubles[i] = -doubles[i];
    }
  }

  /** set the given value to e. */
  public final void set(final E e, final double value) {
    doubles[e.ordinal()] = value;
  }

  /** set the values. */
  public final void set(final EnumDoubles<E> that) {
    for (int i = 0; i < doubles.length; i++) {
      // Copies each value by index, so the other instance's array must be at least as long as this
      // one.
      this.doubles[i] = that.doubles[i];
    }
  }

  /** reset all values to zero. */
  public final void reset() {
    for (int i = 0; i < doubles.length; i++) {
      doubles[i] = 0;
    }
  }

  /** add a value to e. */
  public final void add(final E e, final double value) {
    doubles[e.ordinal()] += value;
  }

  /** add the values. */
  public final void add(final EnumDoubles<E> that) {
    for (int i = 0; i < doubles.length; i++) {
      this.doubles[i] += that.doubles[i];
    }
  }

  public final void subtract(final E e, final double value) {
    doubles[e.ordinal()] -= value;
  }

  public final void subtract(final EnumDoubles<E> that) {
    for (int i = 0; i < doubles.length; i++) {
      this.doubles[i] -= that.doubles[i];
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj == null || !(obj instanceof EnumDoubles)) {
      return false;
    }

    final EnumDoubles<?> that = (EnumDoubles<?>) obj;
    // Equal values under different enum classes are not equal. hashCode ignores the class, which
    // stays consistent with this test.
    return this.enumClass == that.enumClass
        && Arrays.equals(this.doubles, that.doubles);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(doubles);
  }

  @Override
  public String toString() {
    final E[] enumConstants = enumClass.getEnumConstants();
    final StringBuilder b = new StringBuilder();
    for (int i = 0; i < doubles.length; i++) {
      final String name = enumConstants[i].name();
      b.append(name).append("=").append(doubles[i]).append(", ");
    }
    // Drops the trailing ", ". For example, constants A and B holding 1.0 and 2.5 give "A=1.0,
    // B=2.5".
    return b.substring(0, b.length() - 2);
  }
}
