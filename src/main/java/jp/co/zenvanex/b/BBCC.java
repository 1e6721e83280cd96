package jp.co.zenvanex.b;

/**
 * Listener that AABB reports an attestation to: A with the JWS result, B with the error text.
 */
public interface BBCC {
    void A(String jws);

    void B(String error);
}
