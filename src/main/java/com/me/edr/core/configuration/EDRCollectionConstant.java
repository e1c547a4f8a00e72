/*
 * Shared names and values for EDR collection handling: metadata file names for the computer and
 * trash XML, the collection directory name, and numeric settings.
 */
package com.me.edr.core.configuration;

public class EDRCollectionConstant {
    public static final String COMPUTER_XML_NAME = "edr_computer";
    public static final String COMPUTER_XML_EXT_NAME = "edr_computer.xml";
    public static final String TRASH_XML_NAME = "EDRTrashMetaData";
    public static final String TRASH_JSON_NAME = "EDRTrashMetaData";
    public static final String TRASH_XML_EXT_NAME = "trash.xml";
    public static final String COLLECTION_DIR = "collection";
    public static final String COLLECTION_XML_NAME = "collection.xml";
    public static final String EXCLUSION_MODIFIED = "Exclusion_Modified";
    /**
     * Written to Collection.COLLECTION_STATE when a collection is trashed, and matched again when
     * the trash XML is built.
     */
    public static final Integer TRASH_COLL_STATE = 3;
    public static final Integer COLLECTION_CLEANUP_DAYS_SPAN = 60;
}
