/*
 * Exercises EnumDoubles as a map from an enum's constants to doubles: per-key and whole-map add
 * and subtract, negation, copying, reset, and value-based equals, hashCode and toString.
 */
package org.apache.hadoop.hdfs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EnumDoublesTest {
  enum Kind { A, B }

  private static EnumDoubles<Kind> of(double a, double b) {
    EnumDoubles<Kind> d = new EnumDoubles<>(Kind.class);
    d.set(Kind.A, a);
    d.set(Kind.B, b);
    return d;
  }

  @Test
  public void arithmetic() {
    EnumDoubles<Kind> d = of(1, 2);
    d.add(Kind.A, 0.5);
    d.subtract(Kind.B, 1);
    assertEquals(1.5, d.get(Kind.A), 0);
    assertEquals(1, d.get(Kind.B), 0);

    // Whole-map add works key by key: 1.5 + 1 = 2.5 and 1 + 10 = 11, then subtracting gives 2 and
    // 10.
    d.add(of(1, 10));
    assertEquals(of(2.5, 11), d);
    d.subtract(of(0.5, 1));
    assertEquals(of(2, 10), d);

    d.negation();
    assertEquals(of(-2, -10), d);

    EnumDoubles<Kind> copy = new EnumDoubles<>(Kind.class);
    copy.set(d);
    assertEquals(d, copy);

    d.reset();
    assertEquals(of(0, 0), d);
    // copy keeps -2 and -10 after d.reset, so set(d) copied the values rather than sharing storage
    // with d.
    assertEquals(of(-2, -10), copy);
  }

  @Test
  public void equalsHashCodeAndToString() {
    assertEquals(of(1, 2), of(1, 2));
    assertEquals(of(1, 2).hashCode(), of(1, 2).hashCode());
    assertNotEquals(of(1, 2), of(2, 1));
    // Entries print in the enum's declaration order, each value in Double's string form.
    assertEquals("A=1.0, B=2.0", of(1, 2).toString());
  }
}
