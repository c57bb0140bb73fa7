/*
 * A stream that turns consecutive buffers of CSV bytes into the offsets of their separators and
 * newlines outside quoted fields.
 */
package org.neo4j.importing.sleipnir.csv;

import java.nio.ByteBuffer;

/**
 * Offset datapath: one call a buffer, state carried from call to call.
 */
public interface OffsetCsvStream {

  /**
   * Writes bufferOffset plus the buffer index of each unquoted separator and newline, in
   * ascending order, into destination, and returns how many it wrote. The buffer's position is at
   * its limit afterwards.
   */
  int indexSeparators( ByteBuffer buffer, int bufferOffset, int[] destination );
}
