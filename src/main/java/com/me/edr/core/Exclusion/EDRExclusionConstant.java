/*
 * Constants shared by the EDR exclusion feature: file and folder names for the stored exclusion
 * data, size thresholds, and regular expressions that check signer thumbprints, SHA-256 hashes and
 * Windows paths. It also holds numeric codes for the exclusion kind and for which detection an
 * exclusion covers, plus the JSON keys used when reporting exclusion counts.
 */
package com.me.edr.core.Exclusion;

public class EDRExclusionConstant {

    public static final String NOT_AVAILABLE = "n/a";
    /**
     * Wildcard path value made of two asterisks.
     */
    public static final String EXCLUSION_ALL_PATH = "**";
    public static final int DETECTION_SOURCE_ALL = 4;
    /**
     * Codes for which detection an exclusion applies to. Here "all" is 0, while
     * DETECTION_SOURCE_ALL above is 4, so the two sets of codes cannot be swapped.
     */
    public static final int EXCLUDE_FOR_RANSOMWARE = 1;
    public static final int EXCLUDE_FOR_BEHAVIOUR = 2;
    public static final int EXCLUDE_FOR_MC = 3;
    public static final int EXCLUDE_FOR_ALL = 0;
    public static final Integer INCLUDE_ALL_ALERT = 0 ;
    public static final String CONFIG_NAME = "EDR_EXCLUSION";
    public static final String CONFIG_DESC = "Whitelisting Configuration for EDR";
    public static final String COLLECTION_FILE_NAME = "edr-exclusion.json";
    public static final String EDR_EXCLUSION_CSV = "edrExclusionCSV";
    public static final String EDR_EXCLUSION = "EDR_EXCLUSION";
    public static final String EDR_TRASH_JSON = "trash.json";
    public static final String EXCLUSION_CHANGE = "exclusion-change.json";
    public static final String EDR_FOLDER = "edr";
    public static final String EXCLUSION_FOLDER = "exclusion";
    public static final Long EXCLUSION_CONFIG_ID = 70005L;
    public static final Integer DEFAULT_CONFIG_EXECUTION_ORDER = 0;
    public static final int EXCLUSION_GROUP_THRESHOLD = 50 ;
    public static final int EXCLUSION_TRASH_THRESHOLD = 50 ;
    public static final int EXCLUSION_CSV_THRESHOLD = 50;
    /**
     * Anchored at both ends, so the whole value must be exactly 40 hex digits, in either case.
     * That is the length of a SHA-1 digest.
     */
    public static final String SIGNER_INFO_PATTERN = "^[A-Fa-f0-9]{40}$";
    /**
     * Exactly 64 hex digits, the length of a SHA-256 digest, matching the "sha256" key below.
     */
    public static final String HASH_PATTERN = "^[A-Fa-f0-9]{64}$";
    /**
     * Accepts an optional drive prefix, then one or more segments that each start with a
     * backslash, then an optional extension of at least three word characters. For example,
     * "C:\Windows\app.exe" splits into C:, \Windows, \app and .exe.
     */
    public static final String PATH_PATTERN = "^([A-z]:)?(\\\\[\\w-()!$%^ &@#]+)+(\\.[\\w]{3,})?$";
    /**
     * Exclusion kind codes. The first three pair with the *_STR names below; GLOB has no string
     * name here.
     */
    public static final int SIGNER_INFO = 1;
    public static final int HASH = 2;
    public static final int PE_PATH = 3;
    public static final int GLOB = 4;
    public static final String SIGNER_INFO_STR = "signercertificate";
    public static final String HASH_STR = "sha256";
    public static final String PE_PATH_STR = "executablepath";
    /**
     * Keys for the count statistics, one per kind and per detection target, plus totals.
     */
    public static final String SIGNER_COUNT = "total_signer_count";
    public static final String HASH_COUNT = "total_hash_count";
    public static final String PE_PATH_COUNT = "total_pe_count";
    public static final String GLOB_COUNT = "total_glob_count";
    public static final String TOTAL_EXCLUSION_COUNT = "total_exclusions_count";
    public static final String EXCLUSION_MODIFIED = "Exclusion_Modified";
    public static final String RANSOMWARE_EXCLUDE_COUNT = "ransomware_exclusion_count";
    public static final String MC_EXCLUDE_COUNT = "mc_exclusion_count";
    public static final String BEHAVIOUR_EXCLUDE_COUNT = "behaviour_exclusion_count";
    public static final String ALL_EXCLUDE_COUNT = "all_exclusion_count";
    public static final String EXCLUSION_COUNT = "exclusionCount";

}
