/* Stand-in for the host server's CustomerSegmented: marks a REST method whose data belongs to one customer;
 * RestAuthorizationFilter then requires that customer to be named (for MSP, by the X-Customer header). */
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomerSegmented {
    boolean requireCustomerID() default false;
}
