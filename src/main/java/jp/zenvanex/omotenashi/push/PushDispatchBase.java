/*
 * Declares an empty abstract type that defines no fields or methods.
 */
package jp.zenvanex.omotenashi.push;

public abstract class PushDispatchBase {
}
