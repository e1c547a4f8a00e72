/* Stand-in for the host server's ProductClassLoader: maps a product key to the class that implements it, read once
 * from the classpath resource product-classes.properties (KEY=fully.qualified.Class). */
package com.me.devicemanagement.framework.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductClassLoader {

    private static final Logger logger = Logger.getLogger(ProductClassLoader.class.getName());
    private static final String RESOURCE = "product-classes.properties";
    private static Properties productClasses;

    /** The class name behind the key, or null when the key is not mapped. */
    public static String getSingleImplProductClass(String key) {
        String className = getProductClasses().getProperty(key);
        return className == null ? null : className.trim();
    }

    private static synchronized Properties getProductClasses() {
        if (productClasses == null) {
            Properties properties = new Properties();
            try (InputStream in = ProductClassLoader.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    logger.log(Level.SEVERE, "{0} is not on the classpath", RESOURCE);
                } else {
                    properties.load(in);
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Could not read " + RESOURCE, ex);
            }
            productClasses = properties;
        }
        return productClasses;
    }
}
