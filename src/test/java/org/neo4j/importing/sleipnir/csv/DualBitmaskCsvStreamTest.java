/*
 * Tests the dual-bitmask stream: the masks of indexBitmasks decode to the offset stream's offsets,
 * the row count is the number of unquoted newlines, and counts of consecutive buffers add up.
 */
package org.neo4j.importing.sleipnir.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.neo4j.importing.sleipnir.csv.SWARCsvStreamTest.COMMA;
import static org.neo4j.importing.sleipnir.csv.SWARCsvStreamTest.INPUT;
import static org.neo4j.importing.sleipnir.csv.SWARCsvStreamTest.PROVIDED;
import static org.neo4j.importing.sleipnir.csv.SWARCsvStreamTest.offsetStream;

import java.nio.ByteBuffer;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import org.neo4j.importing.sleipnir.csv.simd.SIMD256DualBitmaskCsvStream;
import org.neo4j.importing.sleipnir.csv.simd.SIMD512DualBitmaskCsvStream;
import org.neo4j.importing.sleipnir.csv.simd.SIMDCsvStreamProvider;

/**
 * Separator and row masks, and the row count.
 */
class DualBitmaskCsvStreamTest {

  /** The provider's stream, or the 256-bit one where the provider refuses the JVM. */
  private static DualBitmaskCsvStream dualStream() {
    return PROVIDED ? new SIMDCsvStreamProvider().createDualBitmask( COMMA ) : new SIMD256DualBitmaskCsvStream( COMMA );
  }

  private static int[] decode( final DualBitmaskCsvStream stream, final byte[] input ) {
    final long[] masks = new long[2 * ((input.length + 63) / 64)];
    final ByteBuffer buffer = ByteBuffer.wrap( input );
    final int bytes = stream.indexBitmasks( buffer, masks ) * 32;
    assertFalse( buffer.hasRemaining() );
    // Two longs a block: byte i is set in the masks of block i / 64, at bit i % 64.
    return IntStream.range( 0, bytes ).filter( i -> ((masks[i / 64 * 2] | masks[i / 64 * 2 + 1]) >>> i & 1) != 0 ).toArray();
  }

  private static long rows( final DualBitmaskCsvStream stream, final int from, final int to ) {
    stream.indexBitmasks( ByteBuffer.wrap( INPUT, from, to - from ).slice(), new long[4] );
    return stream.getRowCount();
  }

  @Test
  void masksDecodeToTheOffsetsAndCountRows() {
    final var stream = dualStream();
    assertArrayEquals( SWARCsvStreamTest.index( offsetStream( COMMA ), INPUT, INPUT.length ), decode( stream, INPUT ) );
    assertEquals( 3, stream.getRowCount() );
  }

  @Test
  void rowCountsOfTwoBuffersAddUp() {
    // Byte 34 lies inside the quoted "line\nbreak", whose newline is not a row end.
    final var stream = dualStream();
    assertEquals( 3, rows( stream, 0, 34 ) + rows( stream, 34, INPUT.length ) );
  }

  @Test
  void bothWidthsAgree() {
    final int[] offsets = SWARCsvStreamTest.OFFSETS;
    assertArrayEquals( offsets, decode( new SIMD256DualBitmaskCsvStream( COMMA ), INPUT ) );
    assertArrayEquals( offsets, decode( new SIMD512DualBitmaskCsvStream( COMMA ), INPUT ) );
  }
}
