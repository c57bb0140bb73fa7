/*
 * Scans CSV bytes with 256-bit vector compares and stores, for every 64-byte block, two masks:
 * unquoted separators and unquoted newlines. indexBitmasks first runs scanBlocks over the full
 * blocks. tailMasks then appends masks for any remainder, and the row count is computed over all
 * the masks written. Quote state crosses block and buffer boundaries through the inherited fields
 * prevIterInsideQuote and previousJustifiesQuote. scanBlocks reads those fields on entry and
 * writes them back on exit.
 */
package org.neo4j.importing.sleipnir.csv.simd;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jdk.incubator.vector.ByteVector;
import jdk.incubator.vector.VectorSpecies;

import org.neo4j.importing.sleipnir.csv.Dialect;
import org.neo4j.importing.sleipnir.csv.DualBitmaskCsvStream;
import org.neo4j.importing.sleipnir.csv.SWARUtil;

/**
 * Counterpart to {@link SIMD256CsvStream} for the dual-bitmask datapath: two
 * 256-bit loads per 64-byte block, producing two 64-bit masks (separators
 * and row ends) outside quoted regions.
 */
public class SIMD256DualBitmaskCsvStream extends DualBitmaskCsvStream {

  private static final VectorSpecies<Byte> SIMD32 = ByteVector.SPECIES_256;

  public SIMD256DualBitmaskCsvStream( final Dialect dialect ) {
    super( dialect );
  }

  @Override
  public int indexBitmasks( final ByteBuffer buffer, final long[] destination ) {
    final var input = MemorySegment.ofBuffer( buffer.position( 0 ) );
    final int length = (int) input.byteSize();
    final int tail = length & 63;
    final int fullBlocks = length - tail;

    // Full blocks must be written first because tailMasks continues at the index scanBlocks
    // returns.
    int at = scanBlocks( input, fullBlocks, destination );
    if ( tail != 0 ) {
      at = tailMasks( buffer, fullBlocks, tail, destination, at );
    }
    scanned( buffer );
    // countRows sees only the first at longs, so stale entries beyond them are ignored.
    setRowCount( countRows( destination, at ) );
    return at;
  }

  /**
   * Returns the number of longs written, two per block. For example, 3 blocks give 6, so
   * destination needs at least 2 × fullBlocks / 64 slots.
   */
  private int scanBlocks( final MemorySegment input, final int fullBlocks, final long[] destination ) {
    final var cm = ByteVector.broadcast( SIMD32, separatorCharacter );
    final var qm = ByteVector.broadcast( SIMD32, quoteCharacter );
    final var nm = ByteVector.broadcast( SIMD32, (byte) '\n' );
    final var em = ByteVector.broadcast( SIMD32, (byte) '\\' );

    // carry is either 0 or all ones and flips every bit of the next block's quote-region mask when
    // the previous block ended inside quotes.
    long carry = prevIterInsideQuote;
    // A value of 1 marks that the previous block's last byte was a delimiter or a counted quote.
    long pendingOpenQuote = previousJustifiesQuote ? 1 : 0;
    int at = 0;

    for ( int i = 0; i < fullBlocks; i += 64 ) {
      final var lo = ByteVector.fromMemorySegment( SIMD32, input, i, ByteOrder.LITTLE_ENDIAN );
      final var hi = ByteVector.fromMemorySegment( SIMD32, input, i + 32, ByteOrder.LITTLE_ENDIAN );

      final var fieldMask = mask( lo, hi, cm );

      final var rowMask = mask( lo, hi, nm );
      final long quoteMask;
      if ( legacyStyleEscape ) {
        // Quotes that nextEscapedBitmask marks as escaped are dropped before quote regions are
        // computed.
        quoteMask = mask( lo, hi, qm ) & ~nextEscapedBitmask( mask( lo, hi, em ) );
      } else {
        quoteMask = mask( lo, hi, qm );
      }
      final long delimiters = fieldMask | rowMask;
      long stringMask = SWARUtil.prefixXor( quoteMask ) ^ carry;
      // Shifting left by one moves each byte's flag onto the following byte. This keeps only
      // quotes not directly preceded by a quote or delimiter. pendingOpenQuote covers bit 0, whose
      // preceding byte is in the last block. In a block starting a"b, bit 1 is kept.
      final long openQuotes = quoteMask & ~((quoteMask | delimiters) << 1 | pendingOpenQuote);
      long toggles = quoteMask;

      // Quotes not preceded by a delimiter or quote: recount which quotes toggle the quoted region
      if ( (openQuotes & ~(stringMask ^ quoteMask)) != 0L ) {
        toggles = countedQuotes( quoteMask, openQuotes, carry );
        stringMask = SWARUtil.prefixXor( toggles ) ^ carry;
      }
      // Arithmetic shift spreads bit 63 over the whole long, giving 0 or -1 as the next block's
      // carry.
      carry = stringMask >> 63;

      // The unsigned shift yields exactly 0 or 1 for the next block's bit 0 test.
      pendingOpenQuote = (delimiters | toggles) >>> 63;
      final long unquoted = ~stringMask;
      // Field and row masks alternate, field at even index and row at odd.
      destination[at++] = fieldMask & unquoted;
      destination[at++] = rowMask & unquoted;
    }

    // Writing state back lets the next call continue a quoted field that spans buffers.
    prevIterInsideQuote = carry;
    previousJustifiesQuote = pendingOpenQuote != 0;
    return at;
  }

  private static long mask( final ByteVector lo, final ByteVector hi, final ByteVector needle ) {
    return lo.eq( needle ).toLong() | (hi.eq( needle ).toLong() << 32);
  }
}
