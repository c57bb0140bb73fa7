/*
 * Dual-bitmask stream base: subclasses write, for each 64-byte block, a mask of unquoted
 * separators and one of unquoted newlines; this class scans the last partial block, counts the
 * rows of a buffer and keeps that count.
 */
package org.neo4j.importing.sleipnir.csv;

import java.nio.ByteBuffer;

/**
 * Dual-bitmask datapath: separators at even and newlines at odd indexes of
 * the mask array, state carried from buffer to buffer.
 */
public abstract class DualBitmaskCsvStream extends CsvStream {

  private long rowCount;

  protected DualBitmaskCsvStream( final Dialect dialect ) {
    super( dialect );
  }

  /**
   * Writes two masks for each 64-byte block of the buffer, the last partial one included, and
   * returns how many longs it wrote.
   */
  public abstract int indexBitmasks( ByteBuffer buffer, long[] destination );

  /** The number of unquoted newlines in the last buffer handed to indexBitmasks. */
  public long getRowCount() {
    return rowCount;
  }

  protected void setRowCount( final long rowCount ) {
    this.rowCount = rowCount;
  }

  /** Writes the two masks of the tail bytes from fullBlocks at index at, and returns the new index. */
  protected int tailMasks(
      final ByteBuffer buffer, final int fullBlocks, final int tail, final long[] destination, final int at ) {
    final long fieldMask = tailMask( buffer, fullBlocks, tail, separatorCharacter );
    final long rowMask = tailMask( buffer, fullBlocks, tail, (byte) '\n' );
    final long unquoted = unquotedTail( buffer, fullBlocks, tail, fieldMask | rowMask );
    destination[at] = fieldMask & unquoted;
    destination[at + 1] = rowMask & unquoted;
    return at + 2;
  }

  /** Marks the buffer consumed. */
  protected static void scanned( final ByteBuffer buffer ) {
    buffer.position( buffer.limit() );
  }

  /** Counts the set bits of the row masks, the odd indexes, among the first count longs. */
  protected static long countRows( final long[] masks, final int count ) {
    long rows = 0;
    for ( int i = 1; i < count; i += 2 ) {
      rows += Long.bitCount( masks[i] );
    }
    return rows;
  }
}
