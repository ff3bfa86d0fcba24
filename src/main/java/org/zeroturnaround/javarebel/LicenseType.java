package org.zeroturnaround.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Data Transfer Object representing license types
 */
public enum LicenseType{
    /** No license found */
    UNLICENSED("unlicensed",128),
    /** Trial license */
    EVALUATION("evaluation",129),
    /** Personal license type */
    PERSONAL("personal",130),
    /** Base license */
    BASE("base",131),
    /** Enterprise license */
    ENTERPRISE("enterprise",132),
    /** Floating license */
    FLOATING("floating",133),
    /** Dedicated license */
    DEDICATED("dedicated",134),
    /** Full license */
    FULL("perpetual",135),
    /** Managed license */
    MANAGED("managed",136);

    /** Name of license type */
    String name;
    /** ID of license type */
    int id;
    /**
     * Constructor
     * @param name of license type
     * @param id code of license type
     */
    LicenseType(String name, int id){
        // The name field can differ from the constant's name(). FULL reports "perpetual" here but
        // "FULL" from name().
        this.name = name;
        this.id = id;
    }

    /**
     * Getter
     * @return String license name
     */
    public String getName(){
        return name;
    }
    /**
     * Getter
     * @return int license ID
     */
    public int getId(){
        return id;
    }
    /**
     * Search license type by license ID
     * @param id code of license
     * @return LicenseType data transfer object
     */
    public static LicenseType findById(int id){
        // The ids run from 128 to 136. Anything outside that range, such as 0, returns null.
        return MAP.get(id);
    }
    /** Map of IDs and their objects */
    private static final Map<Integer,LicenseType> MAP = new HashMap<Integer,LicenseType>();
    static{
        // This runs after every constant and MAP exist. If two ids were equal, the later constant
        // would overwrite the earlier.
        for(LicenseType licenseType : values()){
            MAP.put(licenseType.id, licenseType);
        }
    }

}
