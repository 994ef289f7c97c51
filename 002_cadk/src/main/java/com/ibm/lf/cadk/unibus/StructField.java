/*
 * Runtime field annotation giving a member's position in its struct, numbered from 1 in
 * MessageHeader and MessageHeaderField.
 */
package com.ibm.lf.cadk.unibus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StructField
{
	int position();
}
