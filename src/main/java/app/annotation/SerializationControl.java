/*
 * Runtime-retained annotation with two independent flags, serialize and deserialize, both true
 * unless set.
 */
package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SerializationControl {
    boolean serialize() default true;
    boolean deserialize() default true;
}
