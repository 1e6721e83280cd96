package jp.zenvanex.omotenashi.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class xml {
        public static int backup_settings=2131820544;
        public static int data_extraction_rules=2131820545;

        private xml() {}
    }
}
