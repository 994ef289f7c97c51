/*
 * Runtime marker on types: Serializer skips their 8-byte struct alignment and SignatureProcessor
 * omits their parentheses.
 */
package com.ibm.lf.cadk.unibus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParamList
{
}
