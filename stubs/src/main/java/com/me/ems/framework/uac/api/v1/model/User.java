/* Stand-in for the host server's User: the signed-in user of a REST request (login name, user id, role names),
 * put into the request's SecurityContext by RestAuthenticationFilter. */
package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class User implements Principal {

    private final String name;
    private final Long userID;
    private final Collection<String> roles;

    public User(String name, Long userID, Collection<String> roles) {
        this.name = name;
        this.userID = userID;
        this.roles = Collections.unmodifiableSet(new LinkedHashSet<>(roles));
    }

    @Override
    public String getName() {
        return name;
    }

    public Long getUserID() {
        return userID;
    }

    public Collection<String> getAllRoles() {
        return roles;
    }
}
