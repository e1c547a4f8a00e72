/*
 * Supplies the JAX-RS runtime with the classes that the shared controller loader holds under the
 * EDRAPI provider key.
 */
package com.me.edr.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.Set;

import javax.ws.rs.core.Application;

public class EDRApplicationLoader extends Application 
{
    @Override
    public Set<Class<?>> getClasses(){
    	JerseyControllerLoader loader = JerseyControllerLoader.getInstance();
        return loader.getAllControllersForProvider(EDRProvider.EDRAPI);
    }
}
