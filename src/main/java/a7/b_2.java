/*
 * Final k subtype that binds its self type to b_2 and adds no members.
 */
package a7;

public final class b_2<TranscodeType> extends k<b_2<TranscodeType>, TranscodeType> {}
