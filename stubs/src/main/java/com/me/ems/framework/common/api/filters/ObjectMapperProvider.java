/* Stand-in for the host server's ObjectMapperProvider: gives Jersey's Jackson provider the ObjectMapper that reads
 * and writes the REST beans, org.json values among them. */
package com.me.ems.framework.common.api.filters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JsonOrgModule());

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return objectMapper;
    }
}
