/*
 * Bit tricks on 64-bit words that the CSV streams share.
 */
package org.neo4j.importing.sleipnir.csv;

/**
 * SIMD-within-a-register helpers.
 */
public final class SWARUtil {

  private SWARUtil() {
  }

  /**
   * Bit i of the result is the XOR of bits 0 to i of x, so each quote flips every bit from its
   * own position up.
   */
  public static long prefixXor( final long x ) {
    long y = x ^ (x << 1);
    y ^= y << 2;
    y ^= y << 4;
    y ^= y << 8;
    y ^= y << 16;
    return y ^ (y << 32);
  }
}
