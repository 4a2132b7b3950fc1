// Stand-in for the IM client's MessageContent. A subclass is decoded from the message's JSON bytes
// through its public constructor taking byte[].
package io.rong.imlib.model;

/**
 * Empty here; the SDK declares an abstract encode() returning the JSON bytes.
 */
public abstract class MessageContent {
}
