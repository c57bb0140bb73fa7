/*
 * Offset stream base for block scanners: turns a block's mask of unquoted delimiters into
 * offsets, and scans the bytes after the buffer's last full 64-byte block.
 */
package org.neo4j.importing.sleipnir.csv;

import java.nio.ByteBuffer;

/**
 * Offset datapath whose subclasses scan whole 64-byte blocks and leave the
 * rest of the buffer to {@link #processTail}.
 */
public abstract class SWARCsvStream extends CsvStream implements OffsetCsvStream {

  protected SWARCsvStream( final Dialect dialect ) {
    super( dialect );
  }

  /** Appends base plus the position of each set bit, lowest first, and returns the new count. */
  protected static int extractIndexes(
      final int[] destination, final int count, final int base, final long indexes ) {
    int at = count;
    for ( long rest = indexes; rest != 0; rest &= rest - 1 ) {
      destination[at++] = base + Long.numberOfTrailingZeros( rest );
    }
    return at;
  }

  /**
   * Appends the offsets of the unquoted delimiters between the buffer's position and its limit,
   * fewer than 64 bytes, after indexesFound, leaves the buffer at its limit and returns the total.
   */
  protected int processTail(
      final ByteBuffer buffer, final int bufferOffset, final int indexesFound, final int[] destination ) {
    final int from = buffer.position();
    final int tail = buffer.limit() - from;
    buffer.position( buffer.limit() );
    if ( tail == 0 ) {
      return indexesFound;
    }
    final long delimiters =
        tailMask( buffer, from, tail, separatorCharacter ) | tailMask( buffer, from, tail, (byte) '\n' );
    final long unquoted = unquotedTail( buffer, from, tail, delimiters );
    return extractIndexes( destination, indexesFound, bufferOffset + from, delimiters & unquoted );
  }
}
