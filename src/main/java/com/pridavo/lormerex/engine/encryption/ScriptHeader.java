package com.pridavo.lormerex.engine.encryption;

/**
 * Header of an encrypted script file: the 5 MAGIC bytes, a type byte (18 source, 19 snapshot) and
 * 2 reserved bytes; the encrypted body starts at byte 8.
 */
public final class ScriptHeader {
    public static final byte[] MAGIC = {0x7f, 'J', 'S', 'E', 'N'};

    public enum Type {
        ENCRYPTED_SOURCE,
        ENCRYPTED_SNAPSHOT
    }

    private ScriptHeader() {
    }
}
