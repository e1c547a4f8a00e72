/*
 * Shared names for EDR metadata: configuration paths, metadata file names, archive and folder
 * names, JSON field keys and meta keys. EDRMetaDataUtil and EDRMetaDataGenerator combine these
 * values into client-data paths and use them as keys in metadata records.
 */
package com.me.edr.framework.metadata;

import java.io.File;

public class EDRMetaDataConstants {

    public static final String EDR_PRODUCT_CONF = "edr-product.conf";
    /**
     * Relative path built with the platform separator, for example "conf/EDR/edr-product.conf" on
     * Unix-like systems.
     */
    public static final String EDR_PRODUCT_CONF_PATH = "conf"+File.separator+"EDR"+File.separator+EDR_PRODUCT_CONF;
    public static final String EDR_META_DATA = "edr-meta-data";

    public static final String EDR_META_DATA_FILE_NAME = "edr-meta.json";
    public static final String CONF_COMPONENT_VERSION = "componentVersion";
    public static final String EDR_COMPONENT_ZIP = "edrComponent.zip";
    public static final String EDR_STANDALONE32_ZIP = "Standalone32.zip";
    public static final String EDR_STANDALONE64_ZIP = "Standalone64.zip";
    public static final String AGENT_FOLDER = "agent";
    /**
     * Top folder of per-customer files; EDRMetaDataUtil places each customer under
     * "client-data/<customerId>".
     */
    public static final String CLIENT_DATA_FOLDER = "client-data";
    public static final String META_CHECKSUM_VALUE = "checksum_value";
    public static final String META_STANDALONE32_VALUE = "checksum_standalone32_value";
    public static final String META_STANDALONE64_VALUE = "checksum_standalone64_value";
    public static final String META_COMPONENT_VERSION = "component_version";
    public static final String EDR_FOLDER              = "edr";
    public static final String EDR_POLICY_FILE         = "edr-policy.json";
    public static final String EDR_POLICY_REPO_NAME    = "edr-policy";
    public static final String EDR_POLICY_META = "EDRPolicyMeta";
    public static final String EDR_COMPONENT_META = "EDRComponentMeta";
    /**
     * Alias of EDR_META_DATA, so both resolve to "edr-meta-data", the key EDRMetaDataGenerator
     * passes when refreshing customer metadata.
     */
    public static final String EDR_META_DATA_META_DATA_KEY = EDR_META_DATA;
    public static final String ADDON_STATUS_META_DATA_KEY = "Addons-Status";
    public static final String EDR_RESOURCES_FILE = "edr-resources.json";
    public static final String EDR_RESOURCES_META = "EDRResourcesMeta";
    public static final String EDR_GLOBAL_SETTINGS_FILE = "edr-glb-settings.json";
    public static final String EDR_GLOBAL_SETTINGS_META = "EDRGlobalMeta";
    /**
     * Name of the JSON file that EDRMetaDataUtil.generateEDRCoreClientMeta writes directly under a
     * customer's client-data folder.
     */
    public static final String EDR_META_DATA_JSON = "edr-meta-data.json";
    public static final String ME_FW_AGENT_STATUS_CHANGE = "me-fw-agent";
    
}
