package org.zeroturnaround.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * This enumerator identifies source factory of license
 */
public enum LicenseSource {
    /** This license is not known */
    NONE(0, "null"),
    /** This license is obtained remotely from License Server */
    SERVER(3, "LICENSE_SERVER"),
    /** This license is in form of a file */
    FILE(4, "LICENSE_FILE");
    /** Numeric ID code */
    int id;
    /** Code-name */
    String code;
    /**
     * Constructor
     * @param intValue int id
     * @param code codename
     */
    LicenseSource(int intValue,String code) {
        this.id = intValue;
        this.code=code;
    }
    /**
     * Getter
     * @return int id
     */
    public int getId() {
        return id;
    }
    /**
     * Getter
     * @return license codename
     */
    public String getCode() {
        return code;
    }
    /**
     * Find license source by ID code
     * @param id numeric ID code
     * @return LicenseSource enumerator object
     */
    public static LicenseSource findById(int id){
        // Only ids 0, 3 and 4 are mapped. Any other id, such as 1, returns null.
        return MAP.get(id);
    }
    /** Map of IDs and sources */
    private static final Map<Integer,LicenseSource> MAP = new HashMap<Integer,LicenseSource>();
    static{
        // MAP is declared above this block, so it already exists here, and all constants are built
        // before static code runs. If two constants shared an id, the later one would replace the
        // earlier.
        for(LicenseSource v : values()) {
            MAP.put(v.id, v);
        }
    }

}
