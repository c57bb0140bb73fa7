/*
 * Finds the byte offsets of separators and line ends outside quoted CSV fields, loading each
 * 64-byte block as a single 512-bit vector. The flow matches the 256-bit variant: build per-block
 * compare masks and hand the quote and escape masks to inStringBitmask. Delimiter offsets then go
 * to extractIndexes, and the remainder to processTail. It also overrides inStringBitmask with a
 * shortcut for blocks that hold no unescaped quotes.
 */
package org.neo4j.importing.sleipnir.csv.simd;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jdk.incubator.vector.ByteVector;
import jdk.incubator.vector.VectorSpecies;

import org.neo4j.importing.sleipnir.csv.Dialect;
import org.neo4j.importing.sleipnir.csv.SWARCsvStream;

/**
 * Vectorised implementation of the 512-bit datapath: each 64-byte block is
 * loaded as one 512-bit vector whose compare masks map 1:1 to 64-bit masks.
 */
public class SIMD512CsvStream extends SWARCsvStream {

  private static final VectorSpecies<Byte> SIMD64 = ByteVector.SPECIES_512;

  public SIMD512CsvStream( final Dialect dialect ) {
    super( dialect );
  }

  @Override
  public int indexSeparators( final ByteBuffer buffer, final int bufferOffset, final int[] destination ) {
    // Position 0 makes the segment start at the buffer's first byte, so block offset i is also the
    // buffer index.
    final var input = MemorySegment.ofBuffer( buffer.position( 0 ) );
    final var cm = ByteVector.broadcast( SIMD64, separatorCharacter );
    final var qm = ByteVector.broadcast( SIMD64, quoteCharacter );
    final var nm = ByteVector.broadcast( SIMD64, (byte) '\n' );
    final var em = ByteVector.broadcast( SIMD64, (byte) '\\' );
    int indexesFound = 0;

    final int length = (int) input.byteSize();
    // Only whole 64-byte blocks are vector-loaded; for example, 130 bytes gives 128 here and 2 for
    // processTail.
    final int tail = length & 63;
    final int fullBlocks = length - tail;

    for ( int i = 0; i < fullBlocks; i += 64 ) {
      final var v = ByteVector.fromMemorySegment( SIMD64, input, i, ByteOrder.LITTLE_ENDIAN );

      // With 64 byte lanes, toLong maps lane k directly to bit k, so no halves need combining.
      final long cmBitmask = v.eq( cm ).toLong();
      final long nmBitmask = v.eq( nm ).toLong();
      final long qmBitmask = v.eq( qm ).toLong();

      final long escaped;
      // Backslashes are compared only under legacy escaping; otherwise escaped stays 0.
      if ( legacyStyleEscape ) {
        escaped = nextEscapedBitmask( v.eq( em ).toLong() );
      } else {
        escaped = 0;
      }
      final long insideString = inStringBitmask( qmBitmask, escaped, cmBitmask | nmBitmask );
      final long indexes = ( nmBitmask | cmBitmask ) & ~insideString;

      // extractIndexes adds bufferOffset + i to each set bit's position and returns the new
      // running count.
      indexesFound = extractIndexes( destination, indexesFound, bufferOffset + i, indexes );
    }

    // processTail reads from this position onward and continues filling destination after
    // indexesFound.
    buffer.position( fullBlocks );
    return processTail( buffer, bufferOffset, indexesFound, destination );
  }

  @Override
  protected long inStringBitmask( final long quoteBitmask, final long escaped, final long candidateMask ) {
    // No unescaped quotes in the block: the quoted state carries over unchanged
    if ( (quoteBitmask & ~escaped) == 0 ) {
      // A negative candidate mask means bit 63 is set, so the block's last byte is a separator or
      // newline. The whole block reuses the carried quote state.
      previousJustifiesQuote = candidateMask < 0;
      return prevIterInsideQuote;
    }
    return super.inStringBitmask( quoteBitmask, escaped, candidateMask );
  }
}
