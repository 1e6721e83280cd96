/*
 * Declares an empty abstract type, adding no state or behaviour.
 */
package jp.zenvanex.omotenashi.push;

public abstract class PushPayloadBase {
}
