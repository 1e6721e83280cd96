/*
 * Declares an empty abstract type with no members to override.
 */
package jp.zenvanex.omotenashi.push;

public abstract class PushNotifierBase {
}
