package com.albenex.pss.manager.schema;

/**
 * A database privilege that a {@link Grant} gives, with the letter PostgreSQL uses for it in an ACL
 * string (for example "UC" for USAGE and CREATE).
 */
public enum Privilege {
    SELECT('r'),
    INSERT('a'),
    UPDATE('w'),
    DELETE('d'),
    TRUNCATE('D'),
    REFERENCES('x'),
    TRIGGER('t'),
    CREATE('C'),
    CONNECT('c'),
    TEMPORARY('T'),
    EXECUTE('X'),
    USAGE('U');

    private final char aclChar;

    Privilege(char aclChar) {
        this.aclChar = aclChar;
    }

    public char getAclChar() {
        return aclChar;
    }

    /** Returns the privilege for an ACL letter, or null if the letter is not known. */
    public static Privilege fromAclChar(char c) {
        for (Privilege p : values()) {
            if (p.aclChar == c)
                return p;
        }
        return null;
    }
}
