/*
 * State and rules shared by the offset and dual-bitmask streams: the dialect's bytes, the quoted
 * state carried from block to block and buffer to buffer, the backslash escape rule, the quote
 * rule, and the scan of the last bytes of a buffer that do not fill a 64-byte block.
 */
package org.neo4j.importing.sleipnir.csv;

import java.nio.ByteBuffer;

/**
 * Base of both stream datapaths. Masks cover one 64-byte block each: bit k
 * stands for byte k of the block.
 */
public abstract class CsvStream {

  private static final long EVEN_BITS = 0x5555_5555_5555_5555L;

  protected final byte separatorCharacter;
  protected final byte quoteCharacter;
  protected final boolean legacyStyleEscape;

  /** 0, or -1 when the last byte scanned lies inside a quoted field. */
  protected long prevIterInsideQuote;
  /** True when the last byte scanned is a separator, a newline or a quote that toggled. */
  protected boolean previousJustifiesQuote = true;
  /** 1 when the last bytes scanned end a run of an odd number of backslashes, else 0. */
  private long prevIterEndsOddBackslash;

  protected CsvStream( final Dialect dialect ) {
    separatorCharacter = dialect.separatorCharacter();
    quoteCharacter = dialect.quoteCharacter();
    legacyStyleEscape = dialect.legacyStyleEscape();
  }

  /**
   * Returns the bytes escaped by a backslash: each byte right after a run of an odd number of
   * backslashes. A run that ends the block escapes the next block's first byte.
   */
  protected long nextEscapedBitmask( final long backslashes ) {
    final long carried = prevIterEndsOddBackslash;
    // A backslash escaped by the previous block does not start a run.
    final long active = backslashes & ~carried;
    final long starts = active & ~(active << 1);
    // Adding a run's start bit to the run carries past its end, onto the byte after it.
    final long evenEnds = (active + (starts & EVEN_BITS)) & ~active;
    final long oddCarries = active + (starts & ~EVEN_BITS);
    // A run reaching bit 63 has odd length when it starts on an odd bit; its carry out escapes
    // the next block's first byte.
    prevIterEndsOddBackslash = Long.compareUnsigned( oddCarries, active ) < 0 ? 1 : 0;
    // A run has odd length when its end lands on the other parity than its start.
    return (evenEnds & ~EVEN_BITS) | (oddCarries & ~active & EVEN_BITS) | (carried & ~backslashes);
  }

  /**
   * Returns the quotes that toggle the quoted state, walked in order from carry (-1 is inside):
   * inside, a quote closes; outside, a quote opens unless it is in openQuotes, where it is a
   * literal byte.
   */
  protected static long countedQuotes( final long quoteMask, final long openQuotes, final long carry ) {
    boolean inside = carry != 0;
    long toggles = 0;
    for ( long rest = quoteMask; rest != 0; rest &= rest - 1 ) {
      final long quote = rest & -rest;
      if ( inside || (openQuotes & quote) == 0 ) {
        toggles |= quote;
        inside = !inside;
      }
    }
    return toggles;
  }

  /**
   * Returns the bytes of one block inside quoted fields, given its quotes, its escaped bytes and
   * its separators and newlines, and carries the state to the next block.
   */
  protected long inStringBitmask( final long quoteBitmask, final long escaped, final long candidateMask ) {
    final long quoteMask = quoteBitmask & ~escaped;
    final long carry = prevIterInsideQuote;
    long stringMask = SWARUtil.prefixXor( quoteMask ) ^ carry;
    // Quotes not preceded by a quote or a delimiter; bit 0 looks back at the previous block.
    final long justified = (quoteMask | candidateMask) << 1 | (previousJustifiesQuote ? 1 : 0);
    final long openQuotes = quoteMask & ~justified;
    long toggles = quoteMask;
    if ( (openQuotes & ~(stringMask ^ quoteMask)) != 0L ) {
      toggles = countedQuotes( quoteMask, openQuotes, carry );
      stringMask = SWARUtil.prefixXor( toggles ) ^ carry;
    }
    prevIterInsideQuote = stringMask >> 63;
    previousJustifiesQuote = (candidateMask | toggles) < 0;
    return stringMask;
  }

  /** Bit k is set when byte from + k of the buffer, one of the tail bytes, equals the given byte. */
  protected static long tailMask(
      final ByteBuffer buffer, final int from, final int tail, final byte character ) {
    long mask = 0;
    for ( int k = 0; k < tail; k++ ) {
      if ( buffer.get( from + k ) == character ) {
        mask |= 1L << k;
      }
    }
    return mask;
  }

  /**
   * Scans the last tail bytes of a buffer, 0 < tail < 64, whose separators and newlines are
   * delimiters, and returns bit k set when byte from + k lies outside quoted fields. The bytes
   * are moved to the top of a block, so that the state leaving bit 63 is the state the next
   * buffer's first byte sees; the carried state enters through the bit just below them.
   */
  protected final long unquotedTail(
      final ByteBuffer buffer, final int from, final int tail, final long delimiters ) {
    final int shift = 64 - tail;
    final long before = 1L << (shift - 1);
    long escaped = 0;
    if ( legacyStyleEscape ) {
      // A carried odd run becomes one backslash right before the tail, escaping its first byte.
      final long carried = prevIterEndsOddBackslash != 0 ? before : 0;
      final long backslashes = tailMask( buffer, from, tail, (byte) '\\' ) << shift | carried;
      prevIterEndsOddBackslash = 0;
      escaped = nextEscapedBitmask( backslashes );
    }
    final long quotes = tailMask( buffer, from, tail, quoteCharacter ) << shift;
    final long candidates = delimiters << shift | (previousJustifiesQuote ? before : 0);
    return ~inStringBitmask( quotes, escaped, candidates ) >>> shift;
  }
}
