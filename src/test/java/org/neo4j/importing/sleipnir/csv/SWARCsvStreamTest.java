/*
 * Tests indexSeparators of the streams the provider creates, on one buffer, on
 * two buffers split at every point, with and without legacy backslash escapes, and across widths.
 */
package org.neo4j.importing.sleipnir.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jdk.incubator.vector.ByteVector;

import org.junit.jupiter.api.Test;

import org.neo4j.importing.sleipnir.csv.simd.SIMD256CsvStream;
import org.neo4j.importing.sleipnir.csv.simd.SIMD512CsvStream;
import org.neo4j.importing.sleipnir.csv.simd.SIMDCsvStreamProvider;

/**
 * Offsets of unquoted separators and newlines.
 */
class SWARCsvStreamTest {

  /**
   * 77 bytes: one full block and a tail of 13. A quoted separator and newline, doubled quotes, a
   * literal quote in a"b, and a quoted field from byte 47 to 68 across the block edge, with a
   * separator at 65.
   */
  static final byte[] INPUT = ("id,\"x,y\",\"say \"\"hi\"\"\",a\"b\n1,\"line\nbreak\",plain\n"
      + "\"crossing the edge, z\",z\nend,x").getBytes( StandardCharsets.US_ASCII );
  static final int[] OFFSETS = { 2, 8, 21, 25, 27, 40, 46, 69, 71, 75 };
  static final Dialect COMMA = new Dialect( (byte) ',', (byte) '"', false );

  /** True when the provider runs here, so when the JVM prefers vectors of 256 bits or more. */
  static final boolean PROVIDED = ByteVector.SPECIES_PREFERRED.vectorBitSize() >= 256;

  /** The provider's stream; where the provider refuses the JVM, the 256-bit one, so nothing is skipped. */
  static OffsetCsvStream offsetStream( final Dialect dialect ) {
    return PROVIDED ? new SIMDCsvStreamProvider().create( dialect ) : new SIMD256CsvStream( dialect );
  }

  static int[] index( final OffsetCsvStream stream, final byte[] input, final int... splits ) {
    final int[] found = new int[input.length];
    int count = 0;
    int from = 0;
    for ( final int to : splits ) {
      final int[] destination = new int[input.length];
      final ByteBuffer buffer = ByteBuffer.wrap( input, from, to - from ).slice();
      final int n = stream.indexSeparators( buffer, from, destination );
      assertFalse( buffer.hasRemaining() );
      System.arraycopy( destination, 0, found, count, n );
      count += n;
      from = to;
    }
    return Arrays.copyOf( found, count );
  }

  @Test
  void offsetsOfUnquotedSeparatorsAndNewlines() {
    assertArrayEquals( OFFSETS, index( offsetStream( COMMA ), INPUT, INPUT.length ) );
  }

  @Test
  void backslashEscapesQuoteOnlyInLegacyStyle() {
    final byte[] input = "\"a\\\"b,c\",\"d\\\\\",e\n".getBytes( StandardCharsets.US_ASCII );
    // Split at every point too, so a backslash and the quote it escapes may lie in two buffers.
    for ( int split = 0; split <= input.length; split++ ) {
      assertArrayEquals( new int[] { 8, 14, 16 },
          index( offsetStream( new Dialect( (byte) ',', (byte) '"', true ) ), input, split, input.length ) );
    }
    assertArrayEquals( new int[] { 5, 8, 14, 16 }, index( offsetStream( COMMA ), input, input.length ) );
  }

  @Test
  void twoBuffersSplitAnywhereGiveTheSameOffsets() {
    for ( int split = 0; split <= INPUT.length; split++ ) {
      assertArrayEquals( OFFSETS, index( offsetStream( COMMA ), INPUT, split, INPUT.length ),
          "split at " + split );
    }
  }

  @Test
  void bothWidthsAgree() {
    assertArrayEquals( OFFSETS, index( new SIMD256CsvStream( COMMA ), INPUT, INPUT.length ) );
    assertArrayEquals( OFFSETS, index( new SIMD512CsvStream( COMMA ), INPUT, INPUT.length ) );
  }
}
