/*
 * Contract for listing a collection's deployed folders and writing a DataObject out as XML at a
 * path.
 */
package com.me.edr.core.configuration;

import com.adventnet.persistence.DataObject;

import java.util.List;

public interface EDRDCConfigMetaDataInterface
{
    List getDeployedCollectionFolders(final Long p0, final Long p1);
    
    void generateXML(final DataObject p0, final String p1);
}
