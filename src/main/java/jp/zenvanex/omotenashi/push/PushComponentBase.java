/*
 * Declares an empty abstract type with no members, open for subclassing.
 */
package jp.zenvanex.omotenashi.push;

public abstract class PushComponentBase {
}
